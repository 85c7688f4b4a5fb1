package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * Completes a loadCache request. Only replies whose FILENAME equals loadingFileName are acted
     * on, so late replies for an earlier request are dropped.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(service.loadingFileName)) {
                        service.currentFileName = fileName;
                        // The loaded map replaces the current one wholesale. currentFileName is
                        // set only here, once the new map is in place.
                        service.cache = (AudioCacheMap)intent.getParcelableExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUDIO_CACHE");
                        
                        if(fileName.equals(service.pendingFileName)) {
                            service.pendingFileName = "";
                        }
                        
                        // The new map gets its listener before LOADED is broadcast and before the
                        // loading state is cleared.
                        service.cache.setListener(new CacheEventListener(service));
                        
                        service.broadcastLoaded(fileName);
                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(service.loadingFileName)) {
                        service.broadcastCancelled(fileName);
                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(service.loadingFileName)) {
                        // Cancelled or failed loads leave the previous map and currentFileName
                        // unchanged.
                        service.broadcastGenericError();
                        service.loading = false;
                        service.loadingFileName = "";
                    }
                }
            }
    }
}
