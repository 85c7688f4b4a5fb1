/*
 * Holds a strong reference to the service for as long as the map keeps this listener, and does no
 * filtering or batching of its own.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Sends each status change of the service's map out as the service's STATUS_CHANGE broadcast.
 */
final class CacheEventListener implements CacheListener {
	final AudioCacheService service;

	CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onStatusChanged(String fromUri, DownloadStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
