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
     * The cache file is loaded before cacheCreateList runs, so the list is rebuilt only after the
     * service's data is in place.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        owner.cacheBound = true;
        owner.cacheService.loadCacheFile("Audio60022_cache.dat");
        Audio60022.cacheCreateList();
    }

    /**
     * cacheBound is cleared before the cleanup and list rebuild run.
     */
    public final void onServiceDisconnected(ComponentName name) {
        owner.cacheBound = false;
        Audio60022.access$7800(owner);
        Audio60022.cacheCreateList();
    }
}
