/*
 * Shared state for loading drawables asynchronously. Callers add LoadRequests to the queue, the
 * loader resolves each index against the typed array and keeps the result in Store, and the
 * handler carries it back to the caller's callback. Context and array are held only weakly, so
 * either can be collected while requests wait. Store synchronizes each call, so more than one
 * thread may use it.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawables of an array resource, loaded by DrawableLoader from the queued requests and kept by
 * their index; results are delivered through the handler.
 */
final class DrawableCache {

	/** The loaded drawables by index. */
	static final class Store {
		private final SparseArray<Drawable> drawables = new SparseArray<Drawable>();

		synchronized boolean has(int index) {
			// has() is needed because get returns null both for a missing index and for a stored
			// null.
			return drawables.indexOfKey(index) >= 0;
		}

		synchronized Drawable get(int index) {
			return drawables.get(index);
		}

		synchronized void put(int index, Drawable drawable) {
			drawables.put(index, drawable);
		}
	}

	final List<LoadRequest> queue = new ArrayList<LoadRequest>();
	final Store store = new Store();
	final Handler handler;
	final WeakReference<Context> contextRef;
	WeakReference<TypedArray> arrayRef;
	private final int arrayId;

	/**
	 * @param context  Its resources hold the array.
	 * @param arrayId  The array resource of the drawables.
	 * @param handler  Delivers the results.
	 */
	DrawableCache(Context context, int arrayId, Handler handler) {
		this.contextRef = new WeakReference<Context>(context);
		this.arrayId = arrayId;
		this.handler = handler;
	}

	/** Reads the array of drawables from the resources. */
	void setArray(Resources resources) {
		// Each call obtains a new TypedArray and keeps it only weakly, so it may be collected
		// before use; arrayRef stays null until this runs.
		arrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(arrayId));
	}
}
