/*
 * Single callback for cache status changes; CacheEventListener implements it to rebroadcast each
 * change.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Told by a cache map when an entry's status changes.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, DownloadStatus status);
}
