/*
 * Hands a freshly decoded drawable to a request's callback. DrawableLoader posts it to the cache
 * handler, so the callback runs on that handler's thread.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {
    final DrawableLoader loader;
    final LoadRequest item;
    final Drawable drawable;

    CachedDrawableDelivery(DrawableLoader loader, LoadRequest item, Drawable drawable) {
        this.loader = loader;
        this.item = item;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        // Requests without a callback are dropped here; the loader has already put the drawable in
        // the store.
        if (item.callback != null) {
            item.callback.onDrawableLoaded(drawable);
        }
    }
}
