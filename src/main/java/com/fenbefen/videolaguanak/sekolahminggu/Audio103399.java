/*
 * Runs a playlist screen whose playlist either comes straight from resource arrays or, when the
 * tracks are expandable, from the playlist manager service through load, expand and save intents,
 * with results arriving as broadcasts. Taps on buttons, list rows, the context menu and the
 * options menu become action intents to the audio service, or direct calls on it once the
 * connection has set audioService. Shuffle and repeat modes live in the PREF_FILE preferences, are
 * read back from there, and are copied onto both the activity's playlist and the service's. Track
 * info is fetched by background tasks and posted back through the handler for display in a dialog.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen for this audio set. It binds to AudioService and AudioCacheService in onStart and
 * unbinds in onStop.
 * It registers its three broadcast receivers in the same pair of callbacks. Its playlist is either
 * built from resource arrays or loaded and expanded through Audio103399_PlaylistManager.
 */
public class Audio103399 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * File name passed to the playlist manager for every load, save and expand request, so all
	 * three work on the same saved playlist.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio103399_playlist.json";
	/**
	 * This key and the next hold the first visible row and its pixel offset in the activity's own
	 * preferences. onPause and saveListState write them, and refreshList reads them back with
	 * setSelectionFromTop.
	 */
	private static final String LAST_LIST_INDEX = "listIndex";
	private static final String LAST_LIST_TOP = "listTop";
	private static final String LAST_HTML = "LastBad7Html";
	/**
	 * Player state name and current track index, written next to the list position whenever a
	 * playlist exists.
	 */
	private static final String LAST_PLAYER_TYPE = "playerState";
	private static final String LAST_PLAYER_TRACK = "currentTrack";
	/**
	 * Shared preferences file for the shuffle and repeat modes. Unlike the list position, these
	 * are read through getSharedPreferences with this name, so the choice carries across screens
	 * that use the same file.
	 */
	public  static final String PREF_FILE = "com.fenbefen.videolaguanak.sekolahminggu.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The keys from here on are for the instance-state bundle written in onSaveInstanceState and
	 * read in onCreate. LIST_STATE is the exception: onRestoreInstanceState reads it.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String LIST_STATE = "listState";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Returned by isAutoPlay and initialised to true.
	 */
	private static boolean autoPlay = true;
	/**
	 * One helper shared by all instances, used in onCreate to pick the action bar style named
	 * "list".
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	/**
	 * Added to list positions to get playlist indices in onListItemClick and the context menu
	 * handlers, and subtracted again for the goto-current-track option.
	 */
	private int listOffset;
	private boolean shareMenuEnabled = true;	// Used in onCreateOptionsMenu.
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private boolean shareEnabled = true;		// Used in onCreateContextMenu.
	private boolean ringtoneEnabled = true;		// Used in onCreateContextMenu.
	private boolean alarmSoundEnabled = true;	// Used in onCreateContextMenu.
	private boolean notificationSoundEnabled = true;	// Used in onCreateContextMenu.
	/* package */ Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/* package */ boolean pendingScroll;
	/* package */ Parcelable listState;
	/**
	 * True from the moment a bind to the audio service is requested until onStop unbinds. It stops
	 * onStart from binding twice and tells onStop that an unbind is due.
	 */
	private boolean serviceBindRequested = false;
	/* package */ boolean serviceConnected = false;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ int trackInfoScrollY;
	/* package */ boolean showingTrackInfo;
	/* package */ AudioItem pendingItem;
	/* package */ volatile String lastHtml;
	/* package */ CancelableTask trackInfoLoader;
	/* package */ CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept, so that onPrepareDialog can fill its
	 * fields and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/* package */ boolean blinkVisible = false;
	/* package */ boolean cacheServiceBound;
	/* package */ AudioCacheStore statusCache;
	/**
	 * Rotation recorded at the end of onCreate. It stays -1 until then.
	 */
	private int lastRotation = -1;
	private Toast toast = null;
	/**
	 * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu starts
	 * the spinner once the item is found, and the flag survives recreation through the bundle.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Computed from the track type and file arrays. It chooses between loading through the manager
	 * and building the playlist directly, and it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	
	/**
	 * A handler used to post track info results.
	 */
	private final Handler handler = new Handler();
	/* package */ ProgressTicker blinkTicker = new ProgressTicker(new BlinkRunnable(this));
	/* package */ Runnable progressRunnable = new ProgressUpdateRunnable(this);
	
	/**
	 * The play and pause buttons are looked up in onCreate, and again in updatePlayPauseButtons
	 * while still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/* package */ SeekBar seekBar;
	/* package */ TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Cleared by playTrack and onStop. While it is null, updateSeekBar sets the title from the
	 * service's now-playing text, so a newly started track gets a fresh title.
	 */
	private TextView trackTitle;
	/* package */ AudioService audioService;
	/* package */ AudioCacheService audioCacheService;
	/* package */ int themeId = -1;
	/* package */ String statusText;
	/**
	 * Null until onCreateOptionsMenu finds the item, and null again when the menu drops it. While
	 * it is null, showProgress only marks the spinner as pending.
	 */
	private MenuItem refreshMenuItem;
	private ImageView backgroundImage;
	/**
	 * Each connection object is created once per activity and reused, because unbindService must
	 * be given the same instance that bindService received.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and clears the field.
	 */
	private Audio103399$AudioServiceReceiver audioServiceReceiver;
	private Audio103399$SetRingtoneReceiver setRingtoneReceiver;
	private Audio103399$PlaylistManagerReceiver playlistManagerReceiver;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// LifecycleHelper sees the back press before the superclass handles it.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Builds the "listening to" text for one item. With a title, any album, artist and year follow
	 * in parentheses, in that order and comma-separated, and the address is appended when showsUri
	 * is true. For example, title "Hymn", album "Live", no artist and year "1999" gives "Hymn
	 * (Live, 1999)". Without a title, only the address is used, with no extras. A null item
	 * formats an empty label.
	 */
	private String buildNowPlayingText(final AudioItem currentItem)
	{
		String labelText = "";
		if (currentItem != null)
		{
			String titleText = currentItem.getTitle();
			if ((titleText == null) || (titleText.length() <= 0))
			{
				String uri = currentItem.getUri();
				if ((uri != null) && (uri.length() > 0))
					titleText = uri;
				else
					titleText = "";
			}
			else
			{
				String albumText = currentItem.getAlbum();
				String artistText = currentItem.getArtist();
				String yearText = currentItem.getYear();
				boolean haveAlbum = (albumText != null) && (albumText.length() > 0);
				boolean haveArtist = (artistText != null) && (artistText.length() > 0);
				boolean haveYear = (yearText != null) && (yearText.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					titleText += " (";
					if (haveAlbum)
					{
						titleText += albumText;
						if (haveArtist)
							titleText += ", " + artistText;
						if (haveYear)
							titleText += ", " + yearText;
					}
					else if (haveArtist)
					{
						titleText += artistText;
						if (haveYear)
							titleText += ", " + yearText;
					}
					else if (haveYear)
					{
						titleText += yearText;
					}
					titleText += ")";
				}
				if (currentItem.showsUri())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += currentItem.getUri();
				}
			}
			labelText = titleText;
		}
		return getString(R.string.listening_to, labelText);
	}
	
	/**
	 * Sets a given track as a ringtone, alarm sound, or notification sound.
	 * 
	 * @param position  Index of the track in the playlist.
	 * @param type  Type of sound: <CODE>TYPE_RINGTONE</CODE>, <CODE>TYPE_NOTIFICATION</CODE>,
	 *              or <CODE>TYPE_ALARM</CODE>.
	 */
	private void setTrackAsSound(final int position, final int type)
	{
		// Setting any kind of sound needs external storage to be mounted. Otherwise a toast names
		// the sound type and nothing else happens.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem targetItem = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					targetItem = playlist.getItem(position);
				if (targetItem != null)
				{
					// A live stream can't become a sound. The toast names the requested type
					// through getSoundTypeName.
					if (targetItem.getPlayerType().isStream())
					{
						Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
					}
					else if (isNotTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						// Ringtones go ahead only when isNotTelephony is true, while notification
						// and alarm sounds go ahead on any device. The service receives the item,
						// the playlist folder and the type, and it reports back through the
						// broadcasts SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_ITEM", targetItem);
						intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						// Reached only for a ringtone on a device whose phone type is
						// PHONE_TYPE_NONE.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist. onCreate passes 0 when track info must
	 * be restored and a day otherwise; onRestart always passes a day.
	 */
	private void loadPlaylist(final long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
		// swaps in the playlist on the first and calls expandPlaylist on the second.
		final Intent svcIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.LOAD", null,
											this, Audio103399_PlaylistManager.class);
		svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svcIntent);
	}
	
	/* package */ void refreshList(final ListView view)
	{
		// Does nothing without a view. Otherwise it installs or updates the adapter, restores the
		// saved scroll position, and may start playback once.
		if (view != null)
		{
			// The first call creates the adapter. Later calls swap the playlist into the existing
			// adapter, so the adapter isn't rebuilt.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio103399));
			else
			{
				final PlaylistAdapter theAdapter = (PlaylistAdapter) getListAdapter();
				if (theAdapter != null)
					theAdapter.setPlaylist(playlist);
			}
			final SharedPreferences theState = getPreferences(MODE_PRIVATE);
			if (theState != null)
			{
				// Both values default to 0, so with nothing saved the list opens at the top.
				final int listIndex = theState.getInt(LAST_LIST_INDEX, 0);
				final int listTop = theState.getInt(LAST_LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// This runs once per pendingScroll. It plays track 0 when the service is set to
			// autoplay, or when the service is active on a playlist from another source, and then
			// clears the flag. Without a service or a playlist, the flag stays set for a later
			// call.
			if (pendingScroll && (playlist != null) && (audioService != null))
			{
				final boolean sameSource = playlist.isSameSource(audioService.getPlaylist());
				if (audioService.isAutoPlay() || (audioService.isActive() && !sameSource))
					playTrack(0);
				pendingScroll = false;
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to expand the playlist.
	 */
	/* package */ final void expandPlaylist()
	{
		// The builder here gets no track resources. The resource array ids travel in the intent
		// instead, so the manager does the expansion.
		final Intent intent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.EXPAND", null,
										getApplicationContext(), Audio103399_PlaylistManager.class);
		final PlaylistExpander expander = new PlaylistExpander(this);
		final Playlist newPlaylist = expander.setPath("Audio103399/playlist_457783_495624_103399")
								.setExpansionMode(ExpansionMode.AUTOMATIC)
								.setShuffleMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwnerClassName(getClass().getName())
								.build();
		// On success, the playlist goes into the manager's static slot, the same slot
		// PlaylistManagerReceiver reads on PLAYLIST_EXPANDED, and the spinner starts.
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the saved file.
		if (newPlaylist != null)
		{
			Audio103399_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio103399_track_files);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio103399_track_titles);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio103399_track_descriptions);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio103399_track_types);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
			intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else
		{
			// If the builder returns null, the list is refreshed with whatever playlist the
			// activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Clears the pending track info request and posts the result for display.
	 *
	 * @param currentItem  The track the info belongs to.
	 * @param metadata  Stream metadata for the track.
	 */
	/* package */ void postTrackInfo(final AudioItem currentItem, final TrackMetadata metadata)
	{
		// Clearing pendingItem marks the request as finished, so onSaveInstanceState stops saving
		// it and a recreated activity won't fetch again. The handler was created with the
		// activity, so the runnable runs on that thread.
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new StreamInfoRunnable(this, currentItem, metadata));
	}
	
	/**
	 * Fills the track info fields from a track and its stream metadata.
	 */
	/* package */ static void setTrackInfo(final Audio103399 activity, final AudioItem item, final TrackMetadata metadata)
	{
		// Only real metadata adds the song title and the listener block. A null value, or the
		// empty() instance (compared by reference), gives the bare item title and an empty block.
		// With item title "Radio" and song "Tune", the title is "Radio", two line breaks, then
		// "Tune".
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			final String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			// The block has five lines: online when getStreamStatus is non-zero and offline
			// otherwise, then current and unique listeners, peak listeners, maximum listeners, and
			// bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(newline)
					.append(activity.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(newline)
					.append(activity.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(newline)
					.append(activity.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(newline)
					.append(activity.getString(R.string.metadata_bitrate,
							metadata.getBitrate()))
					.toString();
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// rows for any info set by this method.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}
	
	/**
	 * @return <CODE>true</CODE> if the cache service holds a local file for the address.
	 */
	/* package */ static boolean isCached(final Audio103399 activity, final String uri)
	{
		// Returns false when the cache service isn't bound or the address is null or empty.
		// Otherwise it checks that a file exists at the path the service gives for that address.
		return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}
	
	private void updateShuffleIndicator(final ShuffleMode value)
	{
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// Any value other than SHUFFLE shows the "off" icon.
			switch (value)
			{
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
			}
		}
	}
	
	/**
	 * Set the playlist shuffle mode.
	 * 
	 * @param value  New value to set.
	 * @param msg  A text message to display.
	 */
	private void setShuffleMode(final ShuffleMode value, final String msg)
	{
		if (playlist != null)
		{
			// The activity's playlist is reordered as soon as shuffling is turned on. Turning it
			// off only records the mode.
			playlist.setShuffleMode(value);
			if (value == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.setShuffleMode(value);
			if (value == ShuffleMode.SHUFFLE)
			{
				// If the service's playlist already has the same order as the activity's, for
				// example when it is the same object just shuffled above, it isn't shuffled again.
				// This keeps the two orders in step.
				boolean mustShuffle = true;
				if (playlist != null)
					mustShuffle = !servicePlaylist.hasSameOrder(playlist);
				if (mustShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(value);
		// Store the new state.
	    final SharedPreferences prefs = getSharedPreferences(Audio103399.PREF_FILE, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	        final SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null)
	        {
	            // Written with commit, which writes synchronously, so getShuffleMode sees the new
	            // value as soon as this returns.
	            ed.putString(PREF_PLAYLIST_MODE, value.name());
	            ed.commit();
	        }
	    }
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}
	
	private void updateRepeatIndicator(final RepeatMode value)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// Any value not listed falls through to the OFF icon.
			switch (value)
			{
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
			}
		}
	}
	
	/**
	 * Set the repeat mode.
	 * 
	 * @param value  New value to set.
	 * @param msg  A text message to display.
	 */
	private void setRepeatMode(final RepeatMode value, final String msg)
	{
		// Unlike shuffle, repeat needs no reordering. The mode is set on the service and on the
		// playlist and then stored under PREF_REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(value);
		if (playlist != null)
			playlist.setRepeatMode(value);
		updateRepeatIndicator(value);
		// Store the new state.
	    final SharedPreferences prefs = getSharedPreferences(Audio103399.PREF_FILE, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	        final SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null)
	        {
	            ed.putString(PREF_REPEAT_MODE, value.name());
	            ed.commit();
	        }
	    }
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}
	
	/**
	 * Shows the stored shuffle and repeat modes on their indicators.
	 */
	/* package */ static void updateIndicators(final Audio103399 activity)
	{
		// The indicators follow the stored preferences, not the playlist's own modes.
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	/* package */ void updatePlayPauseButtons(final boolean isPlayMode)
	{
		// Exactly one of play and pause is visible. Pause shows only when isPlayMode is true and
		// the service is playing this playlist; play shows otherwise.
		final boolean showAsPlaying = isPlayMode && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showAsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showAsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/* package */ boolean isNewHtml(final String uri)
	{
		// Returns false for null. An address equal to lastHtml is not new, and onPrepareDialog
		// then skips the fetch for it.
		return (uri != null) && !uri.equals(lastHtml);
	}
	
	/* package */ void playTrack(final int position)
	{
		// The playlist's current index is set before the playlist goes to the service, and the
		// same position picks the item from the adapter.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Adapter positions are taken as playlist indices here. Nothing is sent when the adapter
		// returns no item.
		final AudioItem currentItem = (AudioItem) getListAdapter().getItem(position);
		if (currentItem != null)
		{
			if (audioService != null)
			{
				// The service takes this playlist and has its autoplay turned off, and then a play
				// intent carrying TRACK_INDEX starts the track.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				final Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", position);
				startService(svcIntent);
				// Clearing trackTitle makes the next updateSeekBar take the title from the
				// service.
				trackTitle = null;
				// Without a connection, the service is bound with the same intent, and the request
				// is recorded so that onStop unbinds it. With a connection, the seek bar is
				// refreshed now.
				if (!serviceConnected)
				{
					serviceBindRequested = true;
					bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}
	
	/**
	 * Hands the service's playlist over to a newly loaded playlist, keeping the current track.
	 */
	/* package */ static void applyPlaylist(final Audio103399 activity, final Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist.
		final AudioService svc = activity.audioService;
		if ((svc != null) && (newPlaylist != null))
		{
			final Playlist oldPlaylist = svc.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareComparison();
				// Callers set activity.playlist to newPlaylist first, so this branch runs when the
				// service holds a different playlist object than the one just loaded.
				if (!oldPlaylist.isIdentical(activity.playlist))
				{
					// A playlist from another source is not handed over at all, and the service
					// keeps what it has.
					if (!oldPlaylist.isSameSource(newPlaylist))
						return;
					int currentTrack = oldPlaylist.getCurrentIndex();
					AudioItem currentItem = null;
					// The old index is kept when it is valid and points at the service's current
					// item. Otherwise the service's current item is looked up in the new playlist,
					// first as an item and then by its address. For example, an item at old index
					// 7 that now sits at index 2 gives 2.
					if ((currentTrack == -1) || !AudioItem.isSame(oldPlaylist.getItem(currentTrack),
															svc.getCurrentItem()))
					{
						currentItem = svc.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							currentTrack = -1;
					}
					// An index of -1, meaning the item was not found or there is no current item,
					// leaves the new playlist's own index alone.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				} // If not same original playlist.
				// The new playlist takes the service's playback state, whether or not the index
				// was carried over.
				newPlaylist.setState(svc.getState());
			} // If old playlist exists.
			// Also reached when the service had no playlist, so the first playlist loaded is
			// handed to the service.
			svc.setPlaylist(newPlaylist);
			svc.refreshPlaylist();
		} // If audio service exists.
	} // applyPlaylist()
	
	private void showToast(final String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is made and reused, so a new message replaces the text on screen instead
			// of queuing another toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Get text that labels a sound type.
	 * 
	 * @param type  An integer representing Ringtone, Notification, or Alarm.
	 * @return  The text label for the type.
	 */
	private String getSoundTypeName(final int type)
	{
		// Only the three RingtoneManager types have labels. Any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	private void setTotalTime(final String duration)
	{
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(duration);
	}
	
	/* package */ final void setCurrentTime(final String timeIndex)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(timeIndex);
	}
	
	/* package */ final void setTrackTitle(final String title)
	{
		// statusText is kept even before the view is found. It is saved in the bundle and compared
		// with the no_track text by AudioServiceReceiver.
		statusText = title;
		if (trackTitle == null)
			trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(title);
	}
	
	/* package */ final RepeatMode getRepeatMode()
	{
		RepeatMode retVal = null;
	    final SharedPreferences prefs = getSharedPreferences(Audio103399.PREF_FILE, Context.MODE_PRIVATE);
	    if (prefs != null)
	    	retVal = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
	    if (retVal == null)
	    {
			if (playlist != null)
				retVal = playlist.getRepeatMode();
			else if (audioService != null)
				retVal = audioService.getRepeatMode();
			else
				retVal = RepeatMode.OFF;
	    }
	    return retVal;
	}
	
	/* package */ final ShuffleMode getShuffleMode()
	{
		ShuffleMode retVal = null;
	    final SharedPreferences prefs = getSharedPreferences(Audio103399.PREF_FILE, Context.MODE_PRIVATE);
	    if (prefs != null)
	    	retVal = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
	    if (retVal == null)
	    {
			if (playlist != null)
				retVal = playlist.getShuffleMode();
			else if (audioService != null)
				retVal = audioService.getShuffleMode();
			else
				retVal = ShuffleMode.SEQUENTIAL;
	    }
	    return retVal;
	}
	
	/**
	 * Save the list location.
	 */
	private void saveListState()
	{
		// Stores the first visible row and its top offset, which is negative when the row is
		// partly scrolled off. For example, row 12 shifted up 30 pixels saves 12 and -30 for
		// refreshList to restore.
		final int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		final int top = ((v == null) ? 0 : v.getTop());
		final SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			final SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putInt(LAST_LIST_INDEX, index);
				ed.putInt(LAST_LIST_TOP, top);
				if (playlist != null)
				{
					ed.putString(LAST_PLAYER_TYPE, playlist.getState().name());
					ed.putInt(LAST_PLAYER_TRACK, playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}
	
	/**
	 * See if our playlist is currently playing. Strategy is to see if the service is available, whether
	 * a playlist is active, and if the two match.
	 * 
	 * @return <CODE>true</CODE> if the service is playing this activity's playlist.
	 */
	/* package */ final boolean isPlayingCurrentPlaylist()
	{
		boolean retVal = false;
		if ((audioService != null) && (playlist != null))
		{
			// Compares by source rather than by object, so a reloaded copy of the same playlist
			// still counts as playing.
			retVal = playlist.isSameSource(audioService.getPlaylist());
		}
		return retVal;
	}
	
	/**
	 * Find out if the device reports a phone radio. This is used to see if it makes
	 * sense to allow the user to set a ringtone from a particular file.
	 * 
	 * @return <CODE>true</CODE> unless the device reports no phone type.
	 */
	private boolean isNotTelephony()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when the phone type is anything other than PHONE_TYPE_NONE, and also when
		// there is no TelephonyManager.
		return (tm == null) || (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());
	}
	
	private Intent createShareIntent()
	{
		String currentTitle = "";
		// Prefers the service's now-playing text once the service is prepared, skipping the
		// no_track text, and appends the address when the current item shows it.
		if ((audioService != null) && audioService.isPrepared())
		{
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
				currentTitle = getString(R.string.listening_to, nowPlayingText);
			
			final AudioItem currentItem = audioService.getCurrentItem();
			if ((currentItem != null) && currentItem.showsUri())
			{
				if (currentTitle.length() > 0)
					currentTitle += " ";
				currentTitle += currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			// Without a prepared service, the playlist's current item is used, if one is selected.
			currentTitle = buildNowPlayingText(playlist.getCurrentItem());
		}
		// Falls back to naming the app when nothing else produced text.
		if (currentTitle.length() == 0)
			currentTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
		return shareIntent;
	}
	
	/**
	 * Starts displaying the 'going round in circles' progress indicator, or marks it as pending.
	 * It'll be pending if called before the refresh action is ready.
	 */
	private void showProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	/**
	 * Stops displaying a "spinner" progress indicator. 
	 */
	/* package */ final void hideProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// The pending flag is cleared too, so a spinner requested before the menu existed won't
		// start later.
		progressPending = false;
	}
	
	/**
	 * Stops the time display from blinking and makes sure it is visible.
	 */
	/* package */ static void stopTimeBlink(final Audio103399 activity)
	{
		// The clock is made visible again only if both the ticker and the time view exist. With
		// timeCurrent still null, the call does nothing.
		if ((activity.blinkTicker != null) && (activity.timeCurrent != null))
		{
			activity.blinkTicker.stop();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Moves the seek bar and the time display back to the start.
	 */
	/* package */ static void resetSeekBar(final Audio103399 activity)
	{
		// Looks the seek bar up again if it was cleared, for example by onStop.
		if (activity.seekBar == null)
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setCurrentTime("0:00");
	}
	
	/**
	 * Starts blinking the time display.
	 */
	/* package */ static void startTimeBlink(final Audio103399 activity)
	{
		if (activity.blinkTicker != null)
			activity.blinkTicker.start();
	}
	
	/**
	 * @return  Whether the service is to play the playlist it is handed when the screen connects.
	 */
	/* package */ static boolean isAutoPlay()
	{
		return autoPlay;
	}
	
	/**
	 * Updates the seek bar progress to reflect the progress of the current track.
	 */
	/* package */ final void updateSeekBar()
	{
		// The seek bar is looked up on every call rather than cached, since onStop clears the
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service is playing this playlist.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The maximum is the service's duration, so progress and position share one
					// unit, and both go through TimeFormatter for the labels.
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPos = audioService.getPosition();
					// A position of -1 means no position is known, so the bar and clock show the
					// start.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					seekPos = audioService.getDuration();
					if (seekPos != -1)
						setTotalTime(TimeFormatter.format(seekPos));
					else
						setTotalTime("0:00");
					// The progress runnable is scheduled one second later, and only while the
					// track is playing, so a paused bar stays still.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else 
					seekBar.setProgress(0);
				// A new listener is set on every call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
				// The buttons follow the service's playing flag, further limited to this playlist
				// by updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Starts a service that saves the playlist to a file.
	 */
	/* package */ final void savePlaylist()
	{
		// The playlist to save goes into the manager's static slot before the intent starts the
		// service. The PLAYLIST_SAVED broadcast that follows changes nothing on screen.
		final Intent intent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.SAVE", null,
										this, Audio103399_PlaylistManager.class);
		intent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		Audio103399_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and asks for its current index, or
					// for 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
												audioService.getClass());
					svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX",
										(playlist != null) ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
													audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
													audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When isPlayingCurrentPlaylist is true, audioService is non-null, so the service
				// calls in this branch need no separate check.
				if (isPlayingCurrentPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getPrevAction(), null, this,
													audioService.getClass());
					startService(svcIntent);
				}
				else if (playlist != null)
				{
					// When the service is on another playlist, previous and next only move this
					// playlist's current index and redraw the rows. Nothing plays.
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this,
													audioService.getClass());
					startService(svcIntent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Toggles between the two shuffle modes, reading the current one from preferences.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				final RepeatMode mode = getRepeatMode();
				// Each tap moves the mode on one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// and ALL_TRACKS back to OFF.
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		// Item ids are adapter positions, because onCreateContextMenu adds the items that way, and
		// group ids pick the action. An id of -1 goes to the superclass.
		boolean retVal = true;
		final int id = item.getItemId();
		boolean listUnchanged = false;
		if (id != -1)
		{
			final int trackIdx = listOffset + id;
			final int group = item.getGroupId();
			switch (group)
			{
				case 1:		// Ringtone
					if (ringtoneEnabled)
						setTrackAsSound(trackIdx, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:		// Notification
					if (notificationSoundEnabled)
						setTrackAsSound(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:		// Alarm
					if (alarmSoundEnabled)
						setTrackAsSound(trackIdx, RingtoneManager.TYPE_ALARM);
					break;
				case 4:		// Share
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							// Shares the selected track's text, not the text of the playing track.
							final AudioItem currentItem = playlist.getItem(trackIdx);
							if (currentItem != null)
							{
								String currentTitle = buildNowPlayingText(currentItem);
								if (currentTitle.length() == 0)
									currentTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
	            case 6: // Track info.
	            {
                    if (playlist != null)
                    {
	    				final AudioItem currentItem = playlist.getItem(trackIdx);
	    				if (currentItem != null)
	    				{
       						// pendingItem must be set before showDialog(3), because
       						// onPrepareDialog reads it for that id to start the fetch.
       						pendingItem = currentItem;
       						showDialog(3);
	    				}
                    }
                    break;
	            }
	            case 11: // Download.
	            {
                    if (playlist != null)
                    {
	    				final AudioItem currentItem = playlist.getItem(trackIdx);
	    				// Only cacheable, non-stream items are downloaded. With the cache service
	    				// bound, the download starts directly; otherwise a DOWNLOAD intent starts
	    				// the service. Group 11 passes true as the last argument and as AUTOPLAY,
	    				// while group 12 passes false.
	    				if ((currentItem != null) && currentItem.isCacheable())
	    				{
        					if (!currentItem.getPlayerType().isStream())
        					{
        						if (audioCacheService != null)
        							audioCacheService.download(currentItem.getUri(), false, true);
        						else
        						{
									final Intent svcIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DOWNLOAD",
																		null,
																		getApplicationContext(),
																		AudioCacheService.class);
									svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", currentItem.getUri());
									svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", true);
									startService(svcIntent);
        						}
        					}
	    				}
                    }
                    break;
	            }
	            case 12: // Download.
	            {
                    if (playlist != null)
                    {
	    				final AudioItem currentItem = playlist.getItem(trackIdx);
	    				if ((currentItem != null) && currentItem.isCacheable())
	    				{
        					if (!currentItem.getPlayerType().isStream())
        					{
        						if (audioCacheService != null)
        							audioCacheService.download(currentItem.getUri(), false, false);
        						else
        						{
									final Intent svcIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DOWNLOAD",
																		null,
																		getApplicationContext(),
																		AudioCacheService.class);
									svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", currentItem.getUri());
									svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
									startService(svcIntent);
        						}
        					}
	    				}
                    }
                    break;
	            }
	            case 13:
	            {
                    // Cancelling needs a bound cache service. Without one, the request is ignored.
                    if ((playlist != null) && (audioCacheService != null))
                    {
	    				final AudioItem currentItem = playlist.getItem(trackIdx);
	    				if (currentItem != null)
	    					audioCacheService.cancelDownload(currentItem.getUri());
                    }
                    break;
	            }
	            case 14: // Context menu play.
	            {
	            	playTrack(trackIdx);
	            	break;
	            }
	            case 15: // Context menu play.
	            {
	            	playTrack(trackIdx);
	            	break;
	            }
	            case 16: // Context menu pause.
	    		{
					// Pause applies only when the service holds a playlist from the same source
					// and the chosen row is the current track.
					if ((audioService != null) && (playlist != null))
					{
						boolean needPause = playlist.isSameSource(audioService.getPlaylist());
						if (needPause)
						{
							needPause = playlist.isCurrentIndex(trackIdx);
						}
						if (needPause)
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
															audioService.getClass());
							startService(svcIntent);
						}
					}
	    			break;
	    		}
	    		case 17:	// Stop.
					// Stop uses the same two checks as pause.
					if ((audioService != null) && (playlist != null))
					{
						boolean needStop = playlist.isSameSource(audioService.getPlaylist());
						if (needStop)
						{
							needStop = playlist.isCurrentIndex(trackIdx);
						}
						if (needStop)
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							final Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
															audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
	    		case 18:
	    			if ((audioService != null) && (playlist != null))
					{
						// For the current track of this playlist, the service seeks to 0 and the
						// cached progress for that address is reset. For any other track, only the
						// cached progress is reset. Without a cache service, nothing changes and
						// the rows are not redrawn.
						boolean needRestart = playlist.isSameSource(audioService.getPlaylist());
						if (needRestart)
						{
							needRestart = playlist.isCurrentIndex(trackIdx);
						}
						if (needRestart)
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(trackIdx), 0);
						}
						else if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIdx), 0);
						else
							listUnchanged = true;
						if (!listUnchanged)
						{
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
	    			break;
	    		case 19:	// Delete.
	    			if (playlist != null)
	    			{
						final AudioItem currentItem = playlist.getItem(trackIdx);
						if (currentItem != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when the service isn't bound.
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(currentItem.getUri());
							else
							{
								final Intent svcIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DELETE",
																	null,
																	getApplicationContext(),
																	AudioCacheService.class);
								svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", currentItem.getUri());
								startService(svcIntent);
							}
						}
	    			}
	    			break;
				default:
					retVal = super.onContextItemSelected(item);
					break;
			}
		}
		else
			retVal = super.onContextItemSelected(item);
		
		return retVal;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			// Setting NO_ID as the inflated id lets the inflated controls keep their own view id.
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null)
				controls.setVisibility(View.GONE);
			else
			{
				final TextView text = (TextView) view.findViewById(R.id.track_title);
        		if (text != null)
        		{
        			try
        			{
        				final int color = Color.parseColor("#bebebe"); 
        				text.setTextColor(color);
        			}
        			catch (IllegalArgumentException e)
        			{
        				// Ignore this to leave the color unchanged.
        			}
        		}
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		final View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		final View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
        // themeId is looked up only while it still holds its initial -1.
        if (themeId == -1)
        	themeId = ThemeHelper.getThemeId(this);
        
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.getStyle(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		final ListView listView = getListView();
		registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        	ImageHelper.setImage(backgroundImage, getResources(), R.drawable.audio103399_background_image);
		// Semi-transparent frosting over the background image.
		final View view = findViewById(R.id.background_frosting);
		if (view != null)
			view.setBackgroundColor(0x7f333333);
        
        String statusTextValue = null;
        boolean needFetch = false;
        // needFetch is true when a track info request was pending, or the info dialog was showing,
        // at the time the state was saved.
        if (savedInstanceState != null)
        {
	        showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			needFetch = (pendingItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusTextValue = savedInstanceState.getString(STATUS_TEXT);
			if (statusTextValue != null)
				setTrackTitle(statusTextValue);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
		pendingScroll = false;
		// When the manager is not busy, the playlist is either requested from the manager (for
		// expandable tracks) or built here from the resource arrays and shown at once.
		if (!Audio103399_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103399_track_types, R.array.Audio103399_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(needFetch || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				final PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlist = playlistExpander.setPath("Audio103399/playlist_457783_495624_103399")
						.setTrackResources(this, R.array.Audio103399_track_files, R.array.Audio103399_track_titles,
								R.array.Audio103399_track_descriptions, R.array.Audio103399_track_types)
						.setExpansionMode(ExpansionMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		else
		{
			// While the manager is still loading or expanding, its broadcast will deliver the
			// playlist. A fresh start only recomputes the flags, and a running expansion gets the
			// spinner.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio103399_track_types, R.array.Audio103399_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio103399_PlaylistManager.isExpanding(this))
				showProgress();
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		UiHelper.init(this);
		// Save current rotation
		final WindowManager wm = (WindowManager) 
				getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem currentItem = null;
		// Menu item ids hold the adapter position, so onContextItemSelected adds listOffset again.
		final int trackIdx = adapterInfo.position + listOffset; 
		if ((playlist != null) && playlist.isValidIndex(trackIdx))
		{
			currentItem = playlist.getItem(trackIdx);
			if (currentItem != null)
			{
				menu.setHeaderTitle(currentItem.getTitle());
				// The track info entry is added only when the item exists.
				menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Allow setting ringtones only on devices with a phone radio.
			if (ringtoneEnabled && isNotTelephony())
				menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog retVal = null;
		// Managed dialogs are created once per id, and onPrepareDialog runs before each showing.
		// This is why the view inflated for id 2 is kept in a field and reused.
		switch (id)
		{
			case 0:		// About dialog.
		    	retVal = AboutDialogFactory.createAboutDialog(this);
				break;
		    case 2:		// Track info.
			{
		        final LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                retVal = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;
			}
		    case 3:		// Getting track info.
		    {
		    	// An indeterminate progress dialog stays up while track info loads. Cancelling it
		    	// goes to DialogTaskCancelListener.
		    	final ProgressDialog pd = new ProgressDialog(this);
		    	retVal = pd;
		    	pd.setMessage(getString(R.string.getting_track_info));
		    	pd.setIndeterminate(true);
		    	pd.setOnCancelListener(new DialogTaskCancelListener(this));
		    	break;
		    }
			default:
				retVal = super.onCreateDialog(id);
		}
		return retVal;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater(); 
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Assign the share intent to share provider
		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share provider gets an intent built at the time the menu is created.
				final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		inflater.inflate(R.menu.default_options_menu, menu);
		
	  	// The refresh item stays only for expandable playlists. If a spinner was requested before
	  	// the item existed, it starts now.
	  	if (needRefreshAction)
	  	{
	  		refreshMenuItem = menu.findItem(R.id.refresh);
	  		if (progressPending)
	  			showProgress();
	  	}
	  	else
	  	{
	  		// refreshMenuItem is cleared so that showProgress and hideProgress don't touch the
	  		// removed item.
	  		refreshMenuItem = null;
	  		menu.removeItem(R.id.refresh);
	  	}
	  	
      	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Any running track info task is cancelled, with interruption allowed.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id)
	{
		final int trackIdx = listOffset + position;
		// Negative indices are ignored.
		if (trackIdx >= 0)
			playTrack (trackIdx);
		super.onListItemClick(list, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean retVal = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
													audioService.getClass());
					startService(svcIntent);
				}
				retVal = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				retVal = true;
				break;
			case R.id.share:
			{
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				retVal = true;
				break;
			}
			// The shuffle items leave retVal false, so they also go on to ThemeHelper and to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists. Without one, they fall through
				// as unhandled.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls to the current track only when the service is active on a playlist from
				// the same source. The list position is the track index minus listOffset.
				if (playlist != null && audioService != null && audioService.isActive() && playlist.isSameSource(audioService.getPlaylist()))
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
		}
		// Items not handled here go to ThemeHelper first and then to the superclass.
		if (!retVal)
			retVal = ThemeHelper.handleOptionsItem(this, item);
		if (!retVal)
			retVal = super.onOptionsItemSelected(item);
		return retVal;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		// Records the same data as saveListState: the first visible row, its top offset, and the
		// playlist's state and index.
		final int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		final int top = ((v == null) ? 0 : v.getTop());
		final SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			final SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putInt(LAST_LIST_INDEX, index);
				ed.putInt(LAST_LIST_TOP, top);
				if (playlist != null)
				{
					ed.putString(LAST_PLAYER_TYPE, playlist.getState().name());
					ed.putInt(LAST_PLAYER_TRACK, playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
		// Clears the flag set in onRetainNonConfigurationInstance.
		retainingInstance = false;
	}
	
	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows info only when showingTrackInfo is set and the view exists. Each optional
        // row (heading, rule line and text) is shown when its text is non-empty and hidden
        // otherwise. A missing title shows track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                	if ((trackInfoTitle  != null) && (trackInfoTitle.length() > 0))
                		text.setText(trackInfoTitle);
                	else
                		text.setText(getString(R.string.track_has_no_title));
                }
				View item = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView extra = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (extra != null)
					{
						extra.setText(trackInfoArtist);
						extra.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (extra != null)
						extra.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				extra = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (extra != null)
					{
						extra.setText(trackInfoAlbum);
						extra.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (extra != null)
						extra.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				extra = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (extra != null)
					{
						extra.setText(trackInfoYear);
						extra.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (extra != null)
						extra.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				extra = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (extra != null)
					{
						extra.setText(trackInfoShoutcast);
						extra.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (extra != null)
						extra.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				extra = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (extra != null)
					{
						extra.setText(trackInfoDescription);
						extra.setVisibility(View.VISIBLE);
						final ScrollView sview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll restore is posted to the scroll view's queue, so it runs
						// after the current layout pass.
						if (sview != null)
							sview.post(new ScrollToPositionRunnable(this, sview));
					}
				}
				else
				{
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (extra != null)
						extra.setVisibility(View.GONE);
				}
          	}
        }
        else if (id == 3)
        {
        	// Dialog 3 starts the fetch for pendingItem. When there is no pending item, an error
        	// runnable is posted instead.
        	final AudioItem item = pendingItem;
        	if (item != null)
        	{
        		/* Streaming files have their own retrieval mode. */
        		if (item.getPlayerType().isStream())
        		{
        			// A stream address equal to lastHtml posts empty metadata right away, which
        			// gives the bare title. A new address starts AudioInfoTask, which is kept in
        			// trackInfoLoader so it can be cancelled.
        			if (isNewHtml(item.getUri()))
        			{
        				pendingItem = item;
						final AudioCallback callback = new AudioCallback(this, item);
						final AudioInfoTask infoTask = new AudioInfoTask(callback);
        	            trackInfoLoader = infoTask;
        	            infoTask.execute(new String[]{item.getUri()});
        			}
        			else
         				postTrackInfo(item, TrackMetadata.empty());
        		}
        		else
        		{
    				pendingItem = item;
					MetadataCallback callback = new MetadataCallback(this, item);
	        		// Asset items are opened from the app's assets, under the playlist folder when
	        		// that folder is non-empty. For example, folder "f" and address "a.mp3" open
	        		// "f/a.mp3".
	        		if (item.isAsset())
	        		{
	    				MetadataRetrieverTask loader = new MetadataRetrieverTask(callback);
	    				trackInfoLoader = loader;
	    				try
	    				{
	    					String filePath = item.getUri();
	    					String playlistFolder = playlist.getFolder();
	    					if ((playlistFolder != null) && (!"".equals(playlistFolder)))
	    						filePath = playlistFolder + '/' + filePath;
	    					AssetFileDescriptor afd = getAssets().openFd(filePath);
	    					loader.execute(new AssetFileDescriptor[] {afd});
	    				}
	    				catch (final IOException e)
	    				{
	    					// If the asset can't be opened, the request is cleared and
	    					// MetadataFallbackRunnable is posted instead.
	    					e.printStackTrace();
					        trackInfoLoader = null;
					        pendingItem = null;
					    	if (handler != null)
					    		handler.post(new MetadataFallbackRunnable(this, item));
	    				}
	        		}
	        		else
	        		{
						// Other local items are read from their address by StreamMetadataTask.
						StreamMetadataTask loader = new StreamMetadataTask(callback);
						trackInfoLoader = loader;
						loader.execute(new String[] {item.getUri()});
	        		}
        		}
        	}
        	else
        	{
		    	if (handler != null)
		    		handler.post(new ShowInfoErrorRunnable(this));
        	}
        }
    }
	
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
        	final SubMenu subMenu = shuffleMode.getSubMenu();
        	if (subMenu != null)
        	{
        		// Checks the submenu item that matches the stored shuffle mode.
        		MenuItem check = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
        		                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (check != null)
        			check.setChecked(true);
        	}
        }
        
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
        	final SubMenu subMenu = repeatMode.getSubMenu();
        	if (subMenu != null)
        	{
        		final RepeatMode mode = getRepeatMode();
        		int menuId = R.id.repeat_mode_off;
    			// Any repeat value not listed checks the "off" item.
    			switch (mode)
    			{
    				default:
    				case OFF:
    					menuId = R.id.repeat_mode_off;
    					break;
    				case ONE_TRACK:
    					menuId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					menuId = R.id.repeat_mode_all;
    					break;
    			}
        		MenuItem check = subMenu.findItem(menuId);
        		if (check != null)
        			check.setChecked(true);
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	 protected void onRestart()
	 {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
		// SAVED loads the saved file with a maximum age of one day, and any other status does
		// nothing.
		if (playlistIsExpandable)
		{
	        LifecycleHelper.onRestart();
	        PlaylistStatus status = Audio103399_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
	        else if (status == PlaylistStatus.SAVED)
	            loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
    }
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		// Kept until onResume applies it, then cleared so it is applied only once.
		listState = savedState.getParcelable(LIST_STATE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// Marks a configuration change in progress until the next onPause clears it.
    	retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
	
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(LAST_HTML, lastHtml);
    	outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    	// The dialog's scroll offset is saved only while the info dialog is showing.
    	if (showingTrackInfo && (trackInfoView != null))
    	{
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    		}
    	}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		
	    final ActionBar actionBar = getSupportActionBar();
	    ThemeHelper.applyActionBarTheme(actionBar, themeId);

	    // Re-read on every start, so a change made in the preferences takes effect the next time
	    // the screen is shown.
	    playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested prevents a second bind before the first one connects; onStop unbinds
		// and resets it, connected or not.
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent svcIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.audio.action.START", null, this,
											AudioService.class);
			svcIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way; its connection loads this screen's cache file.
		if (!cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.START", null, this,
											AudioCacheService.class);
			// cacheServiceBound takes the result of bindService, so onStop unbinds only a bind
			// that succeeded.
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. Since onStop
		// unregisters and clears them, each start registers each receiver once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio103399$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio103399$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio103399$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// This can run before the service has connected. Without a service, the seek bar stays
		// disabled.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistIsExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is saving or expanding it.
			if (!Audio103399_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
        // A running cache refresh task is cancelled on every stop.
        if (cacheRefreshTask != null)
        {
        	cacheRefreshTask.cancel(true);
        	cacheRefreshTask = null;
        }
            
		// Unbinds whenever a bind was requested, so a stop before the connection completes
		// releases it too.
		if (serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view and seek bar are cleared so the next start looks them up again. The null
		// title also makes updateSeekBar reload the title from the service.
		trackTitle = null;
		seekBar = null;
        // Stops any spinner and clears a pending one.
        hideProgress();
		LifecycleHelper.onStop(this);
	}
	
    @Override
    protected void onUserLeaveHint()
    {
	}

} // class Audio103399
