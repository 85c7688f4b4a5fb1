package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Audio60022 owner;

    CacheServiceConnection2(Audio60022 audio) {
        owner = audio;
    }

    /**
     * queueLoad only starts loading the cache file (the service swaps in the loaded map when
     * AudioCacheLoader replies), so the CacheSyncTask works on the entries the service holds now.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheBound = true;
        owner.cacheService.queueLoad("Audio60022_cache.dat");
        owner.cacheSyncTask = new CacheSyncTask();
        owner.cacheSyncTask.owner = owner;
        owner.cacheSyncTask.execute();
    }

    /**
     * cacheBound is cleared before the cache-service reference is dropped.
     */
    public final void onServiceDisconnected(ComponentName name) {
        owner.cacheBound = false;
        owner.cacheService = null;
    }
}
