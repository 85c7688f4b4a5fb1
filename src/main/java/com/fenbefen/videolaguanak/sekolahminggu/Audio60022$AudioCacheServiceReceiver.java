/*
 * Receiver that keeps an Audio60022 reference; its onReceive has an empty body, so broadcasts
 * change nothing.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60022$AudioCacheServiceReceiver extends BroadcastReceiver {

   Audio60022 activity;


   public void onReceive(Context context, Intent intent) {
   }
}
