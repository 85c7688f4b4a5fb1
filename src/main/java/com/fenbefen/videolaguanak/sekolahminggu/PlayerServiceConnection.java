/*
 * Connects an Audio60026 screen to the audio service: once bound it syncs the seek bar, starts the
 * time blink when playback is paused, and reconciles playlists before updating indicators. If the
 * service has a non-empty playlist with the same items, the screen adopts the service's instance
 * and the adapter is pointed at it; if the service's playlist is null or empty, the service is
 * given the screen's playlist; otherwise both keep their own and the service is left alone.
 * Disconnect only clears serviceBound.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio60026 owner;

    PlayerServiceConnection(Audio60026 audio) {
        owner = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        if (owner.audioService.getState() == PlaybackState.Paused)
            Audio60026.startTimeBlink(owner);
        if (owner.playlist != null && owner.audioService != null) {
            Playlist svclist = owner.audioService.getPlaylist();
            if (svclist != null && svclist.size() != 0) {
                if (owner.playlist.hasSameItems(svclist)) {
                    owner.playlist = svclist;
                    owner.audioService.refreshPlaylist();
                    owner.audioService.setAutoPlay(Audio60026.isAutoPlay());
                    PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(svclist);
                    }
                }
            } else {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.refreshPlaylist();
                owner.audioService.setAutoPlay(Audio60026.isAutoPlay());
            }

            // The list is rebuilt and its saved state restored only when refreshOnResume is set.
            if (owner.refreshOnResume) {
                owner.updateList(owner.getListView());
                Audio60026.restoreListState(owner);
            }
        }
        Audio60026.updateIndicators(owner);
    }

    public final void onServiceDisconnected(ComponentName name) {
        owner.serviceBound = false;
    }
}
