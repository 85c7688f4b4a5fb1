package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("unused")
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(service.cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH");
                        service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(service.cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH");
                        // This is the only place an entry is marked completed. The TO_PATH and
                        // AUTOPLAY from FileDownloader's broadcast are passed on unchanged.
                        service.cache.setCompleted(fromUri, true);
                        service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fromUri, toPath, autoPlay);
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(service.cache.hasItem(fromUri)) {
                        // Only the status changes here; this receiver sends no broadcast of its
                        // own for a cancelled download.
                        service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
                    }
                }
            }
            else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(service.cache.hasItem(fromUri)) {
                        // The status becomes ERROR whether or not FileDownloader sent an
                        // ERROR_MESSAGE.
                        service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            service.broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            service.broadcastGenericError();
                        }
                    }
                }
            }
    }
}
