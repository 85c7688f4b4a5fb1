/*
 * Metadata listener that removes dialog 3, fills the owner's track-info fields from the item and
 * the received TrackInfo, and shows dialog 2. A null result leaves artist, album and year empty
 * instead of failing; trackInfoShoutcast is always blanked and the scroll reset to the top.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class TrackInfoCallback implements MetadataListener {
    final Audio60022 owner;
    final AudioItem item;

    TrackInfoCallback(Audio60022 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.getTitle();
        if (info != null) {
            owner.trackInfoArtist = info.getArtist();
            owner.trackInfoAlbum = info.getAlbum();
            owner.trackInfoYear = info.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
