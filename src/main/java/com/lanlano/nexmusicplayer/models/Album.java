/*
 * Holds an album's id, name, artist, year and track list, set and read through plain getters and
 * setters with no checks.
 */
package com.lanlano.nexmusicplayer.models;

import java.util.ArrayList;

/**
 * Plain data holder for an album and its tracks; no field is validated.
 */
public class Album {
    private long albumId;
    private String name;
    private String artist;
    /**
     * 0 when the year is unknown.
     */
    private int year;
    /**
     * Stored as given by setTracks, not copied, so later changes to the caller's list show here.
     */
    private ArrayList<Track> tracks;

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }
}
