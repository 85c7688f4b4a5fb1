/*
 * A broadcast receiver that keeps a reference to an activity field, but its onReceive body is
 * empty, so any broadcast delivered to it changes nothing.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103399$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio103399 activity;
	
	@Override
	public void onReceive(final Context context, final Intent broadcastIntent)
	{
	}
}
