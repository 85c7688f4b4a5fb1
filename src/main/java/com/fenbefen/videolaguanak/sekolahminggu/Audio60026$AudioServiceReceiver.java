package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Shows the service's playback state on the controls. Every broadcast is ignored unless the
 * service is playing this activity's playlist.
 */
public class Audio60026$AudioServiceReceiver extends BroadcastReceiver {

   final Audio60026 activity;


   public Audio60026$AudioServiceReceiver(Audio60026 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      if(this.activity.isServicePlayingPlaylist() && "com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED".equals(intent.getAction())) {
         // valueOf throws when the state extra is missing or names no constant.
         switch(PlaybackState.valueOf(intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATE"))) {
         case Preparing:
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopTimeBlink();
            this.activity.resetSeekBar();
            break;
         case Stopped:
            this.activity.resetSeekBar();
            this.activity.updatePlayPauseButtons(false);
            this.activity.stopTimeBlink();
            break;
         case Playing:
            this.activity.updateSeekBar();
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopTimeBlink();
            break;
         case Paused:
            this.activity.updatePlayPauseButtons(false);
            Audio60026.startTimeBlink(this.activity);
            break;
         default:
            break;
         }

         // Rows are redrawn after every state change so they reflect the new state.
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
