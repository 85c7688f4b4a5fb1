/*
 * Binds an Audio60026 screen to the audio cache service: on connect it stores the service, marks
 * it bound and asks it to load the screen's own cache file; on disconnect it clears the bound flag
 * and the reference.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
    final Audio60026 owner;

    AudioCacheConnection(Audio60026 audio) {
        owner = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheBound = true;
        owner.cacheService.queueLoad("Audio60026_cache.dat");
    }

    /**
     * cacheBound is cleared before the cache-service reference is dropped.
     */
    public final void onServiceDisconnected(ComponentName name) {
        owner.cacheBound = false;
        owner.cacheService = null;
    }
}
