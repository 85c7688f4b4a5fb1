package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to the playback service and reconciles the activity's playlist with the one the service
 * already holds.
 */
final class AltAudioServiceConnection implements ServiceConnection {
    final Audio60022 audio;

    AltAudioServiceConnection(Audio60022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();
        Audio60022.resetProgress();

        if (audio.audioService.getState() == PlaybackState.Paused) {
            Audio60022.handlePaused(audio);
        }

        // With no local playlist there is nothing to reconcile, and the activity is just told the
        // service is ready.
        if (audio.playlist == null || audio.audioService == null) {
            Audio60022.onServiceReady(audio);
            return;
        }
        Playlist servicePlaylist = audio.audioService.getPlaylist();
        // An empty service takes the activity's playlist and starts playing it.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audio.audioService.setPlaylist(audio.playlist);
            audio.audioService.play();
            audio.audioService.setPlayPosition(Audio60022.getPlaybackPosition());
        } else if (audio.playlist.differsFrom(servicePlaylist)) {
            audio.playlist = servicePlaylist;
            audio.audioService.play();
            audio.audioService.setPlayPosition(Audio60022.getPlaybackPosition());
            Audio60022.getPlaybackPosition();
            PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
            }
        }
        Audio60022.getPlaybackPosition();
        // The saved list position is restored only after the playlist is settled, so it applies to
        // the final list.
        if (audio.refreshPending) {
            Audio60022.restoreListOffset(audio);
            Audio60022.restoreListState(audio);
        }
        Audio60022.onServiceReady(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceConnected = false;
    }
}
