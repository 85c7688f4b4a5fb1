/*
 * Runs playback as a started and bound Android service: screens bind to read state and set the
 * playlist, and they send start intents carrying the action strings to play, pause, stop or skip.
 * play() always releases the previous MediaPlayer, builds a fresh one and prepares it
 * asynchronously. onPrepared starts it, onCompletion asks the playlist for the next index, and
 * onError or a failing data source goes through fail(). setState keeps the service's state, the
 * playlist's state and the STATE_CHANGED broadcast in step, so every transition goes through it. A
 * playlist must be set before PREV, NEXT or a PLAY while paused arrives.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The playback engine that the screens bind and start. It plays the tracks of the playlist it is
 * given with MediaPlayer: an asset from the playlist's folder, a remote file or a stream by its URL.
 * The playlist's state follows the service's, and every change goes out as an app broadcast with
 * CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * These stay private; callers get them through the get*Action methods, so their intents match
	 * what onStartCommand compares.
	 */
	private static final String ACTION_PLAY = "com.fenbefen.videolaguanak.sekolahminggu.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.fenbefen.videolaguanak.sekolahminggu.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.fenbefen.videolaguanak.sekolahminggu.audio.action.STOP";
	private static final String ACTION_PREV = "com.fenbefen.videolaguanak.sekolahminggu.audio.action.PREV";
	private static final String ACTION_NEXT = "com.fenbefen.videolaguanak.sekolahminggu.audio.action.NEXT";
	
	private Playlist playlist;
	private MediaPlayer player;
	/** The track handed to the player; while stopped, the playlist's current track. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder<AudioService>(this);
	}
	
	/**
	 * Serves the actions that get*Action return. PLAY plays the track at extra TRACK_INDEX, or
	 * resumes it when it is the paused one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system never restarts the service with a null intent,
		// so the intent is read without a null check.
		final String action = intent.getAction();
		if(ACTION_PLAY.equals(action)) {
			// A missing extra gives -1, which play() ignores as an invalid index.
			final int index = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TRACK_INDEX", -1);
			// Only the paused track resumes where it was; any other index restarts from its
			// beginning through play().
			if((state == PlaybackState.Paused) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
				player.start();
				setState(PlaybackState.Playing);
			}
			else
				play(index);
		}
		else if(ACTION_PAUSE.equals(action)) {
			if(state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if(ACTION_STOP.equals(action))
			stop();
		else if(ACTION_PREV.equals(action))
			play(playlist.previous());
		else if(ACTION_NEXT.equals(action))
			play(playlist.next(AdvanceMode.MANUAL));
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation ends, without waiting for a further command.
		mp.start();
		setState(PlaybackState.Playing);
	}
	
	/**
	 * A finished track is followed by the one the playlist's repeat and shuffle modes give; with
	 * none, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat and shuffle modes; an invalid index marks
		// the end, which stops the service.
		final int index = playlist.next(AdvanceMode.AUTOMATIC);
		if(playlist.isValidIndex(index))
			play(index);
		else
			stop();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}
	
	/**
	 * Plays the playlist's track at index from its start. An invalid index changes nothing.
	 */
	private void play(int index) {
		if((playlist == null) || !playlist.isValidIndex(index))
			return;
		// The old player is released first, so two players never play at once.
		releasePlayer();
		// The playlist's index moves first, so currentItem and the TRACK_CHANGED broadcast refer
		// to the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		// isPrepared stays false until onPrepared, so seekTo, getPosition and getDuration leave
		// the unprepared player alone meanwhile.
		setState(PlaybackState.Preparing);
		sendBroadcast(newMessage("com.fenbefen.videolaguanak.sekolahminggu.broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(currentItem.isAsset()) {
				// Assets sit under the playlist's folder: folder "songs" and URI "a.mp3" open
				// "songs/a.mp3".
				final AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				try {
					// Offset and length are passed because an asset descriptor may point into the
					// middle of a larger file.
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					// The descriptor is closed whether or not setDataSource succeeds.
					afd.close();
				}
			}
			else
				player.setDataSource(currentItem.getUri());
			player.prepareAsync();
		}
		catch(Exception e) {
			// Any setup failure, a missing asset included, ends in the same Stopped state and
			// ERROR broadcast as a playback error.
			fail();
		}
	}
	
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service; while screens stay bound, the service itself remains.
		stopSelf();
	}
	
	/**
	 * A track that cannot be played ends in Stopped and an ERROR broadcast that names it.
	 */
	private void fail() {
		// Unlike stop(), this keeps the service running and keeps currentItem, so the message can
		// name the track.
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent message = newMessage("com.fenbefen.videolaguanak.sekolahminggu.broadcast.ERROR");
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, currentItem.getTitle()));
		sendBroadcast(message);
	}
	
	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}
	
	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist mirrors every state change, so screens that read the playlist see the same
		// state.
		if(playlist != null)
			playlist.setState(newState);
		Intent message = newMessage("com.fenbefen.videolaguanak.sekolahminggu.broadcast.STATE_CHANGED");
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATE", newState.name());
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.PLAYER_TYPE",
				(currentItem != null) ? currentItem.getPlayerType().ordinal() : 0);
		sendBroadcast(message);
	}
	
	private Intent newMessage(String action) {
		Intent message = new Intent(action);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		return message;
	}
	
	/**
	 * Takes the playlist just set: it gets the service's state and, while nothing plays, its
	 * current track becomes the service's one; the screens get the now-playing text. It starts
	 * no playback.
	 */
	public void refreshPlaylist() {
		if(playlist != null) {
			// While playing or paused, currentItem keeps the track the player holds, even if the
			// new playlist's current track differs.
			if(state == PlaybackState.Stopped)
				currentItem = playlist.getCurrentItem();
			playlist.setState(state);
		}
		Intent message = newMessage("com.fenbefen.videolaguanak.sekolahminggu.broadcast.NOW_PLAYING_TEXT_CHANGED");
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(message);
	}
	
	/**
	 * Moves the playing track to ms; the screens get the new position.
	 */
	public void seekTo(int ms) {
		// Only while playing or paused; a seek while preparing or stopped is dropped and nothing
		// is broadcast.
		if(isPrepared()) {
			player.seekTo(ms);
			Intent message = newMessage("com.fenbefen.videolaguanak.sekolahminggu.broadcast.POSITION_CHANGED");
			message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.SEEK_POSITION", ms);
			sendBroadcast(message);
		}
	}
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Sets the playlist to play; a track of a playlist from another source stops first.
	 */
	public void setPlaylist(Playlist playlist) {
		// The state leaves Stopped only through play(), which needs a playlist, so this.playlist
		// is set whenever isActive is true; a playlist from the same source keeps playing.
		if(isActive() && !this.playlist.isSameSource(playlist))
			stop();
		this.playlist = playlist;
	}
	
	public PlaybackState getState() {
		return state;
	}
	
	public AudioItem getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * The title of the track being played, or the no-track text while stopped.
	 */
	public String getNowPlayingText() {
		// isActive covers Preparing too, so the title shows while the track is still loading.
		return isActive() ? currentItem.getTitle() : getString(R.string.no_track);
	}
	
	/** Position in the current track in ms: 0 when stopped, -1 while preparing. */
	public int getPosition() {
		if(isPrepared())
			return player.getCurrentPosition();
		// -1 during Preparing lets a screen tell a position not yet known from the 0 of a stopped
		// player.
		return (state == PlaybackState.Stopped) ? 0 : -1;
	}
	
	/** Length of the current track in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}
	
	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}
	
	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}
	
	/** True once the current track is ready: playing or paused. */
	public boolean isPrepared() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}
	
	/** True while a track is preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}
	
	public boolean isStreaming() {
		// False before any track is set.
		return (currentItem != null) && currentItem.getPlayerType().isStream();
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}
	
	public void setRepeatMode(RepeatMode mode) {
		// Without a playlist the mode is dropped, not kept for later.
		if(playlist != null)
			playlist.setRepeatMode(mode);
	}
	
	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}
	
	public String getPlayAction() {
		return ACTION_PLAY;
	}
	
	public String getPauseAction() {
		return ACTION_PAUSE;
	}
	
	public String getStopAction() {
		return ACTION_STOP;
	}
	
	public String getPrevAction() {
		return ACTION_PREV;
	}
	
	public String getNextAction() {
		return ACTION_NEXT;
	}
}
