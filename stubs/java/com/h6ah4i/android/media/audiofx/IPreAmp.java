// Stand-in for h6ah4i's android-openslmediaplayer com.h6ah4i.android.media.audiofx.IPreAmp (the
// library is not served by any repository we reach). Only what NeX calls.
package com.h6ah4i.android.media.audiofx;

/**
 * A pre-amplifier effect.
 */
public interface IPreAmp {

    /**
     * Sets the pre-amp gain level.
     */
    void setLevel(float level);
}
