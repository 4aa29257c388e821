package com.lanlano.nexmusicplayer.models;

import java.util.ArrayList;

/**
 * Plain data holder for an artist. The album and track counts are kept as the strings the
 * MediaStore returns for them; no field is validated.
 */
public class Artist {
    private long id;
    private String name;
    /**
     * Both lists are null until set, and the getters return the stored lists themselves.
     */
    private ArrayList<Album> albums;
    private ArrayList<Track> tracks;
    /**
     * Both counts are strings and may be null, so they must be parsed before any arithmetic.
     */
    private String noOfAlbums;
    private String noOfTracks;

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

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public String getNoOfAlbums() {
        return noOfAlbums;
    }

    public void setNoOfAlbums(String noOfAlbums) {
        this.noOfAlbums = noOfAlbums;
    }

    public String getNoOfTracks() {
        return noOfTracks;
    }

    public void setNoOfTracks(String noOfTracks) {
        this.noOfTracks = noOfTracks;
    }
}
