package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    /**
     * SAVED, CANCELLED and ERROR all close the matching save and then load any file queued by
     * queueLoad. A cancelled or failed save therefore does not block switching files.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    // A reply for a name other than savingFileName is ignored, and so is the
                    // pending load it would have triggered.
                    if(fileName.equals(service.savingFileName)) {
                        service.broadcastSaved(fileName);
                        service.saving = false;
                        service.savingFileName = "";
                        
                        if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
                            service.loadCache(service.pendingFileName);
                            // loadCache already clears pendingFileName when it starts that load.
                            // This line also clears it when loadCache ignores the request, for
                            // example when that name is already loading.
                            service.pendingFileName = "";
                        }
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(service.savingFileName)) {
                        service.broadcastCancelled(fileName);
                        service.saving = false;
                        service.savingFileName = "";
                        
                        if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
                            service.loadCache(service.pendingFileName);
                            service.pendingFileName = "";
                        }
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
                if(fileName != null) {
                    if(fileName.equals(service.savingFileName)) {
                        service.broadcastGenericError();
                        service.saving = false;
                        service.savingFileName = "";
                        
                        if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
                            service.loadCache(service.pendingFileName);
                            service.pendingFileName = "";
                        }
                    }
                }
            }
    }
}
