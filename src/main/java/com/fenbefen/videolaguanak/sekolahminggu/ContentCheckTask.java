/*
 * Delete step of the cache: execute it with the paths, and onPostExecute hands the combined result
 * to a ContentCheckCallback.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one of them is gone.
 */
final class ContentCheckTask extends AsyncTask<String, Void, Boolean> {
	final ContentCheckCallback callback;

	ContentCheckTask(ContentCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths) {
			File file = new File(path);
			// A failed delete counts only while the file still exists, so an already missing path
			// counts as deleted; with no paths the result is true.
			if(!file.delete() && file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected final void onPostExecute(Boolean deleted) {
		callback.onChecked(deleted);
	}
}
