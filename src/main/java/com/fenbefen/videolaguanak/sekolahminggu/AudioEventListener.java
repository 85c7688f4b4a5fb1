/*
 * Callback contract for AudioInfoTask: an onError, when it comes, always precedes an onTrackLoaded
 * with empty metadata, and both calls arrive on the task's background thread.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Receives a live stream's server statistics, or the error code of a failed request (-1 when the
 * server cannot be reached, -3 when its page is not in the statistics format) and then empty ones.
 */
public interface AudioEventListener {
    void onTrackLoaded(TrackMetadata metadata);

    void onError(String uri, int code);
}
