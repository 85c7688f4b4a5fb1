/*
 * Connects the Audio103399 activity to its playback service. On connect it stores the service,
 * marks it connected, refreshes the seek bar and starts the time blink if playback is paused. It
 * then reconciles playlists with the service and restores any list refresh that was waiting for
 * the bind, and it updates the indicators through the activity's static helper. On disconnect it
 * only clears the connected flag.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio103399 audio;

    AudioServiceConnection(Audio103399 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder must be a ServiceBinder that returns an AudioService; any other type throws
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();

        if (audio.audioService.getState() == PlaybackState.Paused) {
            Audio103399.startTimeBlink(audio);
        }

        // Without an activity playlist there is nothing to reconcile, so only the indicators are
        // refreshed.
        if (audio.playlist == null || audio.audioService == null) {
            Audio103399.updateIndicators(audio);
            return;
        }
        Playlist servicePlaylist = audio.audioService.getPlaylist();
        // An empty service takes the activity's playlist; refreshPlaylist starts no playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audio.audioService.setPlaylist(audio.playlist);
            audio.audioService.refreshPlaylist();
            audio.audioService.setAutoPlay(Audio103399.isAutoPlay());
        } else if (audio.playlist.hasSameItems(servicePlaylist)) {
            audio.playlist = servicePlaylist;
            audio.audioService.refreshPlaylist();
            audio.audioService.setAutoPlay(Audio103399.isAutoPlay());
            PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
            }
        }
        // A refresh deferred until the bind runs now, and the saved scroll state is applied once
        // and then cleared.
        if (audio.pendingScroll) {
            audio.refreshList(audio.getListView());
            if (audio.listState != null) {
                audio.getListView().onRestoreInstanceState(audio.listState);
                audio.listState = null;
            }
        }
        Audio103399.updateIndicators(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.serviceConnected = false;
    }
}
