// Device side of android.media.audiofx.Equalizer on the Robolectric host. Robolectric's own
// ShadowEqualizer answers a band level range of {0, 0}, centre frequencies of 0 and no presets;
// this shadow answers like a typical phone's five-band equalizer instead.
package com.lanlano.nexmusicplayer.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Five bands at 60, 230, 910, 3600 and 14000 Hz, levels from -1500 to 1500 millibels, and ten
 * named presets. Band levels are kept per Equalizer; a preset (usePreset, or setProperties with a
 * preset index) copies its levels into the bands, and setting a band level by hand makes the
 * current preset custom (-1), as the platform's equalizer does.
 */
@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {

    // Equalizer's parameter ids.
    private static final int PARAM_NUM_BANDS = 0;
    private static final int PARAM_LEVEL_RANGE = 1;
    private static final int PARAM_BAND_LEVEL = 2;
    private static final int PARAM_CENTER_FREQ = 3;
    private static final int PARAM_CURRENT_PRESET = 6;
    private static final int PARAM_GET_NUM_OF_PRESETS = 7;
    private static final int PARAM_GET_PRESET_NAME = 8;
    private static final int PARAM_PROPERTIES = 9;

    private static final short PRESET_CUSTOM = -1;
    /**
     * The level range, the five centre frequencies and the ten presets with their levels are fixed
     * in this stub, whereas a real device's equalizer reports whatever its audio effect supports,
     * so the band count, frequencies, range and presets can all differ there.
     */
    private static final short MIN_LEVEL = -1500;
    private static final short MAX_LEVEL = 1500;
    // milliHertz, as getCenterFreq answers.
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {
            "Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    // Millibels per band, in the order of PRESET_NAMES.
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {300, 0, 0, 200, -100},
            {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300},
            {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500}};

    private final short[] bandLevels = new short[CENTER_FREQS.length];
    private short currentPreset = PRESET_CUSTOM;

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder());
        switch (p.getInt()) {
            case PARAM_BAND_LEVEL: {
                int band = p.getInt();
                if (band < 0 || band >= bandLevels.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                bandLevels[band] = v.getShort();
                currentPreset = PRESET_CUSTOM;
                return AudioEffect.SUCCESS;
            }
            case PARAM_CURRENT_PRESET:
                return usePreset(v.getShort());
            case PARAM_PROPERTIES: {
                // curPreset, numBands, then one level per band.
                short preset = v.getShort();
                if (preset >= 0) {
                    return usePreset(preset);
                }
                if (v.getShort() != bandLevels.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                for (int i = 0; i < bandLevels.length; i++) {
                    bandLevels[i] = v.getShort();
                }
                currentPreset = PRESET_CUSTOM;
                return AudioEffect.SUCCESS;
            }
            default:
                return super.native_setParameter(psize, param, vsize, value);
        }
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder());
        switch (p.getInt()) {
            case PARAM_NUM_BANDS:
                v.putShort((short) bandLevels.length);
                break;
            case PARAM_LEVEL_RANGE:
                v.putShort(MIN_LEVEL).putShort(MAX_LEVEL);
                break;
            case PARAM_BAND_LEVEL: {
                int band = p.getInt();
                if (band < 0 || band >= bandLevels.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                v.putShort(bandLevels[band]);
                break;
            }
            case PARAM_CENTER_FREQ: {
                int band = p.getInt();
                if (band < 0 || band >= CENTER_FREQS.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                v.putInt(CENTER_FREQS[band]);
                break;
            }
            case PARAM_CURRENT_PRESET:
                v.putShort(currentPreset);
                break;
            case PARAM_GET_NUM_OF_PRESETS:
                v.putShort((short) PRESET_NAMES.length);
                break;
            case PARAM_GET_PRESET_NAME: {
                int preset = p.getInt();
                if (preset < 0 || preset >= PRESET_NAMES.length) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                // A NUL-terminated string, cut to fit the caller's buffer.
                byte[] name = PRESET_NAMES[preset].getBytes(StandardCharsets.ISO_8859_1);
                int length = Math.min(name.length, vsize - 1);
                v.put(name, 0, length).put((byte) 0);
                break;
            }
            case PARAM_PROPERTIES:
                v.putShort(currentPreset).putShort((short) bandLevels.length);
                for (short level : bandLevels) {
                    v.putShort(level);
                }
                break;
            default:
                return super.native_getParameter(psize, param, vsize, value);
        }
        return v.position();
    }

    private int usePreset(short preset) {
        if (preset < 0 || preset >= PRESET_LEVELS.length) {
            return AudioEffect.ERROR_BAD_VALUE;
        }
        System.arraycopy(PRESET_LEVELS[preset], 0, bandLevels, 0, bandLevels.length);
        currentPreset = preset;
        return AudioEffect.SUCCESS;
    }
}
