/*
 * Delivers a drawable that is already in the cache store to a request's callback; it runs through
 * the cache handler.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.graphics.drawable.Drawable;

final class DrawableCallbackRunnable implements Runnable {
    final DrawableLoader loader;
    final LoadRequest item;

    DrawableCallbackRunnable(DrawableLoader loader, LoadRequest item) {
        this.loader = loader;
        this.item = item;
    }

    @Override
    public final void run() {
        if (item.callback == null) return;
        // The store is read again at run time instead of carrying the drawable. If the entry is
        // gone by then, the callback is skipped.
        Drawable drawable = loader.cache.store.get(item.resId);
        if (drawable != null) {
            item.callback.onDrawableLoaded(drawable);
        }
    }
}
