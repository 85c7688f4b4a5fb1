/*
 * Mutable holder for a parsed track's title, artist, album, year and tag list, linked to the
 * TrackDetailsParser that created it.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
    final TrackDetailsParser owner;
    String title;
    String artist;
    String album;
    String year;
    List<String> tags;

    TrackDetails(TrackDetailsParser owner) {
        this.owner = owner;
        // Every field starts empty rather than null, so readers can use them before parsing fills
        // them.
        this.title = "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.tags = new ArrayList<>();
    }
}
