package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives RINGTONE_SET and ERROR from SetRingtoneService; neither action changes the activity.
 */
public class Audio60022$SetRingtoneReceiver extends BroadcastReceiver {

   final Audio60022 activity;


   public Audio60022$SetRingtoneReceiver(Audio60022 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.ERROR".equals(action);
      }
   }
}
