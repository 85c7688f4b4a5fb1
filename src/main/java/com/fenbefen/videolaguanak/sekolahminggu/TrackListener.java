/*
 * Audio event listener for one item: a loaded track goes with its metadata to postTrackInfo, while
 * an error with code -1 or -3 stores the failing url in lastHtml; other codes are ignored.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class TrackListener implements AudioEventListener {
    final Audio60022 owner;
    final AudioItem item;

    TrackListener(Audio60022 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        owner.postTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
