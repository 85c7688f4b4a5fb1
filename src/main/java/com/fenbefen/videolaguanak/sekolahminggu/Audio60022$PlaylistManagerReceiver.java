/*
 * Applies the playlist manager's load, expand and error broadcasts to the owning Audio60022. On a
 * loaded or expanded result, it takes the manager's current playlist and gives it the repeat and
 * shuffle modes stored in preferences. It then hands the playlist to the service and redraws the
 * list and indicators. Only a load also saves the playlist and refreshes the seek bar. A
 * not-loaded result falls back to expansion, whose own broadcast later returns here. Any other
 * action, and any error status other than ERROR_EXPANDING, changes nothing.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60022$PlaylistManagerReceiver extends BroadcastReceiver {

   final Audio60022 activity;

   public Audio60022$PlaylistManagerReceiver(Audio60022 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // updateService is decided before activity.playlist is replaced. It is true when the
         // service has no playlist, or holds one from the same source as the outgoing playlist.
         // Moving this below the assignment would compare against the incoming playlist instead.
         boolean updateService = false;
         if(this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            updateService = servicePlaylist == null || servicePlaylist.isSameSource(this.activity.playlist);
         }

         // Modes come from preferences, not from the incoming playlist, so the incoming playlist's
         // own modes are overwritten.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist newPlaylist = Audio60022_PlaylistManager.getCurrentPlaylist();
         // A null current playlist leaves the screen as it was.
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.updateList(this.activity.getListView());
            this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
            this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
            this.activity.savePlaylist();
            // updateService can only be true when audioService was non-null at the check above,
            // which guards this dereference.
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }

            this.activity.updateSeekBar();
            // updateSeekBar does not start the blink itself, so a paused service gets it here
            // after the refresh.
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
               this.activity.startTimeBlink();
            }
         }
      } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // expandPlaylist starts the EXPAND job and shows progress; the outcome comes back here as
         // PLAYLIST_EXPANDED or ERROR.
         this.activity.expandPlaylist();
      } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean updateService = false;
         if(this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            updateService = servicePlaylist == null || servicePlaylist.isSameSource(this.activity.playlist);
         }

         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         Playlist newPlaylist = Audio60022_PlaylistManager.getCurrentPlaylist();
         if(newPlaylist != null) {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setShuffleMode(shuffleMode);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.updateList(this.activity.getListView());
            this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
            this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }
         }

         // The spinner is hidden even when no playlist came back.
         this.activity.hideProgress();
      } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS");
         if(status != null) {
            // valueOf requires the STATUS extra to name a PlaylistStatus constant; a missing extra
            // skips the switch.
            switch(PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
               this.activity.hideProgress();
               break;
            default:
               break;
            }
         }
      }

   }
}
