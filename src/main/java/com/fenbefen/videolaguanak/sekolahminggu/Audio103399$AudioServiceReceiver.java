/*
 * Turns the audio service's playback broadcasts into updates of the activity's seek bar, clock,
 * play and pause buttons, and title. Every action is ignored unless the service is playing a
 * playlist from the same source as the activity's own. State changes also refresh the list
 * adapter, so row markers follow the player.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio103399$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio103399 activity;
	
	/**
	 * Audio103399 creates and registers this receiver in onStart, and onStop unregisters it.
	 */
	public Audio103399$AudioServiceReceiver(final Audio103399 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent broadcastIntent)
	{
		final String action = broadcastIntent.getAction();
		if (activity.isPlayingCurrentPlaylist())
		{
			if ("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED".equals(action))
			{
				final String playerState = broadcastIntent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATE");
				// A missing state extra or an unknown name makes valueOf throw, so this relies on
				// the service always sending a valid state name.
				switch (PlaybackState.valueOf(playerState))
				{
					case Stopped:
						Audio103399.resetSeekBar(activity);
						activity.updatePlayPauseButtons(false);
						Audio103399.stopTimeBlink(activity);
						// A stop clears the title, unless the title already shows the no_track
						// text, which stays visible.
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
					case Playing:
					{
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						Audio103399.stopTimeBlink(activity);
						break;
					}
					case Paused:
						activity.updatePlayPauseButtons(false);
						Audio103399.startTimeBlink(activity);
						break;
					// While a track prepares, the title comes from the service, the pause button
					// is shown, and the bar and clock start at zero.
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						activity.updatePlayPauseButtons(true);
						Audio103399.stopTimeBlink(activity);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// The adapter is refreshed after any state change, so the rows redraw with the new
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenbefen.videolaguanak.sekolahminggu.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// The position defaults to 0 when the extra is absent, and the same value
					// drives both the bar and the clock.
					int seekPos = broadcastIntent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPos);
					activity.setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fenbefen.videolaguanak.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = broadcastIntent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					// Non-empty text is blanked while the service is stopped, unless the title
					// shows no_track. Null or empty text becomes the no_track string. So "Song A"
					// arriving after a stop with the title "Song A" yields "".
					if (	(activity.audioService != null)
						&&	(activity.audioService.getState() == PlaybackState.Stopped)
						&&	(activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
					nowPlayingText = activity.getString(R.string.no_track);
				activity.setTrackTitle(nowPlayingText);
			}
			else if ("com.fenbefen.videolaguanak.sekolahminggu.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change.
			}
			else if ("com.fenbefen.videolaguanak.sekolahminggu.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title unchanged.
				final String errMessage = broadcastIntent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE");
				if (errMessage != null)
					activity.setTrackTitle(errMessage);
			}
		}
		// else this update is for some other playlist; ignore it
	}
}
