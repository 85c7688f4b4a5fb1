/*
 * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces the
 * activity's playlist, keeps the repeat and shuffle modes stored in preferences, and is shown in
 * the list. It is handed to the audio service when the service has no playlist or one from the
 * same source. A failed load starts an expansion, and the spinner that expansion shows is hidden
 * when it finishes or fails with ERROR_EXPANDING.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103399$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio103399 activity;
	
	public Audio103399$PlaylistManagerReceiver(final Audio103399 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent broadcastIntent)
	{
		final String action = broadcastIntent.getAction();
		if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// shouldSync is computed before activity.playlist is replaced, so it compares the
			// service's playlist with the old one. It is false whenever there is no service.
			boolean shouldSync = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null)
						|| activity.audioService.getPlaylist().isSameSource(activity.playlist)); 
			// The modes are read from preferences before the swap and reapplied, so the loaded
			// playlist's own modes never override the user's choice.
			final RepeatMode savedRepeatMode = activity.getRepeatMode();
			final ShuffleMode savedShuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = Audio103399_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setShuffleMode(savedShuffleMode);
				Audio103399.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				Audio103399.updateIndicators(activity);
				// A loaded playlist is saved back here. The expanded branch below doesn't save it,
				// because expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();
				if (shouldSync)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateSeekBar();
				// A track paused on this playlist makes the clock blink again after the reload.
				if ((activity.audioService != null) && activity.isPlayingCurrentPlaylist()
						&& (activity.audioService.getState() == PlaybackState.Paused))
				{
					Audio103399.startTimeBlink(activity);
				}
			}
		}
		else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// With no saved playlist available, the activity builds one and asks the manager to
			// expand it.
			activity.expandPlaylist();
		}
		else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean shouldSync = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null)
						|| activity.audioService.getPlaylist().isSameSource(activity.playlist)); 
			final RepeatMode savedRepeatMode = activity.getRepeatMode();
			final ShuffleMode savedShuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = Audio103399_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setShuffleMode(savedShuffleMode);
				Audio103399.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				Audio103399.updateIndicators(activity);
				// Same sync rule as for a loaded playlist, computed before the swap.
				if (shouldSync)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when the manager has no current playlist to hand back.
			activity.hideProgress();
		}
		else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String statusName = broadcastIntent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS");
			if (statusName != null)
			{
				// valueOf throws for a name that isn't a PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect, which is to stop the spinner started by
				// expandPlaylist.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status)
				{
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
} // PlaylistManagerReceiver
