/*
 * Plain mutable holder for a playlist's id, art id, name, track count and creation date, with
 * getters and setters that apply no checks.
 */
package com.lanlano.nexmusicplayer.models;

import java.util.Date;

public class Playlist {
    private long id;
    private long artId;
    private String name;
    /**
     * Held apart from any track list, so it stays as set until setTracksCount is called again.
     */
    private int tracksCount;
    /**
     * Remains null until setDateCreated is called.
     */
    private Date dateCreated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getArtId() {
        return artId;
    }

    public void setArtId(long artId) {
        this.artId = artId;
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

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
