/*
 * Holds a copy of the tracks and a current index, and moves that index through a play order that
 * is either the list order or a random permutation kept in order. next() and previous() turn the
 * current index into a play position with positionOf, step it, and turn it back into an index with
 * trackAt, so both must follow the shuffle mode in force at the time of the call. The playback
 * state and modes are plain fields that callers set; PlaylistExpander builds playlists and
 * PlaylistStore saves and restores them.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with its current track, playback state and modes. The id names its
 * source (two playlists built from the same source have the same id), and the folder is where its
 * asset tracks lie. The list keeps its order; shuffling changes only the order in which next() and
 * previous() move through it.
 */
public class Playlist {

	/**
	 * One generator, shared by all playlists, draws every shuffle order.
	 */
	private static final Random RANDOM = new Random();

	private final String id;
	private final String folder;
	private final String title;
	private final String description;
	private final String coverImage;
	private final long dateCreated;
	private final String ownerClassName;
	private final List<AudioItem> tracks;
	/** Track indexes in shuffled play order. */
	private final int[] order;
	/**
	 * -1 when there is no current track. setCurrentIndex stores any value without a check; an
	 * out-of-range value makes getCurrentItem return null and makes next() start from play
	 * position 0.
	 */
	private int currentIndex;
	private PlaybackState state = PlaybackState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	Playlist(String id, String folder, String title, String description, String coverImage, long dateCreated,
			String ownerClassName, List<AudioItem> tracks) {
		this.id = id;
		this.folder = folder;
		this.title = title;
		this.description = description;
		this.coverImage = coverImage;
		this.dateCreated = dateCreated;
		this.ownerClassName = ownerClassName;
		// The list is copied, so later changes to the caller's list do not reach this playlist.
		this.tracks = new ArrayList<AudioItem>(tracks);
		// order starts as the identity 0..n-1 and is then permuted once, so a SHUFFLE order exists
		// even when the playlist starts in SEQUENTIAL mode.
		order = new int[this.tracks.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		shuffle();
		// Play starts at list index 0, which is not necessarily the first position of the shuffled
		// order.
		currentIndex = this.tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the track arrays hold a remote M3U playlist, which has to be expanded.
	 */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArray);
		String[] files = res.getStringArray(filesArray);
		// Stops at the shorter array, so a file without a type, or a type without a file, is not
		// looked at.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// A temporary item with only the file and type is built to ask isPlaylist; it is not
			// kept.
			if (new AudioItem(files[i], null, null, types[i], null, null, null).isPlaylist())
				return true;
		}
		return false;
	}

	/**
	 * Called before playlists are compared. Playlists need no preparing, so it does nothing.
	 */
	public static void prepareComparison() {
	}

	/** True when the other playlist comes from the same source (the same id). */
	public boolean isSameSource(Playlist other) {
		// TextUtils.equals counts two null ids as equal.
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/** True when the other is this very object. */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/** True when the other is another object from the same source. */
	public boolean hasSameItems(Playlist other) {
		// Example: a playlist rebuilt from the same id is a different object, so this gives true;
		// a playlist compared with itself gives false.
		return !isIdentical(other) && isSameSource(other);
	}

	/** True when both play the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (isIdentical(other))
			return true;
		// A null other, or one of another size, cannot share the order.
		if ((other == null) || (other.size() != size()))
			return false;
		for (int i = 0; i < size(); i++) {
			// URIs are compared position by position, each playlist in its own play order, so the
			// same tracks in SEQUENTIAL and in SHUFFLE mode usually compare unequal.
			if (!TextUtils.equals(getUri(trackAt(i)), other.getUri(other.trackAt(i))))
				return false;
		}
		return true;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	/** The track at the index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/** The URI of the track at the index, or null for an index out of range. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	/** The index of the first track with this URI, or -1. */
	public int indexOfUri(String uri) {
		// Linear scan; when URIs repeat, the lowest index wins.
		for (int i = 0; i < tracks.size(); i++) {
			if (TextUtils.equals(uri, tracks.get(i).getUri()))
				return i;
		}
		return -1;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The index of the current track, or -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order and returns its index. A track that ends (AUTOMATIC)
	 * is repeated in ONE_TRACK mode, and after the last one the list starts again in ALL_TRACKS
	 * mode; in OFF mode -1 is returned and the current track stays. A MANUAL move always goes on,
	 * from the last track to the first.
	 */
	public int next(AdvanceMode mode) {
		if (tracks.isEmpty())
			return -1;
		// ONE_TRACK repeats only when a track ends by itself and a current track exists; a MANUAL
		// move in that mode still steps on.
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return currentIndex;
		// With no current track positionOf gives -1, so the move lands on play position 0.
		int position = positionOf(currentIndex) + 1;
		// Example: 3 tracks, SEQUENTIAL, at index 2: position 3 >= 3, so AUTOMATIC with OFF
		// returns -1 and keeps index 2, while ALL_TRACKS or a MANUAL move wraps to index 0.
		if (position >= tracks.size()) {
			if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF))
				return -1;
			position = 0;
		}
		// The position is turned back into a list index, since currentIndex always holds a list
		// index and never a play position.
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, from the first track to the last, and returns its
	 * index (-1 for an empty playlist).
	 */
	public int previous() {
		if (tracks.isEmpty())
			return -1;
		// Example: with no current track, -1 - 1 = -2 wraps to the last play position, as does a
		// step back from position 0.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = tracks.size() - 1;
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/** Makes a new random play order, which SHUFFLE mode follows. */
	public void shuffle() {
		// Fisher-Yates shuffle: each position, from the end, swaps with a random position at or
		// before it. With 0 or 1 tracks the loop does not run. currentIndex is untouched, so the
		// current track stays but its play position changes.
		for (int i = order.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/** The track index at a position of the play order. */
	private int trackAt(int position) {
		// In SHUFFLE mode position p plays order[p]; in any other mode position and index are the
		// same. The position must lie in 0..size-1.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/** The position of a track index in the play order, or -1. */
	private int positionOf(int index) {
		if (!isValidIndex(index))
			return -1;
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		// order holds each index exactly once, so the first match is the only one.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	public PlaybackState getState() {
		return state;
	}

	public void setState(PlaybackState state) {
		this.state = state;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		// The current index is kept; the next step goes on from that track's position in the new
		// order.
		this.shuffleMode = shuffleMode;
	}

	/** The playlist's id, which names its source. */
	public String getId() {
		return id;
	}

	/** The asset folder that asset tracks are relative to. */
	public String getFolder() {
		return folder;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCoverImage() {
		return coverImage;
	}

	/** When the playlist was created (ms), or 0 when not known. */
	public long getDateCreated() {
		return dateCreated;
	}

	/** The class name of the screen that built the playlist. */
	public String getOwnerClassName() {
		return ownerClassName;
	}

	/** The tracks in list order. */
	public List<AudioItem> getTracks() {
		// Returns the internal list itself, not a copy; PlaylistStore reads it to save the tracks.
		return tracks;
	}
}
