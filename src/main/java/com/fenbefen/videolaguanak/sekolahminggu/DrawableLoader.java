/*
 * Drains the cache's request queue and serves each request from the in-memory store or by decoding
 * the entry at index resId from a TypedArray, posting the callback to the cache handler. The
 * context and the array are held through references that can come back null. When the array is
 * gone but the context remains, it is rebuilt through setArray. A request that can't be served
 * gets no callback.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoader implements Runnable {
    final DrawableCache cache;

    DrawableLoader(DrawableCache cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        // Locks on this loader, so two runs of the same loader never drain the queue at the same
        // time.
        synchronized (this) {
            while (cache.queue.size() > 0) {
                // remove(0) serves the oldest request first.
                LoadRequest request = cache.queue.remove(0);

                if (request == null) continue;

                boolean cached = cache.store.has(request.resId);
                // A store key whose value is null falls through and is decoded again.
                if (cached) {
                    Drawable cachedDrawable = cache.store.get(request.resId);
                    if (cachedDrawable != null) {
                        cache.handler.post(new DrawableCallbackRunnable(this, request));
                        continue;
                    }
                }

                Context ctx = null;
                if (cache.contextRef != null) {
                    ctx = cache.contextRef.get();
                }

                TypedArray array = null;
                if (cache.arrayRef != null) {
                    array = cache.arrayRef.get();
                }

                if (array == null && ctx != null) {
                    cache.setArray(ctx.getResources());
                    if (cache.arrayRef != null) {
                        array = cache.arrayRef.get();
                    }
                }

                if (ctx != null && array != null && request != null) {
                    // resId is used as an index into the array. For example, index 20 in an array
                    // of length 16 is skipped with no callback.
                    if (request.resId >= 0 && request.resId < 16777215 && request.resId < array.length()) {
                        // A missing resource throws NotFoundException, which is swallowed, so that
                        // request ends without a callback.
                        try {
                            Drawable drawable = array.getDrawable(request.resId);
                            if (drawable != null) {
                                cache.store.put(request.resId, drawable);
                                cache.handler.post(new CachedDrawableDelivery(this, request, drawable));
                            }
                        } catch (Resources.NotFoundException ignored) {
                        }
                    }
                }
            }
        }
    }
}
