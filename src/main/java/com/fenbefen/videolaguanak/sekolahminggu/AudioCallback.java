/*
 * Reports load results for one AudioItem back to Audio103399. Loaded metadata is posted together
 * with its item, and error codes -3 and -1 record the path in lastHtml.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

final class AudioCallback implements AudioEventListener {
    final Audio103399 audio;
    final AudioItem item;

    AudioCallback(Audio103399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata info) {
        audio.postTrackInfo(item, info);
    }

    @Override
    public final void onError(String path, int code) {
        // Every other error code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastHtml = path;
                break;
        }
    }
}
