/*
 * Immutable, since both fields are final and set once in the constructor; the callback is held
 * strongly for as long as the request waits in the queue.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.graphics.drawable.Drawable;

/**
 * A request in DrawableCache's queue: the index of a drawable in the cache's array, and the
 * callback that receives it.
 */
final class LoadRequest {

	/** Receives a loaded drawable on the cache's handler thread. */
	interface Callback {
		void onDrawableLoaded(Drawable drawable);
	}

	final int resId;
	final Callback callback;

	LoadRequest(int resId, Callback callback) {
		this.resId = resId;
		this.callback = callback;
	}
}
