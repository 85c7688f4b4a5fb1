package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Fills in the track info before dialog 2 replaces dialog 3, then asks for the item's file to be
 * cached.
 */
final class PlaybackStartRunnable implements Runnable {
    final Audio103399 audio;
    final AudioItem item;
    final TrackMetadata info;

    PlaybackStartRunnable(Audio103399 audio, AudioItem item, TrackMetadata info) {
        this.audio = audio;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio103399.loadTrackInfo(audio, item, info);
        Audio103399.updateInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio103399.requestCacheLoad(audio, item.getFileName());
    }
}
