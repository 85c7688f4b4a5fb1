/*
 * Shows one fixed playlist as a list screen and drives its playback through a bound AudioService.
 * It also offers caching through AudioCacheService, ringtone installs through SetRingtoneService,
 * sharing, and a track-info dialog. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by Audio60022_PlaylistManager, whose broadcasts reach
 * Audio60022$PlaylistManagerReceiver; playback broadcasts reach Audio60022$AudioServiceReceiver.
 * Those receivers and several helper objects read and write this activity's package-private
 * fields, such as playlist, audioService, seekBar and statusText. onStart binds both services and
 * registers the receivers, and onStop undoes each step. Shuffle and repeat modes live in a shared
 * preferences file and are reread on each use.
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

public class Audio60022 extends SherlockListActivity implements View.OnClickListener {
   /**
    * Last stream URI compared by hasChangedHtml; a track-info request for that same URI skips the
    * fetch. It survives recreation under the "LastBad7Html" key, and volatile makes a write on one
    * thread visible to reads on another.
    */
   volatile String lastHtml;
   /**
    * Result of Playlist.isExpandable for the track arrays. It makes onCreate load instead of
    * build, lets onRestart reload and onStop save, and is saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * The bound playback service. Each use in this class checks it for null first, or goes through
    * isPlayingPlaylist, which returns false without it; onDestroy clears it.
    */
   AudioService audioService;
   private Audio60022$AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds bindService's result for the cache service, so onStop unbinds only a binding that was
    * accepted.
    */
   boolean cacheBound;
   private View trackInfoView;
   private Audio60022$SetRingtoneReceiver setRingtoneReceiver;
   /**
    * -1 means the theme is not resolved yet; onCreate resolves it once and keeps any value already
    * set.
    */
   int themeId = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * The playlist this screen shows. The playlist receiver swaps it for the manager's result, and
    * isPlayingPlaylist compares its source with the service's to decide whether playback
    * broadcasts concern this screen.
    */
   Playlist playlist;
   private Toast statusToast = null;
   /**
    * Vertical scroll of the track-info dialog, read from its scroll view in onSaveInstanceState
    * and restored in onCreate.
    */
   int trackInfoScrollY;
   /**
    * playTrack binds again only while this is false; onStop resets it together with bindRequested.
    */
   boolean serviceBound = false;
   /**
    * Set whenever bindService is called with playbackConnection, which keeps onStart from binding
    * a second time.
    */
   private boolean bindRequested = false;
   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean retainingConfiguration;
   /**
    * Cached title view. playTrack and onStop clear it; updateSeekBar treats null as a cue to
    * refill the title from the service, and setTrackTitle looks it up again.
    */
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   TextView timeCurrent;
   private TextView timeTotal;
   SeekBar seekBar;
   /**
    * These five flags gate both the context-menu entries and the actions behind them;
    * showShareAction controls the action-bar share item.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   private ImageView backgroundImage;
   /**
    * Whether the options menu keeps its refresh item; set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Progress requested before the refresh item existed. showProgress sets it, onCreateOptionsMenu
    * replays it once the item is found, and hideProgress clears it.
    */
   private boolean progressPending;
   /**
    * When true, the next updateList may start track 0 and then clears it; onCreate resets it to
    * false on each creation.
    */
   boolean refreshPending;
   /**
    * List scroll state held from onRestoreInstanceState until onResume applies it once.
    */
   Parcelable listState;
   /**
    * The metadata fetch running for dialog 3. postTrackInfo and the asset-failure path drop it,
    * and onDestroy cancels it.
    */
   CancelableTask trackInfoTask;
   /**
    * Item whose info dialog 3 fetches. A context-menu choice sets it, and it is saved as
    * "GettingTrackInfo" so a recreated screen knows a fetch was running.
    */
   AudioItem pendingItem;
   /**
    * Gates whether onPrepareDialog fills dialog 2; saved so the dialog's content is rebuilt after
    * recreation.
    */
   boolean showingTrackInfo;
   /**
    * Texts for the rows of dialog 2; a null or empty value hides its heading, divider and text.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoDescription;
   String trackInfoYear;
   String trackInfoShoutcast;
   /**
    * Offset between adapter positions and playlist indexes: index = position + pageOffset. With
    * the default 0 they match; goto_current_track subtracts it again.
    */
   private int pageOffset;
   /**
    * Refresh menu item, non-null only after onCreateOptionsMenu kept it; showProgress and
    * hideProgress swap its action view.
    */
   private MenuItem refreshMenuItem;
   private Audio60022$PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
    * shown again. The receivers compare it with the no_track string.
    */
   String statusText;
   /**
    * Created with the activity and tied to that thread's looper, so posted result runnables run on
    * the UI thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * -1 until onCreate reads the default display's rotation.
    */
   private int displayRotation = -1;
   private static boolean autoPlay = true;
   private static ActionBarHelper themer = new ActionBarHelper();
   /**
    * Cancelled and dropped in onStop.
    */
   CacheSyncTask cacheSyncTask;
   AudioCacheStore pendingLoader;


   /**
    * Builds the screen in a fixed order. The controls are inflated and wired before theming, and
    * saved state is read before the playlist is loaded or built, because the load's age limit
    * depends on whether track info is being restored. Saved fields are read here under the same
    * keys onSaveInstanceState writes.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.audio_list);
      // The stub holds the playback controls; inflate replaces it in the hierarchy with the
      // inflated layout.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id from its own layout, and the
         // findViewById calls below rely on those ids.
         controlsStub.setInflatedId(View.NO_ID);
         View controls = controlsStub.inflate();
         if(controls == null) {
            controlsStub.setVisibility(View.GONE);
         } else {
            TextView titleView = (TextView)controls.findViewById(R.id.track_title);
            if(titleView != null) {
               try {
                  // parseColor throws IllegalArgumentException on a malformed string; the catch
                  // leaves the layout's own color.
                  titleView.setTextColor(Color.parseColor("#bebebe"));
               } catch (IllegalArgumentException e) {
               }
            }
         }
      }

      // Every control below points to this activity's onClick, which tells them apart by view id.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      View view = this.findViewById(R.id.indicator_shuffle_box);
      if(view != null) {
         view.setOnClickListener(this);
      }

      view = this.findViewById(R.id.indicator_repeat_box);
      if(view != null) {
         view.setOnClickListener(this);
      }

      if(this.themeId == -1) {
         this.themeId = ThemeHelper.getThemeId(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         ThemeHelper.setupActionBar(actionBar, false, themer.getStyle(this, "list"));
         ThemeHelper.applyTheme(this, actionBar, this.themeId);
      }

      ListView listView = this.getListView();
      // Long-pressing a row opens onCreateContextMenu.
      this.registerForContextMenu(listView);
      this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
      if(this.backgroundImage != null) {
         ImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.audio60022_background_image);
      }

      view = this.findViewById(R.id.background_frosting);
      if(view != null) {
         view.setBackgroundColor(2134061875);
      }

      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // True when a fetch was running or the info dialog was open; this lowers the playlist age
         // limit below.
         restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // setTrackTitle stores the text in statusText again and shows it if the title view
         // exists.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // Each creation starts with no pending auto-start of track 0.
      this.refreshPending = false;
      // While the manager is loading or expanding, its later broadcast supplies the playlist, so
      // no new request is made here.
      if(!Audio60022_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60022_track_types, R.array.Audio60022_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            // While track info is shown or being restored, the manager gets a max age of 0.
            if(this.showingTrackInfo || restoringTrackInfo) {
               maxAge = 0L;
            } else {
               // Otherwise the limit is one day, 86,400,000 ms.
               maxAge = DateUtils.DAY_IN_MILLIS;
            }

            // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
            // expandPlaylist.
            this.startPlaylistLoad(maxAge);
         } else {
            // A non-expandable playlist is built here from the track arrays with the stored
            // shuffle and repeat modes, and shown at once.
            this.playlist = (new PlaylistExpander(this)).setPath("Audio60022/playlist_457783_495624_60022").setTrackResources(this, R.array.Audio60022_track_files, R.array.Audio60022_track_titles, R.array.Audio60022_track_descriptions, R.array.Audio60022_track_types).setExpansionMode(ExpansionMode.AUTOMATIC).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
            this.updateList(listView);
         }
      } else {
         // On recreation the saved expandable and refresh flags are kept; only a fresh start
         // computes them.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60022_track_types, R.array.Audio60022_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // Only an expansion shows the spinner; a plain load runs without it.
         if(Audio60022_PlaylistManager.isExpanding(this)) {
            this.showProgress();
         }
      }

      // The hardware volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
      UiHelper.init(this);
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         // Rotation is recorded once per creation.
         this.displayRotation = display.getRotation();
      }

   }


   /**
    * Starts the manager's LOAD job for the playlist JSON file. The age limit is passed unchanged;
    * callers here pass 0 or one day.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.action.LOAD", null, this, Audio60022_PlaylistManager.class);
      loadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio60022_playlist.json");
      loadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(loadIntent);
   }

   /**
    * Shows this.playlist. The first call creates the adapter, and later calls only swap its
    * playlist. It then restores the scroll position saved by savePlaybackState and, when
    * refreshPending is set, may start track 0. A null list view makes it do nothing.
    */
   void updateList(ListView listView) {
      if(listView != null) {
         if(this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio60022));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // These per-activity preferences are written in savePlaybackState.
         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            // Example: listIndex 5 and listTop -12 put row 5 twelve pixels above the list's top
            // edge, as it stood when saved. With nothing saved, both are 0 and the list starts at
            // its first row.
            this.getListView().setSelectionFromTop(listIndex, listTop);
         }

         // The flag is cleared only when the playlist and service are both present, so a later
         // call can still act on it.
         if(this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean isServicePlaylist = this.playlist.isSameSource(this.audioService.getPlaylist());
            // && binds tighter than ||. Play when the service's auto-play flag is set, or when it
            // is active on a different playlist.
            if(this.audioService.isAutoPlay() || this.audioService.isActive() && !isServicePlaylist) {
               this.playTrack(0);
            }

            this.refreshPending = false;
         }
      }

   }

   /**
    * Fills the track-info strings from an item and its stream metadata. Artist, album and year are
    * emptied here in every case, and the description comes from the item.
    */
   void showMetadata(AudioItem audioItem, TrackMetadata metadata) {
      // The second test compares references, so only the very object returned by empty() takes the
      // else branch.
      if(metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            // Example: item title "Song" and stream title "Live" give "Song", two line separators,
            // then "Live". An empty stream title leaves just the item title.
            this.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            this.trackInfoTitle = audioItem.getTitle();
         }

         // Five lines: online or offline status, where any non-zero stream status counts as
         // online; current and unique listeners; peak; maximum; and bitrate. Each line goes
         // through its format string.
         this.trackInfoShoutcast = (metadata.getStreamStatus() != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.getBitrate());
      } else {
         this.trackInfoTitle = audioItem.getTitle();
         this.trackInfoShoutcast = "";
      }

      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = audioItem.getDescription();
   }

   /**
    * Called when a fetch finishes. The task and pending item are cleared first, so a save from now
    * on no longer records a running fetch; the result is then shown through a runnable on
    * mainHandler.
    */
   void postTrackInfo(AudioItem audioItem, TrackMetadata metadataItem) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new AltStreamInfoRunnable(this, audioItem, metadataItem));
      }
   }

   /**
    * Returns the listening_to text for an item. Example: title "Hymn", no artist, album "Choir"
    * and year "1999" give "Hymn (Choir, 1999)"; with showsUri, the URI follows after a space.
    * Without a title, the URI alone is used. A null item gives an empty argument, so the result
    * still carries the listening_to wording.
    */
   private String formatTrackTitle(AudioItem audioItem) {
      String text = "";
      if(audioItem != null) {
         String title = audioItem.getTitle();
         if(title != null && title.length() > 0) {
            text = title;
            String artist = audioItem.getArtist();
            String album = audioItem.getAlbum();
            String year = audioItem.getYear();
            boolean hasArtist = artist != null && artist.length() > 0;

            boolean hasAlbum = album != null && album.length() > 0;

            boolean hasYear = year != null && year.length() > 0;

            // Details are joined with ", " in the order artist, album, year, skipping empty ones;
            // with none, the parentheses are left out.
            if(hasArtist || hasAlbum || hasYear) {
               String details = "(";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               text = text + " " + details + ")";
            }

            if(audioItem.showsUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + audioItem.getUri();
            }
         } else {
            String uri = audioItem.getUri();
            if(uri != null && uri.length() > 0) {
               text = audioItem.getUri();
            } else {
               text = "";
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Asks SetRingtoneService to install a track. This needs mounted external storage, a playlist,
    * a valid index and a non-live stream. ringtoneType is a RingtoneManager type: TYPE_RINGTONE,
    * TYPE_NOTIFICATION or TYPE_ALARM. The outcome arrives through SetRingtoneReceiver.
    */
   private void setTrackAs(int index, int ringtoneType) {
      // External storage is checked first, so its message wins over any playlist problem.
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            }

            // An invalid index and a null item both end in the could-not-get message.
            if(item != null) {
               if(item.getPlayerType().isStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(this.isWifiOnlyDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  ringtoneIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  // The service does the work, and its result comes back as a broadcast to
                  // SetRingtoneReceiver.
                  this.startService(ringtoneIntent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Any mode other than SHUFFLE shows the off icon.
    */
   void updateShuffleIndicator(ShuffleMode playlistMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         switch(playlistMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            return;
         case SHUFFLE:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            return;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
         }
      }
   }

   /**
    * Applies a shuffle mode to both the activity's and the service's playlists, stores it, updates
    * the icon and optionally shows a toast.
    */
   private void setShuffleMode(ShuffleMode playlistMode, String toastMessage) {
      Playlist servicePlaylist = null;
      if(this.playlist != null) {
         this.playlist.setShuffleMode(playlistMode);
         // Switching to SHUFFLE also reorders the activity playlist now; SEQUENTIAL only changes
         // the mode flag.
         if(playlistMode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.setShuffleMode(playlistMode);
         if(playlistMode == ShuffleMode.SHUFFLE) {
            // The service playlist is reshuffled only when its order differs from the activity
            // playlist's, so one already in the same order is left alone. With no activity
            // playlist it is reshuffled.
            boolean reshuffle = true;
            if(this.playlist != null) {
               reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
            }

            if(reshuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(playlistMode);
      // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads; commit writes
      // synchronously.
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
         }
      }

      // The options menu passes null, so only the indicator tap shows a toast.
      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Maps each repeat mode to its icon; any other value shows the off icon.
    */
   void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(repeatMode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            return;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            return;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            return;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
         }
      }
   }

   /**
    * Unlike shuffle, the repeat mode is set on the service itself and on the activity playlist,
    * then stored under REPEAT_MODE in the shared preferences file.
    */
   private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.setRepeatMode(repeatMode);
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Exactly one of play and pause is visible. Pause shows only while the service is playing this
    * activity's playlist.
    */
   void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only when the cache service is connected, the URI is non-empty, and a file exists at the
    * service's path for it.
    */
   boolean isCached(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Example: with lastHtml null, any non-null URI counts as changed; a null URI is never counted
    * as changed.
    */
   boolean hasChangedHtml(String uri) {
      return uri != null && !uri.equals(this.lastHtml);
   }

   /**
    * Starts the given playlist index. It expects the list adapter to be set, since it asks the
    * adapter for that row. The service receives the playlist before the play intent, and the
    * intent goes through startService, so the service is started as well as bound.
    */
   void playTrack(int trackNumber) {
      if(this.playlist != null) {
         // The index is stored on the playlist even when the service is absent.
         this.playlist.setCurrentIndex(trackNumber);
      }

      if(this.getListAdapter().getItem(trackNumber) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.refreshPlaylist();
         // The service's auto-play flag is cleared before the play request is sent.
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", trackNumber);
         this.startService(playIntent);
         // Clearing the cached view makes the next updateSeekBar refill the title from the
         // service.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            // The seek bar is refreshed here only when already bound.
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   // Moves the service onto the given playlist, carrying over the track it is on
   void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         // With no service playlist, the new playlist is handed over as it is.
         if(servicePlaylist != null) {
            Playlist.prepareComparison();
            // The comparison is against this.playlist. An identical service playlist skips the
            // index search and only has its state copied.
            if(!servicePlaylist.isIdentical(this.playlist)) {
               // A playlist from another source stays on the service, and nothing is handed over.
               if(!servicePlaylist.isSameSource(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service index is kept while it still points at the item being played.
               // Otherwise that item is searched in the new playlist by identity, then by URI.
               // Example: service index 3 holds item A but B is playing, and B sits at 5 in the
               // new list, so 5 is used.
               if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }

               // -1 or an out-of-range result leaves the new playlist's own index.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the service state lets the new playlist report the live playback state.
            newPlaylist.setState(this.audioService.getState());
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.refreshPlaylist();
      }
   }

   /**
    * Once blinking stops, the time text is left visible.
    */
   void stopTimeBlink() {
      if(this.blinkTicker != null && this.timeCurrent != null) {
         this.blinkTicker.stop();
         this.timeCurrent.setVisibility(View.VISIBLE);
      }
   }

   void startTimeBlink() {
      if(this.blinkTicker != null) {
         this.blinkTicker.start();
      }
   }

   /**
    * Whether the service is to play the playlist it is handed when the screen connects.
    */
   static boolean isAutoPlay() {
      return autoPlay;
   }

   /**
    * Moves the bar and the time label back to zero, looking the bar up again if onStop dropped it.
    */
   void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * One Toast instance is reused and its text replaced, so rapid toggles update a single toast.
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.statusToast != null) {
            this.statusToast.setText(message);
            this.statusToast.show();
         }
      }

   }

   /**
    * Maps the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
    * value throws IllegalArgumentException, so callers pass only these three.
    */
   private String getTypeName(int ringtoneType) {
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         return this.getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
         return this.getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
         return this.getString(R.string.alarm_sound);
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * The view is looked up on first use; a layout without it makes the call a no-op.
    */
   private void setTotalTime(String time) {
      if(this.timeTotal == null) {
         this.timeTotal = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotal != null) {
         this.timeTotal.setText(time);
      }

   }

   /**
    * Same lazy lookup as setTotalTime; the receiver calls this for each position broadcast.
    */
   final void setCurrentTime(String time) {
      if(this.timeCurrent == null) {
         this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrent != null) {
         this.timeCurrent.setText(time);
      }

   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays. A playlist built from the
    * path and the stored modes, without the track arrays, is first published as the manager's
    * current playlist. The EXPAND intent then carries the resource ids, the JSON file name and a
    * save-afterwards flag. The spinner stays until PLAYLIST_EXPANDED or an expansion error
    * arrives. If that playlist cannot be built, the old one is redisplayed with a toast.
    */
   final void expandPlaylist() {
      Intent expandIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio60022_PlaylistManager.class);
      PlaylistExpander expander = new PlaylistExpander(this);
      Playlist expanded = expander.setPath("Audio60022/playlist_457783_495624_60022").setExpansionMode(ExpansionMode.AUTOMATIC).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
      if(expanded != null) {
         Audio60022_PlaylistManager.setCurrentPlaylist(expanded);
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60022_track_files);
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60022_track_titles);
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60022_track_descriptions);
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60022_track_types);
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio60022_playlist.json");
         expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(expandIntent);
         this.showProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         this.updateList(this.getListView());
      }

   }

   /**
    * statusText is written before any view check, so the text is kept even when the view is
    * missing, and onSaveInstanceState saves it.
    */
   final void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Reads REPEAT_MODE from the shared file, defaulting to OFF; valueOf throws if a stored string
    * names no constant. Because that default is non-null, the fallbacks to the playlist, the
    * service or OFF run only when no preferences object is returned.
    */
   final RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      RepeatMode result = null;
      if(preferences != null) {
         result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if(result == null) {
         if(this.playlist != null) {
            result = this.playlist.getRepeatMode();
         } else if(this.audioService != null) {
            result = this.audioService.getRepeatMode();
         } else {
            result = RepeatMode.OFF;
         }
      }

      return result;
   }


   /**
    * Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   final ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      ShuffleMode result = null;
      if(preferences != null) {
         result = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }

      if(result == null) {
         if(this.playlist != null) {
            result = this.playlist.getShuffleMode();
         } else if(this.audioService != null) {
            result = this.audioService.getShuffleMode();
         } else {
            result = ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }


   /**
    * Records the list's first visible row and that row's pixel offset, plus the playlist's state
    * and index, in this activity's own preferences. updateList reads the scroll values back.
    */
   private void savePlaybackState() {
      int firstVisible = this.getListView().getFirstVisiblePosition();
      View firstChild = this.getListView().getChildAt(0);
      int top;
      // An empty list has no child, so the offset falls back to 0.
      if(firstChild == null) {
         top = 0;
      } else {
         top = firstChild.getTop();
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putInt("listIndex", firstVisible);
            editor.putInt("listTop", top);
            if(this.playlist != null) {
               editor.putString("playerState", this.playlist.getState().name());
               editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }

   }

   /**
    * False without a service or a playlist; otherwise whether the two playlists share a source.
    * The receivers use this to ignore broadcasts about other playlists.
    */
   final boolean isPlayingPlaylist() {
      return this.audioService != null?(this.playlist != null?this.playlist.isSameSource(this.audioService.getPlaylist()):false):false;
   }

   /**
    * Returns true when there is no TelephonyManager, or when the phone type is not
    * PHONE_TYPE_NONE.
    */
   private boolean isWifiOnlyDevice() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Builds a plain-text share. A prepared service supplies its now-playing text, unless that text
    * is empty or the no_track string, plus the current URI when the item shows it. Otherwise the
    * activity playlist's current item goes through formatTrackTitle. With no text at all, the app
    * title is shared in the listening_to wording.
    */
   private Intent buildShareIntent() {
      String text = "";
      if(this.audioService != null && this.audioService.isPrepared()) {
         String nowPlaying = this.audioService.getNowPlayingText();
         if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, nowPlaying);
         }

         AudioItem currentItem = this.audioService.getCurrentItem();
         if(currentItem != null && currentItem.showsUri()) {
            if(text.length() > 0) {
               text = text + " ";
            }

            text = text + currentItem.getUri();
         }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
         text = this.formatTrackTitle(this.playlist.getCurrentItem());
      }

      String shareText;
      if(text.length() == 0) {
         shareText = this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.themeId));
      } else {
         shareText = text;
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      return shareIntent;
   }

   /**
    * Until the refresh item exists, the request is only remembered.
    */
   private void showProgress() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.progressPending = false;
      } else {
         this.progressPending = true;
      }

   }

   /**
    * Clears the pending flag too, so a menu built later does not restart the spinner.
    */
   final void hideProgress() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }

      this.progressPending = false;
   }

   /**
    * Refreshes the bar from the service. It looks the bar up again on every call and enables it
    * only while the service plays this playlist. A prepared service then sets the bar's max and
    * progress and both time labels.
    */
   final void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               // -1 from the service means no position and shows 0:00; the same holds for duration
               // below.
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  // While playing, positionUpdater is scheduled one second (1000 ms) later on the
                  // bar's message queue.
                  this.seekBar.postDelayed(this.positionUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new seek listener is attached on each call, replacing the last one.
            this.seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            // Without a service on this playlist, the bar is disabled but keeps its last progress.
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The playlist is published as the manager's current playlist before the SAVE job starts, so it
    * is in place when the job begins.
    */
   final void savePlaylist() {
      Intent saveIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.action.SAVE", null, this, Audio60022_PlaylistManager.class);
      saveIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio60022_playlist.json");
      Audio60022_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Field initializers run at construction, before onCreate, even though they are declared down
    * here; startTimeBlink and stopTimeBlink drive this ticker.
    */
   ProgressTicker blinkTicker = new ProgressTicker(new BlinkRunnable2(this));
   /**
    * Posted by updateSeekBar while the service is playing.
    */
   Runnable positionUpdater = new ProgressUpdater(this);

   /**
    * One connection serves both the bind in onStart and the bind in playTrack, so onStop's single
    * unbind covers either.
    */
   private ServiceConnection playbackConnection = new AltAudioServiceConnection(this);
   private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
   boolean blinkVisible = false;
   /**
    * Cache service; isCached returns false, and the cache menu actions fall back to intents or
    * skip, while it is null.
    */
   AudioCacheService cacheService;


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The helper runs before the default back handling.
    */
   public void onBackPressed() {
      LifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }


   /**
    * Dispatches each control tap by view id; a null view is ignored.
    */
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play hands the activity playlist to the service and asks for its current index,
               // or 0 when there is no playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.refreshPlaylist();
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            // When the service plays this playlist, the service moves the track. Otherwise only
            // the activity playlist's index moves and the list redraws, with no playback.
            if(this.isPlayingPlaylist()) {
               Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.next(AdvanceMode.MANUAL);
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle_box) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast.
            if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }

      }
   }

   /**
    * The item id holds the adapter position and the group id picks the action. Groups 1, 2 and 3
    * map to the ringtone, notification and alarm types. An item id of -1 goes straight to super.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      boolean result = false;
      if(menuItem.getItemId() != -1) {
         result = true;
         // Example: item id 4 with pageOffset 0 targets playlist index 4.
         int index = pageOffset + menuItem.getItemId();
         switch(menuItem.getGroupId()) {
         case 1:
            if(this.ringtoneEnabled) {
               this.setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(this.notificationSoundEnabled) {
               this.setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(this.alarmSoundEnabled) {
               this.setTrackAs(index, RingtoneManager.TYPE_ALARM);
            }
            break;
         case 4:
            // Share sends the chosen row's formatted title, not the playing track's.
            if(this.shareEnabled) {
               Intent intent = null;
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(index);
                  if(item != null) {
                     String shareTitle = this.formatTrackTitle(item);
                     if(shareTitle.length() == 0) {
                        shareTitle = this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.themeId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(index);
               if(item != null) {
                  // The item is stored before showDialog(3), whose onPrepareDialog starts the
                  // fetch for it.
                  this.pendingItem = item;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(index);
               // Groups 11 and 12 download cacheable, non-stream items through the bound cache
               // service or an intent; 11 sets the autoplay flag and 12 clears it.
               if(audioItem != null && audioItem.isCacheable() && !audioItem.getPlayerType().isStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(audioItem.getUri(), false, true);
                  } else {
                     Intent downloadIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", audioItem.getUri());
                     downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", true);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(index);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.getPlayerType().isStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(audioItem.getUri(), false, false);
                  } else {
                     Intent downloadIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", audioItem.getUri());
                     downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if(this.playlist != null && this.cacheService != null) {
               AudioItem audioItem = this.playlist.getItem(index);
               if(audioItem != null) {
                  this.cacheService.cancelDownload(audioItem.getUri());
               }
            }
            break;
         case 14:
            this.playTrack(index);
            break;
         case 15:
            this.playTrack(index);
            break;
         // Pause, stop and rewind act on playback only when the row is the current track of the
         // service's playlist.
         case 16:
            if(this.audioService != null && this.playlist != null) {
               boolean isCurrent = this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

               if(isCurrent) {
                  this.audioService.refreshPlaylist();
                  // Auto-play is cleared before the request, as in playTrack.
                  this.audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(pauseIntent);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean isCurrent = this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

               if(isCurrent) {
                  this.audioService.refreshPlaylist();
                  this.audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(stopIntent);
               }
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               boolean isCurrent = this.playlist.isSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

               // The current track is rewound to 0 and its saved cache progress reset. Any other
               // row only has its cache progress reset, which needs the cache service.
               if(isCurrent) {
                  this.audioService.refreshPlaylist();
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(index), 0);
                  }
                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(index), 0);
                  changed = true;
               }

               // The list redraws only when something changed.
               if(changed) {
                  BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(index);
               if(audioItem != null) {
                  // Deletion goes through the bound service when present, otherwise through a
                  // DELETE intent.
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(audioItem.getUri());
                  } else {
                     Intent deleteIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", audioItem.getUri());
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            // Unhandled groups go to super, which decides the result.
            result = super.onContextItemSelected(menuItem);
            break;
         }
      } else {
         result = super.onContextItemSelected(menuItem);
      }
      return result;      
   }

   /**
    * Builds the row menu. Item ids carry the adapter position, not the playlist index, so
    * onContextItemSelected adds pageOffset again. A row outside the playlist gets no entries.
    */
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int index = adapterInfo.position + this.pageOffset;
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry uses the same isWifiOnlyDevice condition as setTrackAs.
         if(this.ringtoneEnabled && this.isWifiOnlyDevice()) {
            menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dialog 0 is the about box, 2 the track-info view, and 3 an indeterminate progress whose
    * cancel goes to CancelTaskListener. The inflated info view is kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
      case 0:
         dialog = AboutDialogFactory.createAboutDialog(this);
         break;
      
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this)).setOnCancelListener(new CancelFlagListener(this)).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new CancelTaskListener(this));
         dialog = progressDialog;
         break;
      default:
         dialog = super.onCreateDialog(id);         
      }

      return dialog;
   }


   /**
    * The share intent is built when the menu is created, so it reflects the track at that moment.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
            if (shareProvider != null) {
               shareProvider.setShareHistoryFileName("share_history.xml");
               shareProvider.setShareIntent(this.buildShareIntent());
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);
      if (this.needRefreshAction) {
         // The item is stored before the pending progress is replayed, because showProgress needs
         // it.
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressPending) {
            this.showProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels a running fetch, allowing interruption, and drops the service and item references;
    * the background image's drawables are cleared as well.
    */
   protected void onDestroy() {
      LifecycleHelper.onDestroy(this);
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      if(this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }

   }


   /**
    * A tap plays the row's playlist index; negative indexes are skipped.
    */
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      int index = position + this.pageOffset;
      if(index >= 0) {
         this.playTrack(index);
      }

      super.onListItemClick(listView, view, position, id);
   }

   /**
    * When result is still false, the item goes to ThemeHelper.handleOptionsItem and then to super.
    * The shuffle items always fall through to those handlers.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
         case R.id.stop:
            if (this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            result = true;
            break;
         case R.id.refresh:
            // The scroll position is saved before expansion, so the rebuilt list can return to it.
            this.savePlaybackState();
            this.expandPlaylist();
            result = true;
            break;
         case R.id.share:
            this.startActivity(this.buildShareIntent());
            result = true;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat items count as handled only when there is a playlist; otherwise they fall
            // through to the helpers.
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.OFF, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;
         case R.id.goto_current_track:
            AudioService service = this.audioService;
            if (this.playlist != null && service != null && service.isActive() && this.playlist.isSameSource(service.getPlaylist())) {
               // Example: current index 7 with pageOffset 0 selects row 7.
               this.getListView().setSelection(this.playlist.getCurrentIndex() - this.pageOffset);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
         default:
            break;
      }

      if (!result) {
         result = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
      }

      return result;
   }


   /**
    * List position and playback state are saved on each pause.
    */
   protected void onPause() {
      LifecycleHelper.onPause(this);
      super.onPause();
      this.savePlaybackState();
      this.retainingConfiguration = false;
   }

   /**
    * Dialog 2 fills each row and hides it with GONE when empty. Dialog 3 starts the fetch for
    * pendingItem.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Without showingTrackInfo or an inflated view, dialog 2 keeps its earlier content.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  // An empty title shows the no-title text instead of hiding the row.
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted, so it runs after the new text is laid out.
                     scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.getPlayerType().isStream()) {
               String uri = item.getUri();
               // A stream fetch runs only for a URI that differs from lastHtml; the same URI posts
               // empty metadata at once.
               if(this.hasChangedHtml(uri)) {
                  TrackListener listener = new TrackListener(this, item);
                  AudioInfoTask fetchTask = new AudioInfoTask(listener);
                  this.trackInfoTask = fetchTask;
                  fetchTask.execute(new String[]{uri});
               } else {
                  this.postTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               TrackInfoCallback callback = new TrackInfoCallback(this, item);
               if(item.isAsset()) {
                  MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
                  this.trackInfoTask = retrieverTask;

                  try {
                     String fileName = item.getUri();
                     String path = this.playlist.getFolder();
                     // Example: folder "music" and file "a.mp3" open asset "music/a.mp3"; a null
                     // or empty folder opens the file name alone.
                     if(path == null || "".equals(path)) {
                        path = fileName;
                     } else {
                        path = path + "/" + fileName;
                     }

                     AssetFileDescriptor[] descriptors = new AssetFileDescriptor[]{this.getAssets().openFd(path)};
                     retrieverTask.execute(descriptors);
                     return;
                  } catch (IOException e) {
                     // When the asset cannot be opened, the task and item are cleared as in
                     // postTrackInfo, and a ShowTrackRunnable for the item is posted.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new ShowTrackRunnable(this, item));
                     }
                  }
               } else {
                  // Other non-stream items are fetched by URI.
                  StreamMetadataTask remoteTask = new StreamMetadataTask(callback);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.getUri()});
               }
            }
         } else if(this.mainHandler != null) {
            // With no pending item, an error runnable is posted instead.
            this.mainHandler.post(new ShowTrackErrorRunnable(this));
         }
      }

   }

   /**
    * Checks the radio items for the stored shuffle and repeat modes each time the menu is
    * prepared; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if(modeItem != null) {
         SubMenu shuffleMenu = modeItem.getSubMenu();
         if(shuffleMenu != null) {
            MenuItem checkedItem;
            if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
            } else {
               checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
            }

            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      modeItem = menu.findItem(R.id.repeat_mode);
      if(modeItem != null) {
         SubMenu subMenu = modeItem.getSubMenu();
         if(subMenu != null) {
            RepeatMode repeatMode = this.getRepeatMode();
            MenuItem menuItem;
            switch(repeatMode) {
            case ONE_TRACK:
               menuItem = subMenu.findItem(R.id.repeat_mode_single);
               break;
            case ALL_TRACKS:
               menuItem = subMenu.findItem(R.id.repeat_mode_all);
               break;
            default:
               menuItem = subMenu.findItem(R.id.repeat_mode_off);
            }

            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * For expandable playlists, the manager's saved status decides: EXPANDED rebuilds through
    * expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
    */
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         LifecycleHelper.onRestart();
         PlaylistStatus status = Audio60022_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Held until onResume applies it.
      this.listState = savedInstanceState.getParcelable("listState");
   }

   protected void onResume() {
      super.onResume();
      // Applied once, then cleared, so a later resume does not jump back.
      if(this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }

      LifecycleHelper.onResume(this);

   }


   /**
    * Marks a configuration change; onPause clears the mark.
    */
   public Object onRetainNonConfigurationInstance() {
      this.retainingConfiguration = true;
      return super.onRetainNonConfigurationInstance();
   }


   /**
    * Writes the keys onCreate reads, plus listState for onRestoreInstanceState.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      // The pending item is saved only while a fetch is running; its absence tells onCreate that
      // none was.
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is refreshed and saved only while the info dialog is shown.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);

   }

   /**
    * Binds the services and registers the three receivers; onStop reverses each of these steps.
    */
   protected void onStart() {
      super.onStart();
      LifecycleHelper.onStart(this);
      ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested prevents a second bind while the first is still pending.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound the same way; its connection loads this screen's cache file.
      if(!this.cacheBound) {
         Intent cacheIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.START", null, this, AudioCacheService.class);
         // The flag stores whether the bind was accepted.
         this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only when absent, so repeated starts do not register twice.
      if(this.audioServiceReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new Audio60022$AudioServiceReceiver(this);
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, serviceFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new Audio60022$SetRingtoneReceiver(this);
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60022.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new Audio60022$PlaylistManagerReceiver(this);
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      // The bar is refreshed last, once the receivers are listening.
      this.updateSeekBar();

   }

   /**
    * Releases what onStart acquired, after saving the playlist and cancelling the cache sync.
    */
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio60022_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinds whenever a bind was requested, connected or not.
      if(this.bindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped, so the next lookups find the current ones.
      this.trackTitleView = null;
      this.seekBar = null;
      // Hiding progress also clears progressPending.
      this.hideProgress();
      LifecycleHelper.onStop(this);

   }

   protected void onUserLeaveHint() {
   }

}
