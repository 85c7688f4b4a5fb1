package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, queues a load of the fixed cache file and runs the activity's CacheRefreshTask. On
 * disconnect, clears the flag and the activity's cache state.
 */
final class CacheServiceConnection implements ServiceConnection {
    final Audio103399 audio;

    CacheServiceConnection(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.queueLoad("Audio103399_cache.dat");
        audio.cacheRefreshTask = new CacheRefreshTask();
        audio.cacheRefreshTask.audio = audio;
        audio.cacheRefreshTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.cacheServiceBound = false;
        audio.audioCacheService = null;
    }
}
