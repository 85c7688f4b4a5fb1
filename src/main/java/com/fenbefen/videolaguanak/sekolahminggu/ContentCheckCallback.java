/*
 * Carries the service, URI and path from the delete request to ContentCheckTask's result, and it
 * is called on the main thread.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Finishes a delete that ContentCheckTask ran: once the file is gone, the entry is reset to not
 * completed and READY, and DELETED is broadcast.
 */
final class ContentCheckCallback {
	final AudioCacheService service;
	final String fromUri;
	final String filePath;

	ContentCheckCallback(AudioCacheService service, String fromUri, String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	final void onChecked(boolean deleted) {
		// When any file survives, nothing changes: the entry keeps its status and completed flag,
		// and no broadcast goes out.
		if(deleted) {
			service.setCompleted(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
	}
}
