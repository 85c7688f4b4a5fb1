/*
 * Immutable holder of a track's tags, built by TrackInfoBuilder and returned by
 * StreamMetadataTask; of its fields, only artist, album and year have getters.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Tags read from a track file. empty() is one shared instance with every field empty.
 */
public final class TrackInfo {
    /**
     * Every empty() call returns this same object, so callers can test for missing tags with ==.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    /**
     * Package-private, so code outside this package gets an instance only through empty().
     */
    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
