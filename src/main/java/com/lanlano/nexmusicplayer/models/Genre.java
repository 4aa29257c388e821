/*
 * Holds a genre's id, name and track count with plain accessors.
 */
package com.lanlano.nexmusicplayer.models;

/**
 * Plain data holder for a genre; no field is validated.
 */
public class Genre {
    private long id;
    private String name;
    /**
     * An int; a value never set reads as 0.
     */
    private int tracksCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }
}
