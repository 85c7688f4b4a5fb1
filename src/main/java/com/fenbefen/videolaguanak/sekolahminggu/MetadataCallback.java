package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Fills track info from retrieved tags and replaces dialog 3 with dialog 2. Title and description
 * always come from the item. A null result leaves artist, album and year empty rather than null.
 */
final class MetadataCallback implements MetadataListener {
    final Audio103399 audio;
    final AudioItem item;

    MetadataCallback(Audio103399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = item.getTitle();
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
