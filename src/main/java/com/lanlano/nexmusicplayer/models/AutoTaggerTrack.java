/*
 * Carries the tags of one search hit; ActivityEditTags copies title, artist, album, album artist,
 * track number and artwork into its fields.
 */
package com.lanlano.nexmusicplayer.models;

/**
 * Tags of one online search hit offered to the auto tagger; no field is validated.
 */
public class AutoTaggerTrack {
    private String title;
    private String artist;
    private String album;
    private String albumArtist;
    /**
     * An int, shown with String.valueOf; a value never set reads as 0.
     */
    private int trackNo;
    /**
     * null when the hit has no artwork.
     */
    private String artworkUrl;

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

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public int getTrackNo() {
        return trackNo;
    }

    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }

    /**
     * ActivityEditTags checks for null before loading the artwork.
     */
    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }
}
