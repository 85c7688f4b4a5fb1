/*
 * Receiver registered for the ringtone service's set and error broadcasts; its empty onReceive
 * leaves all activity state unchanged.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60022$SetRingtoneReceiver extends BroadcastReceiver {

   final Audio60022 activity;


   public Audio60022$SetRingtoneReceiver(Audio60022 activity) {
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
   }
}
