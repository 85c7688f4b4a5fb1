/*
 * Carries an Audio60022 screen, an item and its metadata into one run that, in order, drops dialog
 * 3, hands over the metadata, resets the scroll to the top, marks the info as showing and opens
 * dialog 2.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Fills in the track info before dialog 2 replaces dialog 3, then remembers the item's URI as the
 * last one fetched.
 */
final class AltStreamInfoRunnable implements Runnable {
    final Audio60022 audio;
    final AudioItem item;
    final TrackMetadata info;

    AltStreamInfoRunnable(Audio60022 audio, AudioItem item, TrackMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        // removeDialog, unlike dismissing, makes the next showDialog(3) build the progress dialog
        // again through onCreateDialog.
        audio.removeDialog(3);
        audio.showMetadata(item, info);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        audio.lastHtml = item.getUri();
    }
}
