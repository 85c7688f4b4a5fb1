package com.fenbefen.videolaguanak.sekolahminggu;

final class TrackListener implements AudioEventListener {
    final Audio60022 owner;
    final AudioItem item;

    TrackListener(Audio60022 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackinfo) {
        owner.postTrackInfo(item, trackinfo);
    }

    /**
     * Only error codes -3 and -1 store the url in lastHtml; every other code leaves the owner
     * unchanged.
     */
    @Override
    public final void onError(String url, int error) {
        String message = "onError: " + error + " for: " + url;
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
