package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's answers. LOADED and EXPANDED replace the activity's playlist,
 * keeping the stored shuffle and repeat modes; NOT_LOADED expands from resources.
 */
public class Audio60026$PlaylistManagerReceiver extends BroadcastReceiver {

   final Audio60026 activity;

   public Audio60026$PlaylistManagerReceiver(Audio60026 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // A missing or stale saved playlist is expanded from resources.
         this.activity.expandPlaylist();
      } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) || "com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         Playlist newPlaylist = Audio60026_PlaylistManager.getCurrentPlaylist();
         if(newPlaylist != null) {
            // A service with no playlist, or with the old list's source, is given the new one.
            AudioService service = this.activity.audioService;
            boolean updateService = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameSource(this.activity.playlist));
            this.activity.playlist = newPlaylist;
            newPlaylist.setRepeatMode(this.activity.getRepeatMode());
            newPlaylist.setShuffleMode(this.activity.getShuffleMode());
            this.activity.updateList(this.activity.getListView());
            if(updateService) {
               service.setPlaylist(newPlaylist);
               service.refreshPlaylist();
            }

            this.activity.updateSeekBar();
         }

         // The spinner is hidden even when no playlist came back.
         this.activity.setSupportProgressBarIndeterminateVisibility(false);
      } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.ERROR".equals(action)
            && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS"))) {
         this.activity.setSupportProgressBarIndeterminateVisibility(false);
      }
   }
}
