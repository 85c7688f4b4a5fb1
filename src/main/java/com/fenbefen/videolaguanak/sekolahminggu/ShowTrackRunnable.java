/*
 * Shows dialog 2 for an item without fetched metadata: removes dialog 3, clears the task and
 * pending item, takes title and description from the item, blanks artist, album, year and
 * trackInfoShoutcast, and scrolls to the top.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class ShowTrackRunnable implements Runnable {
    final Audio60022 owner;
    final AudioItem item;

    ShowTrackRunnable(Audio60022 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
