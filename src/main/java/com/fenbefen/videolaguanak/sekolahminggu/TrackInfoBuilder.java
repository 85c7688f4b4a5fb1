/*
 * Mutable builder for TrackInfo's package-private constructor; StreamMetadataTask sets title,
 * artist, album and year from a parsed tag, then builds.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Collects a track's tags one by one into a TrackInfo. A tag that is never set stays empty; a tag
 * set to null stays null.
 */
final class TrackInfoBuilder {
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    void setTitle(String title) {
        this.title = title;
    }

    void setArtist(String artist) {
        this.artist = artist;
    }

    void setAlbum(String album) {
        this.album = album;
    }

    void setYear(String year) {
        this.year = year;
    }

    /** Duration in milliseconds, as the retriever gives it. */
    void setDuration(String duration) {
        this.duration = duration;
    }

    void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Each call makes a new TrackInfo from the current fields, even when all are empty, and never
     * returns the shared empty() instance, so one builder can make several.
     */
    TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
