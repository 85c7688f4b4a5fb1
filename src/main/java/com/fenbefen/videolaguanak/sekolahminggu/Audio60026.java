/*
 * A list screen for one track set. It shows a Playlist through a PlaylistAdapter, sends play,
 * pause, previous, next and stop intents to AudioService, and reflects the service's state
 * broadcasts on the play and pause buttons, the seek bar and a blinking time. The playlist comes
 * either straight from resource arrays or from Audio60026_PlaylistManager, which is asked first to
 * load a saved copy and, when none is usable, to expand and save one. Service bindings and both
 * receivers are made in onStart and released in onStop. A row's context menu fetches stream
 * figures behind dialog 3 and shows them in dialog 2, and that state survives rotation through the
 * saved bundle.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * Playlist screen for this track set. It builds its Playlist from resource arrays (through
 * Audio60026_PlaylistManager when they name a remote list), drives
 * AudioService with intents and binds AudioService and AudioCacheService while started. A row's
 * long press shows its track info.
 */
public class Audio60026 extends SherlockListActivity implements View.OnClickListener {
   /**
    * The last stream URI whose track info was fetched or failed; hasChangedHtml compares with it.
    */
   volatile String lastInfoHtml;
   /**
    * Checked for null before every use in this class; onDestroy clears it, after which every
    * service-dependent path does nothing.
    */
   AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private View trackInfoView;
   /**
    * -1 means not resolved yet; onCreate resolves it once.
    */
   int themeId = -1;
   /**
    * Null until onCreate builds it from resources or PlaylistManagerReceiver delivers one; every
    * caller here checks for null first.
    */
   Playlist playlist;
   int trackInfoScrollY;
   /**
    * Together with bindRequested, this keeps onStart from binding twice and tells onStop whether
    * an unbind is owed.
    */
   boolean serviceBound = false;
   private boolean bindRequested = false;
   private ImageButton playButton;
   private ImageButton pauseButton;
   TextView currentTimeView;
   private TextView timeTotal;
   SeekBar seekBar;
   private ImageView backgroundImage;
   /**
    * When set, the service connection redraws the list and restores listState once bound.
    */
   boolean refreshOnResume;
   /**
    * Filled from the saved bundle or by onSaveInstanceState; restoreListState applies it once in
    * onResume and then clears it.
    */
   private Parcelable listState;
   /**
    * The stream-info fetch behind dialog 3. Cancelling that dialog or destroying the activity
    * cancels it, and postTrackInfo clears it once results are handed on.
    */
   CancelableTask trackInfoTask;
   /**
    * The item dialog 3 is to fetch info for. It is saved under GettingTrackInfo, so a dialog 3
    * restored after rotation starts its fetch again.
    */
   AudioItem pendingItem;
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoDescription;
   String trackInfoShoutcast;
   private final Handler mainHandler = new Handler();
   /**
    * Static, so every instance of this screen shares it; this class never writes it, so it stays
    * true.
    */
   private static boolean autoPlay = true;
   private static ActionBarHelper actionBarHelper = new ActionBarHelper();

   /**
    * Field initializers run before the constructor body, so these exist before onCreate.
    */
   ProgressTicker blinkTicker = new ProgressTicker(new TimeBlinkRunnable(this));
   Runnable positionUpdater = new PlaybackProgressUpdater(this);

   /**
    * Both connections hold this activity; onStart binds them and onStop unbinds them.
    */
   private ServiceConnection playbackConnection = new PlayerServiceConnection(this);
   private ServiceConnection cacheConnection = new AudioCacheConnection(this);
   boolean blinkVisible = false;
   AudioCacheService cacheService;
   /**
    * Holds what bindService returned, so a bind that fails leaves it false and onStop does not
    * unbind the cache connection.
    */
   boolean cacheBound;


   /**
    * The controls stub is inflated before the buttons are looked up. A playlist that names a
    * remote list is loaded or expanded by Audio60026_PlaylistManager; any other is built straight
    * from the resource arrays, with shuffle and repeat from preferences.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The action bar's spinner shows while the playlist manager expands.
      this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      this.setContentView(R.layout.audio_list);
      // The persisted status is read, so an expand started by an earlier instance of this screen
      // still shows the spinner here.
      this.setSupportProgressBarIndeterminateVisibility(Audio60026_PlaylistManager.isExpanding(this));
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id from its own layout.
         controlsStub.setInflatedId(View.NO_ID);
         // If inflation gives no view the stub is hidden, and the button lookups below then find
         // nothing and skip their listeners.
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      this.playButton = (ImageButton)this.findViewById(R.id.play);
      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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

      // themeId is -1 on every new instance, so this lookup runs on each onCreate, rotation
      // included.
      if(this.themeId == -1) {
         this.themeId = ThemeHelper.getThemeId(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.getStyle(this, "list"));
         ThemeHelper.applyTheme(this, actionBar, this.themeId);
      }

      ListView listView = this.getListView();
      // Long-pressing a row reaches onCreateContextMenu.
      this.registerForContextMenu(listView);
      this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
      if(this.backgroundImage != null) {
         ImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.audio60026_background_image);
      }

      View frosting = this.findViewById(R.id.background_frosting);
      if(frosting != null) {
         frosting.setBackgroundColor(2134061875);
      }

      // While the manager still loads or expands, its PLAYLIST_LOADED or PLAYLIST_EXPANDED fills
      // in the playlist. A saved list older than a day is not loaded, so it is expanded again.
      if(!Audio60026_PlaylistManager.isLoadingOrExpanding(this)) {
         if(Playlist.isExpandable(this, R.array.Audio60026_track_types, R.array.Audio60026_track_files)) {
            // LOAD carries a one-day limit. The answer reaches PlaylistManagerReceiver, which is
            // registered in onStart; onStart runs after onCreate, before the service can answer.
            Intent loadIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.LOAD", null, this, Audio60026_PlaylistManager.class);
            loadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio60026_playlist.json");
            loadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            this.startService(loadIntent);
         } else {
            // Here the playlist is built on the spot with the stored shuffle and repeat modes and
            // this class's name as owner, then shown at once.
            this.playlist = (new PlaylistExpander(this)).setPath("Audio60026/playlist_457783_495624_60026").setTrackResources(this, R.array.Audio60026_track_files, R.array.Audio60026_track_titles, R.array.Audio60026_track_descriptions, R.array.Audio60026_track_types).setExpansionMode(ExpansionMode.AUTOMATIC).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
            this.updateList(listView);
         }
      }

      // The volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   /**
    * Hands the manager a playlist shell with no tracks; the resource ids in the intent let it fill
    * the shell in and save it. The result arrives as PLAYLIST_EXPANDED or ERROR.
    */
   final void expandPlaylist() {
      // The shell is stored before the EXPAND intent is sent, so it is already in place whenever
      // the manager handles that intent.
      Audio60026_PlaylistManager.setCurrentPlaylist((new PlaylistExpander(this)).setPath("Audio60026/playlist_457783_495624_60026").setExpansionMode(ExpansionMode.AUTOMATIC).setShuffleMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build());
      Intent expandIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio60026_PlaylistManager.class);
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60026_track_files);
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60026_track_titles);
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60026_track_descriptions);
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60026_track_types);
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", "Audio60026_playlist.json");
      expandIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      // PlaylistManagerReceiver hides the spinner again on PLAYLIST_LOADED, on PLAYLIST_EXPANDED,
      // or on an ERROR whose status is ERROR_EXPANDING; any other ERROR leaves it showing.
      this.setSupportProgressBarIndeterminateVisibility(true);
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist.
    */
   void updateList(ListView listView) {
      if(listView != null) {
         if(this.getListAdapter() == null) {
            // The first call makes the adapter with whatever playlist is current, which may still
            // be null at that point.
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio60026));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }
      }
   }

   /**
    * The current index is set first, so the playlist handed to the service already points at the
    * track; the intent carries the index as well.
    */
   void playTrack(int trackNumber) {
      // The index is stored even when the service is not held, so the list's current row still
      // moves.
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackNumber);
      }

      // Nothing is sent unless the adapter has an item at that position and a service instance is
      // held. The service gets this playlist, a refresh, and auto-play turned off before the play
      // intent names the track.
      if(this.getListAdapter().getItem(trackNumber) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.refreshPlaylist();
         this.audioService.setAutoPlay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", trackNumber);
         this.startService(playIntent);
         // startService keeps the service running on its own. A bind is added only when none is
         // held; when already bound, the seek bar is refreshed at once instead.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }
   }

   /**
    * True only when the service is bound and its playlist is this activity's. The transport
    * buttons, the seek bar and the service receiver are gated on it.
    */
   final boolean isServicePlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameSource(this.audioService.getPlaylist());
   }

   /**
    * Exactly one of play and pause is visible; pause only while the service plays this playlist.
    */
   void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isServicePlayingPlaylist();
      if(this.playButton != null) {
         this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Once blinking stops, the time text is left visible.
    */
   void stopTimeBlink() {
      if(this.blinkTicker != null && this.currentTimeView != null) {
         this.blinkTicker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void setTotalTime(String message) {
      if(this.timeTotal == null) {
         this.timeTotal = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotal != null) {
         this.timeTotal.setText(message);
      }
   }

   final void setCurrentTime(String message) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(message);
      }
   }

   /**
    * The seek bar is looked up again on every call because onStop drops it. It stays disabled
    * unless the service is playing this playlist. A position or duration of -1 shows as 0:00.
    */
   final void updateSeekBar() {
      // While the service is playing this playlist but is not yet prepared, progress is zeroed and
      // the total time keeps its old text.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  // The position updater reposts itself every 1000 ms while playing.
                  this.seekBar.postDelayed(this.positionUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new SeekBarListener replaces the old one on every refresh, so only the latest
            // listener receives drags.
            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   void updateShuffleIndicator(ShuffleMode playlistMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         // Any mode other than SHUFFLE shows the off icon.
         indicator.setImageDrawable(this.getResources().getDrawable(playlistMode == ShuffleMode.SHUFFLE ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
      }
   }

   void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         // OFF and any value not listed fall to the default branch. A switch on a null enum throws
         // NullPointerException.
         switch(repeatMode) {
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
    * The stored preference (shared with the other screens), defaulting to OFF.
    */
   final RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      // valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant.
      return RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
   }

   /**
    * The stored preference (shared with the other screens), defaulting to SEQUENTIAL.
    */
   final ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.AudioActivity", Context.MODE_PRIVATE);
      // The shuffle mode is stored under PLAYLIST_MODE; valueOf throws IllegalArgumentException if
      // the stored text names no ShuffleMode constant.
      return ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
   }

   /**
    * A null argument returns false. Any other value that differs from lastInfoHtml returns true.
    */
   boolean hasChangedHtml(String html) {
      return html != null && !html.equals(this.lastInfoHtml);
   }

   /**
    * Play always hands this playlist to the service first. Previous and next go through the
    * service while it plays this playlist; otherwise they only move the local cursor.
    */
   public void onClick(View view) {
      if(view == null) {
         return;
      }

      int id = view.getId();
      if(id == R.id.play) {
         if(this.audioService != null) {
            // Play hands this playlist over even when the service holds another, so pressing play
            // here moves the service to this screen's list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // The index extra is the playlist's current index, or 0 when there is no playlist;
            // player type 0 matches the type onStart binds with.
            playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
         }
      } else if(id == R.id.pause) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      } else if(id == R.id.prev || id == R.id.next) {
         // When another list is playing, prev and next only move this screen's cursor and redraw
         // the rows, leaving playback alone. previous() takes no AdvanceMode; next is tagged
         // MANUAL.
         if(this.isServicePlayingPlaylist()) {
            String action = id == R.id.prev ? this.audioService.getPrevAction() : this.audioService.getNextAction();
            this.startService(new Intent(action, null, this, this.audioService.getClass()));
         } else if(this.playlist != null) {
            if(id == R.id.prev) {
               this.playlist.previous();
            } else {
               this.playlist.next(AdvanceMode.MANUAL);
            }

            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * Group 6 (track info) is the only item: dialog 3 reads pendingItem to start the fetch.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      // Items outside group 6 go to super. A group 6 item is consumed even when its row has no
      // item, and then no dialog opens.
      if(menuItem.getGroupId() == 6 && this.playlist != null) {
         AudioItem item = this.playlist.getItem(menuItem.getItemId());
         if(item != null) {
            this.pendingItem = item;
            this.showDialog(3);
         }

         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * The menu item id is the list position.
    */
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      // The cast holds because the list view, the only view registered in onCreate, supplies
      // AdapterContextMenuInfo.
      int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
      }
   }

   /**
    * Dialog 2 keeps its view in trackInfoView so onPrepareDialog can fill it; closing it clears
    * showingTrackInfo. Dialog 3 is a spinner shown while track info is fetched; cancelling it
    * cancels the fetch.
    */
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (dialog, which) -> this.showingTrackInfo = false).setOnCancelListener(dialog -> this.showingTrackInfo = false).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(dialog -> {
            if(this.trackInfoTask != null) {
               // cancel(true) asks the running task to stop with interruption. removeDialog makes
               // the next showDialog(3) build the dialog again. With no task held, cancelling does
               // none of this.
               this.trackInfoTask.cancel(true);
               this.pendingItem = null;
               this.trackInfoTask = null;
               this.removeDialog(3);
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * The only item is Stop, which stops the service.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getSupportMenuInflater().inflate(R.menu.audio60026_options_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Stop is consumed even when no service is held, so nothing else handles it.
      if(item.getItemId() == R.id.stop) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Dialog 2 shows the title, the stream's figures and the description, hiding empty rows; this
    * screen's track info has no artist, album or year. Dialog 3 fetches a live stream's figures
    * when its URI differs from lastInfoHtml; any other item goes straight to dialog 2.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // This runs each time dialog 2 shows. When showingTrackInfo is false the view keeps
         // whatever it showed before.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            this.showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, null);
            this.showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, null);
            this.showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            this.showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            this.showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
            ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
               // The saved offset is applied again, so a dialog restored after rotation keeps its
               // scroll place.
               scrollView.scrollTo(0, this.trackInfoScrollY);
            }
         }
      } else if(id == 3) {
         AudioItem item = this.pendingItem;
         if(item != null) {
            // Only a stream item whose URI differs from lastInfoHtml starts a fetch. Example: once
            // a stream at URI u has been recorded, asking again for u, or for any non-stream item,
            // posts TrackMetadata.empty() straight away.
            if(item.getPlayerType().isStream() && this.hasChangedHtml(item.getUri())) {
               AudioInfoTask fetchTask = new AudioInfoTask(new StreamInfoListener(this, item));
               this.trackInfoTask = fetchTask;
               // The task runs asynchronously; its StreamInfoListener is bound to this item and
               // receives the result.
               fetchTask.execute(new String[]{item.getUri()});
            } else {
               postTrackInfo(this, item, TrackMetadata.empty());
            }
         }
      }
   }

   /**
    * Shows a heading, its line and its text when the text is not empty; hides all three
    * otherwise.
    */
   private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
      // Example: null or "" hides the row. Passing null for artist, album and year therefore
      // always hides those three rows.
      int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
      View heading = this.trackInfoView.findViewById(headingId);
      if(heading != null) {
         heading.setVisibility(visibility);
      }

      View line = this.trackInfoView.findViewById(lineId);
      if(line != null) {
         line.setVisibility(visibility);
      }

      TextView textView = (TextView)this.trackInfoView.findViewById(textId);
      if(textView != null) {
         textView.setText(text);
         textView.setVisibility(visibility);
      }
   }

   /**
    * Cancels a running track-info task with interruption.
    */
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      // From here on isServicePlayingPlaylist is false, so every service-dependent path does
      // nothing.
      this.audioService = null;
   }

   protected void onListItemClick(ListView listView, View view, int position, long id) {
      // A negative index is ignored.
      if(position >= 0) {
         this.playTrack(position);
      }

      super.onListItemClick(listView, view, position, id);
   }

   /**
    * The track-info fields are read before super restores the dialogs, whose onPrepareDialog
    * reads them; a restored dialog 3 fetches again.
    */
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      super.onRestoreInstanceState(savedInstanceState);
      // listState is read after super and applied in onResume, which runs after this method.
      this.listState = savedInstanceState.getParcelable("listState");
   }

   protected void onResume() {
      super.onResume();
      restoreListState(this);
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The list position is taken from the live view at save time, replacing any state not yet
      // applied.
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      // pendingItem is saved so that a dialog 3 restored with it starts its fetch again.
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
      outState.putString("LastBad7Html", this.lastInfoHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         // The live scroll offset is read only while dialog 2 is showing; otherwise the last
         // stored offset is saved.
         this.trackInfoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
      }

      outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
   }

   /**
    * Binds the audio service only when neither bound nor already requested, and the cache
    * service when it is not bound; onStop unbinds both. The receiver is registered here and
    * unregistered in onStop.
    */
   protected void onStart() {
      super.onStart();
      ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // BIND_AUTO_CREATE creates the service if needed, but binding alone does not deliver this
         // START intent to onStartCommand.
         Intent startIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         Intent cacheIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.START", null, this, AudioCacheService.class);
         this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver(this);
         this.registerReceiver(this.audioServiceReceiver, serviceFilter);
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
         this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }

      // Refreshing right away disables the seek bar when no service is held yet.
      this.updateSeekBar();
   }

   protected void onStop() {
      super.onStop();
      // Unbinds whenever a bind was requested, connected or not.
      if(this.bindRequested) {
         this.unbindService(this.playbackConnection);
         // The flags are cleared here because unbinding does not trigger onServiceDisconnected.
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

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // The seek bar is dropped so the next start finds it again.
      this.seekBar = null;
   }

   /**
    * Fills the track-info fields for an item. For a live stream with figures, title "A" and song
    * title "B" give "A", a blank line, then "B", and the figures follow one per line.
    */
   static void setTrackInfo(Audio60026 audio, AudioItem audioItem, TrackMetadata metadata) {
      // The metadata is compared by reference with the shared empty instance.
      if(metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // getSongTitle must be non-null here, since length is called on it.
         if(metadata.getSongTitle().length() > 0) {
            audio.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            audio.trackInfoTitle = audioItem.getTitle();
         }

         // A stream status of 0 reads as offline and any other value as online; each figure goes
         // into its own string resource on its own line.
         audio.trackInfoShoutcast = (metadata.getStreamStatus() != 0?audio.getString(R.string.metadata_status_online):audio.getString(R.string.metadata_status_offline)) + lineSeparator + audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSeparator + audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSeparator + audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSeparator + audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
      } else {
         audio.trackInfoTitle = audioItem.getTitle();
         audio.trackInfoShoutcast = "";
      }

      // The description is set in both branches, so dialog 2 shows it with or without stream
      // figures.
      audio.trackInfoDescription = audioItem.getDescription();
   }

   /**
    * Clears the in-flight request and posts ShowStreamInfoRunnable, which swaps dialog 3 for
    * dialog 2.
    */
   static void postTrackInfo(Audio60026 audio, AudioItem audioItem, TrackMetadata metadata) {
      audio.trackInfoTask = null;
      audio.pendingItem = null;
      // Posting runs the dialog swap on the thread that created mainHandler, the one that built
      // this activity, whatever thread calls this.
      audio.mainHandler.post(new ShowStreamInfoRunnable(audio, audioItem, metadata));
   }

   /**
    * Whether the service is to play the playlist it is handed when the screen connects.
    */
   static boolean isAutoPlay() {
      return autoPlay;
   }

   /**
    * Starts blinking the current time; called when playback is paused.
    */
   static void startTimeBlink(Audio60026 audio) {
      if(audio.blinkTicker != null) {
         audio.blinkTicker.start();
      }
   }

   /**
    * Shows the stored shuffle and repeat modes on their indicators.
    */
   static void updateIndicators(Audio60026 audio) {
      audio.updateShuffleIndicator(audio.getShuffleMode());
      audio.updateRepeatIndicator(audio.getRepeatMode());
   }

   /**
    * Applies the saved list state once and then clears it, so later calls do not jump back.
    */
   static void restoreListState(Audio60026 audio) {
      if(audio.listState != null) {
         audio.getListView().onRestoreInstanceState(audio.listState);
         audio.listState = null;
      }
   }

   /**
    * Shows the service's playback state on the controls. Every broadcast is ignored unless the
    * service is playing this activity's playlist.
    */
   public static class AudioServiceReceiver extends BroadcastReceiver {

      final Audio60026 activity;


      public AudioServiceReceiver(Audio60026 activity) {
         this.activity = activity;
      }

      public void onReceive(Context context, Intent intent) {
         // The playlist check comes first, so a broadcast about another screen's playlist changes
         // nothing, rows included.
         if(this.activity.isServicePlayingPlaylist() && "com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED".equals(intent.getAction())) {
            // valueOf throws when the state extra is missing or names no constant.
            switch(PlaybackState.valueOf(intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATE"))) {
            // Preparing shows pause at once, stops blinking and zeroes the seek bar and time
            // before the track reports a position.
            case Preparing:
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               this.activity.resetSeekBar();
               break;
            case Stopped:
               this.activity.resetSeekBar();
               this.activity.updatePlayPauseButtons(false);
               this.activity.stopTimeBlink();
               break;
            case Playing:
               this.activity.updateSeekBar();
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               break;
            // Paused leaves the seek bar and time where they are and starts the time blinking.
            case Paused:
               this.activity.updatePlayPauseButtons(false);
               startTimeBlink(this.activity);
               break;
            default:
               break;
            }

            // Rows are redrawn after every state change so they reflect the new state.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Applies the playlist manager's answers. LOADED and EXPANDED replace the activity's playlist,
    * keeping the stored shuffle and repeat modes; NOT_LOADED expands from resources.
    */
   public static class PlaylistManagerReceiver extends BroadcastReceiver {

      final Audio60026 activity;

      public PlaylistManagerReceiver(Audio60026 activity) {
         this.activity = activity;
      }

      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or stale saved playlist is expanded from resources.
            this.activity.expandPlaylist();
         } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) || "com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist newPlaylist = Audio60026_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               // A service with no playlist, or with the old list's source, is given the new one.
               AudioService service = this.activity.audioService;
               // This is decided before the field is replaced, so it compares against the old
               // playlist. Example: if the service plays another screen's list, updateService is
               // false and that playback is left alone.
               boolean updateService = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameSource(this.activity.playlist));
               this.activity.playlist = newPlaylist;
               // The stored preferences replace whatever repeat and shuffle modes the delivered
               // playlist carried.
               newPlaylist.setRepeatMode(this.activity.getRepeatMode());
               newPlaylist.setShuffleMode(this.activity.getShuffleMode());
               this.activity.updateList(this.activity.getListView());
               if(updateService) {
                  service.setPlaylist(newPlaylist);
                  service.refreshPlaylist();
               }

               this.activity.updateSeekBar();
            }

            // The spinner is hidden even when no playlist came back.
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
         } else if("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.ERROR".equals(action)
               && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS"))) {
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
         }
      }
   }
}
