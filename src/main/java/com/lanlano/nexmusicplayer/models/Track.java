package com.lanlano.nexmusicplayer.models;

import java.io.Serializable;

/**
 * Plain data holder for one audio track. It is sent as a Serializable intent extra and stored as
 * Gson JSON, so copies come back as new objects: equality goes by the MediaStore id alone.
 */
public class Track implements Serializable {
    /**
     * Keeps Java serialization of intent extras working across builds where fields change. Gson
     * does not read it.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private long albumId;
    private long artistId;
    private String title;
    private String artist;
    private String album;
    /**
     * Milliseconds; ActivityPlayer sizes its seek bar with this value.
     */
    private long duration;
    private String path;
    /**
     * The raw MediaStore TRACK value as a string, which may hold a disc prefix (1002 for disc 1,
     * track 2).
     */
    private String track_no_in_album;
    private int themeColor1;
    private int themeColor2;
    private int themeColor3;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTrack_no_in_album() {
        return track_no_in_album;
    }

    public void setTrack_no_in_album(String track_no_in_album) {
        this.track_no_in_album = track_no_in_album;
    }

    public int getThemeColor1() {
        return themeColor1;
    }

    public void setThemeColor1(int themeColor1) {
        this.themeColor1 = themeColor1;
    }

    public int getThemeColor2() {
        return themeColor2;
    }

    public void setThemeColor2(int themeColor2) {
        this.themeColor2 = themeColor2;
    }

    public int getThemeColor3() {
        return themeColor3;
    }

    public void setThemeColor3(int themeColor3) {
        this.themeColor3 = themeColor3;
    }

    /**
     * Two copies with the same id are equal even when other fields differ, such as after a tag
     * edit. ActivityPlayer's queue comparison relies on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Track)) return false;
        return id == ((Track) o).id;
    }

    /**
     * Uses the id only, to stay consistent with equals for hash-based collections.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
