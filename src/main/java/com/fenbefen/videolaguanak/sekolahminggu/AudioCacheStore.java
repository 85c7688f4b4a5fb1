/*
 * Contract for per-URI download bookkeeping that the cache service and screens share: query
 * methods read an entry's state, path and location, setters change it, and the one listener set
 * here hears of status changes, as CacheEventListener does for the service.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Cache entries keyed by the URI they were downloaded from: status, local path, completed flag and
 * saved position. Setters create the entry when it is missing.
 */
public interface AudioCacheStore {
	boolean isCached(String fromUri);

	boolean hasItem(String fromUri);

	CacheItem getItem(String fromUri);

	String getFilePath(String fromUri);

	String getCacheDirectory();

	DownloadStatus getStatus(String fromUri);

	String getLocalName(String url);

	String generatePath(String fromUrl);

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, DownloadStatus status);

	void setStatus(String fromUri, DownloadStatus status);

	void setCompleted(String fromUri, boolean success);

	void setFilePath(String fromUri, String toFile);
}
