/*
 * Holds one audio preset: its name, whether a user made it, per-band levels, and bass,
 * virtualizer, balance and pre-amp values. All of these are set once in the constructor and
 * exposed through getters.
 */
package com.lanlano.nexmusicplayer.models;

public class Preset {

    private final String name;
    private final boolean isUserCreated;
    /**
     * The same array reference is stored and returned, so a caller that changes the array from
     * getBandValues changes this preset too.
     */
    private final short[] bandValues;
    private final int bassValue;
    private final int virtualizerValue;
    private final int balanceValue;
    private final int preAmpValue;

    /**
     * No value is range-checked here; whatever the caller passes is kept as given.
     */
    public Preset(String name, boolean isUserCreated, short[] bandValues, int bassValue, int virtualizerValue, int balanceValue, int preAmpValue) {
        this.name = name;
        this.isUserCreated = isUserCreated;
        this.bandValues = bandValues;
        this.bassValue = bassValue;
        this.virtualizerValue = virtualizerValue;
        this.balanceValue = balanceValue;
        this.preAmpValue = preAmpValue;
    }

    public String getName() {
        return name;
    }

    public boolean isUserCreated() {
        return isUserCreated;
    }

    public short[] getBandValues() {
        return bandValues;
    }

    public int getBassValue() {
        return bassValue;
    }

    public int getVirtualizerValue() {
        return virtualizerValue;
    }

    public int getBalanceValue() {
        return balanceValue;
    }

    public int getPreAmpValue() {
        return preAmpValue;
    }
}
