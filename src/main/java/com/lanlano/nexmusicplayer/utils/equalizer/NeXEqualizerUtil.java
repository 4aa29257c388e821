package com.lanlano.nexmusicplayer.utils.equalizer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

/**
 * Owns the Equalizer on the player's audio session and describes it: the band count, the top of
 * the band level range and the device's built-in presets.
 */
public class NeXEqualizerUtil {

    /**
     * A built-in preset: its name and the band levels (millibels, signed) it applies.
     */
    public static class PresetInfo {
        public final String name;
        public final Equalizer.Settings settings;

        PresetInfo(String name, Equalizer.Settings settings) {
            this.name = name;
            this.settings = settings;
        }
    }

    public Equalizer equalizer;
    public int NUMBER_OF_BANDS;
    /**
     * Top of the band level range in millibels. Stored band values run 0..2*BAND_LEVEL_MAX, with
     * BAND_LEVEL_MAX meaning a level of zero.
     */
    public int BAND_LEVEL_MAX;
    public PresetInfo[] PRESETS;

    private final MediaPlayer player;

    /**
     * The context is not kept. Only the player is needed, and its audio session is read later in
     * generateEQInfo.
     */
    public NeXEqualizerUtil(Context context, MediaPlayer player) {
        this.player = player;
    }

    public void generateEQInfo() {
        // Same priority as the service's bass boost and virtualizer.
        equalizer = new Equalizer(5, player.getAudioSessionId());
        NUMBER_OF_BANDS = equalizer.getNumberOfBands();
        // The range is {min, max}. Only max is kept, because the stored 0..2*max scale treats the
        // range as symmetric around zero.
        BAND_LEVEL_MAX = equalizer.getBandLevelRange()[1];

        // The only way to read a preset's levels is to apply it, so the current settings are put
        // back once every preset has been read.
        Equalizer.Settings current = equalizer.getProperties();
        // A device with no presets gives an empty array, and the loop then does nothing.
        PRESETS = new PresetInfo[equalizer.getNumberOfPresets()];
        // The index is a short because usePreset and getPresetName take a short.
        for (short i = 0; i < PRESETS.length; i++) {
            equalizer.usePreset(i);
            // getProperties must come after usePreset, since it reads back the levels the preset
            // has just applied.
            PRESETS[i] = new PresetInfo(equalizer.getPresetName(i), equalizer.getProperties());
        }
        // This must stay after the loop; otherwise the equalizer is left on the last preset read.
        equalizer.setProperties(current);
    }
}
