/*
 * Listens for the ringtone service's success and error broadcasts, which Audio103399 registers in
 * onStart after setTrackAsSound starts that service. Neither outcome changes anything on screen.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103399$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio103399 activity;
	
	public Audio103399$SetRingtoneReceiver(final Audio103399 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent broadcastIntent)
	{
		final String action = broadcastIntent.getAction();
		// Both broadcasts are ignored.
		if ("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
