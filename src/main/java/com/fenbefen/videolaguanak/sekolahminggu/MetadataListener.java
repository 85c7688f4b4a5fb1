/*
 * Single-method callback; the calling thread is chosen by the code that reads the tags.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Receives a track's tags once they have been read.
 */
public interface MetadataListener {
    void onMetadataResult(TrackInfo info);
}
