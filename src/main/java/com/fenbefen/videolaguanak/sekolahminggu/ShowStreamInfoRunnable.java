/*
 * A runnable carrying an Audio60026 owner, an item and its TrackMetadata; run() applies them to
 * the owner's fields and dialogs in a fixed order.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class ShowStreamInfoRunnable implements Runnable {
    final Audio60026 owner;
    final AudioItem item;
    final TrackMetadata track;

    ShowStreamInfoRunnable(Audio60026 audio, AudioItem item, TrackMetadata metadata) {
        owner = audio;
        this.item = item;
        track = metadata;
    }

    /**
     * Removes dialog 3, shows dialog 2 with showingTrackInfo set, then records the item's url
     * in lastInfoHtml.
     */
    public final void run() {
        owner.removeDialog(3);
        // setTrackInfo is static and takes the owner as an argument.
        Audio60026.setTrackInfo(owner, item, track);
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Recorded last, after showDialog(2) has been called.
        owner.lastInfoHtml = item.getUri();
    }
}
