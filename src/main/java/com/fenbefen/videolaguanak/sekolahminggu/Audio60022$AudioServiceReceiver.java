/*
 * Turns playback broadcasts from the audio service into updates on the owning Audio60022 screen. A
 * delivery is dropped unless isPlayingPlaylist reports that the service holds a playlist from the
 * same source as the activity's, so broadcasts about another playlist leave this screen alone. A
 * state change drives the play and pause buttons, the seek bar, the time blink and the title, and
 * then redraws the list. Position, now-playing text and error broadcasts each touch only the seek
 * bar, the time label or the title. All of this goes through the activity's package-private fields
 * and methods, using the activity passed to the constructor.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60022$AudioServiceReceiver extends BroadcastReceiver {

   final Audio60022 activity;


   public Audio60022$AudioServiceReceiver(Audio60022 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {

      // Actions other than the four tested below fall through every branch and change nothing.
      String action = intent.getAction();
      // The check runs on every delivery, so a playlist swap takes effect for the next broadcast
      // without registering again.
      if(this.activity.isPlayingPlaylist()) {
         if("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATE");
            // valueOf needs the extra to spell a PlaybackState constant exactly; a null or unknown
            // string throws instead of reaching default.
            switch(PlaybackState.valueOf(state)) {
            // Preparing a new track restarts the display at zero, and pause shows even before
            // sound begins.
            case Preparing:
               if(this.activity.audioService != null) {
                  this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
               }
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               if(this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }
               this.activity.setCurrentTime("0:00");
               break;
            case Stopped:
               this.activity.resetSeekBar();
               this.activity.updatePlayPauseButtons(false);
               this.activity.stopTimeBlink();
               // The title is blanked only when it holds something other than the no_track
               // message, which stays visible.
               if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  this.activity.setTrackTitle("");
               }
               break;
            case Playing:
               this.activity.updateSeekBar();
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               break;
            case Paused:
               this.activity.updatePlayPauseButtons(false);
               this.activity.startTimeBlink();
               break;
            default:
               break;
            }

            // Rows are rebound after every state change, so the adapter redraws them against the
            // new state.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.fenbefen.videolaguanak.sekolahminggu.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               // A missing extra reads as 0, and the same value feeds both the bar and
               // TimeFormatter, so they share one unit.
               int position = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime(TimeFormatter.format(position));
            }
         } else if("com.fenbefen.videolaguanak.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.NOW_PLAYING_TEXT");
            // Example: an empty or null text becomes no_track. A non-empty text while the service
            // is Stopped and the title is not no_track becomes empty, so a stopped service shows a
            // blank title.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(nowPlaying);
         } else if("com.fenbefen.videolaguanak.sekolahminggu.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE");
            // A null message leaves the current title in place.
            if(errorMessage != null) {
               this.activity.setTrackTitle(errorMessage);
            }
         }

      }
   }
}
