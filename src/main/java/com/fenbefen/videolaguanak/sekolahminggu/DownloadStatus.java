/*
 * CacheItem parcels these by name, so renaming a constant changes what its CREATOR accepts.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Status of a cache entry: its download, and how the player uses it.
 */
public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
}
