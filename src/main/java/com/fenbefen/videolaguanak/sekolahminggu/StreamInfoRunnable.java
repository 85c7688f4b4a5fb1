/*
 * Applies a fetched stream's figures to the Audio103399 screen in one step, so the track info
 * dialog takes the place of dialog 3.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Fills in the track info before dialog 2 replaces dialog 3, then remembers the item's URI as the
 * last one fetched.
 */
final class StreamInfoRunnable implements Runnable {
    final Audio103399 audio;
    final AudioItem item;
    final TrackMetadata info;

    StreamInfoRunnable(Audio103399 audio, AudioItem item, TrackMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio103399.setTrackInfo(audio, item, info);
        // Each newly shown info starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        audio.lastHtml = item.getUri();
    }
}
