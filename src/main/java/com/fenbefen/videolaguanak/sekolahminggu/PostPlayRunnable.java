package com.fenbefen.videolaguanak.sekolahminggu;

final class PostPlayRunnable implements Runnable {
    final Audio60026 owner;
    final AudioItem item;
    final TrackMetadata track;

    PostPlayRunnable(Audio60026 audio, AudioItem audioitem, TrackMetadata metadata) {
        owner = audio;
        item = audioitem;
        track = metadata;
    }

    /**
     * Removes dialog 3, shows dialog 2 with showingTrackInfo set, then records the item's url
     * through addToLastDownloaded.
     */
    public final void run() {
        owner.removeDialog(3);
        Audio60026.access$3200(owner, item, track);
        Audio60026.access$4600(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Audio60026.addToLastDownloaded(owner, item.getUri());
    }
}
