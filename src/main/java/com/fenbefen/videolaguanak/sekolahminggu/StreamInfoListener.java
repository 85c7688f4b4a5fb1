/*
 * Relays events for one AudioItem to an Audio60026: a loaded track goes to
 * Audio60026.postTrackInfo together with the item, and an error may store its info string on the
 * host.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class StreamInfoListener implements AudioEventListener {
    final Audio60026 hostActivity;
    final AudioItem audioItem;

    StreamInfoListener(Audio60026 audio, AudioItem item) {
        hostActivity = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata track) {
    	// The item comes from the constructor, so each listener serves exactly one item.
    	Audio60026.postTrackInfo(hostActivity, audioItem, track);
    }

    /**
     * Only error codes -3 and -1 save the info string to lastInfoHtml; other codes change nothing
     * on the host activity.
     */
    @Override
    public final void onError(String info, int error) {
        switch (error) {
            case -3:
            case -1:
                hostActivity.lastInfoHtml = info;
                break;
            default:
                break;
        }
    }
}
