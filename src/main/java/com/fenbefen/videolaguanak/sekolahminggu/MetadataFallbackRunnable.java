package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Shows the info dialog with the item's title and description only. Every tag field is set to an
 * empty string, never null.
 */
final class MetadataFallbackRunnable implements Runnable {
    final Audio103399 audio;
    final AudioItem item;

    MetadataFallbackRunnable(Audio103399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
