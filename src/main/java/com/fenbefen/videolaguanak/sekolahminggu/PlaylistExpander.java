/*
 * Collects the playlist's fields and tracks through chained setters, then build() turns them into
 * a Playlist in one pass. Tracks are visited in the order they were added: in AUTOMATIC mode a
 * track whose isPlaylist() is true is fetched by fetchList and its entries take its place, and
 * every other track is kept as it is. state, cancelled and connection are volatile because
 * cancel() runs on another thread: it sets the flag, which build and fetchList poll between tracks
 * and lines, and disconnects any list being fetched.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from its path, tracks and modes. In AUTOMATIC expansion mode each track that
 * names a remote M3U playlist is replaced by the tracks that the list holds, fetched over HTTP; a
 * list that cannot be fetched is left out. build() may run on a worker thread while cancel() is
 * called from another.
 */
public class PlaylistExpander {

	private String id;
	private String folder;
	private String title;
	private String description;
	private String coverImage;
	private long dateCreated;
	private String ownerClassName;
	/**
	 * AUTOMATIC by default, so M3U tracks are expanded unless another mode is set.
	 */
	private ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * build reads these tracks but never clears them, so a second build fetches the remote lists
	 * again.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled;
	/** The list being fetched, so that cancel() can break off its transfer. */
	private volatile HttpURLConnection connection;

	/**
	 * A playlist titled with the application's name; setPath gives its id and folder.
	 */
	public PlaylistExpander(Context context) {
		// The id stays null here, so build() returns null until setPath gives one.
		this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}

	/**
	 * A playlist with this id (also its asset folder) and title.
	 */
	public PlaylistExpander(String id, String title) {
		this.id = id;
		// One value serves as both the id and the asset folder.
		this.folder = id;
		this.title = title;
	}

	/** Sets the playlist id and its asset folder. */
	public PlaylistExpander setPath(String path) {
		id = path;
		folder = path;
		return this;
	}

	/** Adds the tracks of the four string arrays of the resources. */
	public PlaylistExpander setTrackResources(Context context, int files, int titles, int descriptions, int types) {
		Resources res = context.getResources();
		return addTrackResources(res.getStringArray(files), res.getStringArray(titles),
				res.getStringArray(descriptions), res.getStringArray(types));
	}

	/** Adds one track per file, with the title, description and type at the same index. */
	public PlaylistExpander addTrackResources(String[] files, String[] titles, String[] descriptions, String[] types) {
		// files.length drives the loop, so titles, descriptions and types must each hold at least
		// that many entries, or an ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i], null, null, null));
		}
		return this;
	}

	public PlaylistExpander addTracks(List<AudioItem> items) {
		tracks.addAll(items);
		return this;
	}

	public PlaylistExpander setExpansionMode(ExpansionMode mode) {
		expansionMode = mode;
		return this;
	}

	public PlaylistExpander setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	/** Names the class of the screen that the playlist belongs to. */
	public PlaylistExpander setOwnerClassName(String className) {
		ownerClassName = className;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setCoverImage(String coverImage) {
		this.coverImage = coverImage;
		return this;
	}

	public PlaylistExpander setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
		return this;
	}

	/**
	 * Builds the playlist, expanding its M3U tracks in AUTOMATIC mode. Returns null when it was
	 * cancelled, or when no path was given.
	 */
	public Playlist build() {
		if (isCancelled())
			return null;
		state = TaskState.RUNNING;
		// A missing id ends the build as FAILED, while a cancel ends it as CANCELLED; both return
		// null.
		if (id == null) {
			state = TaskState.FAILED;
			return null;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (AudioItem track : tracks) {
			// Checked for each track, so a cancel stops the build before the next fetch begins.
			if (isCancelled())
				break;
			// In any other expansion mode a list track is kept as one track.
			if ((expansionMode == ExpansionMode.AUTOMATIC) && track.isPlaylist())
				items.addAll(fetchList(track));
			else
				items.add(track);
		}
		// Checked again after the loop because a cancel during the last fetch lets that fetch
		// return what it had read; that partial result is dropped here.
		if (isCancelled()) {
			state = TaskState.CANCELLED;
			return null;
		}
		// Playlist copies items and draws its own shuffle order; the modes are set afterwards, and
		// the playlist starts at list index 0 whatever the shuffle mode.
		Playlist playlist = new Playlist(id, folder, title, description, coverImage, dateCreated, ownerClassName, items);
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Reads the M3U list at the track's URL. Each entry takes its title from its #EXTINF line (else
	 * the list track's title) and the list track's description; an entry with an #EXTINF length
	 * of zero or more is a file, any other a live stream. Relative entries are resolved against
	 * the list's URL. Returns no tracks when the list cannot be fetched.
	 */
	private List<AudioItem> fetchList(AudioItem list) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		HttpURLConnection conn = null;
		try {
			// MalformedURLException is an IOException, so a malformed URI gives no tracks, as a
			// failed fetch does.
			URL url = new URL(list.getUri());
			conn = (HttpURLConnection) url.openConnection();
			// Published before the blocking read so that cancel() can reach it.
			connection = conn;
			// The list is decoded as UTF-8 whatever charset the server names.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				String entryTitle = null;
				String entryType = AudioItem.TYPE_STREAM;
				String line;
				// The cancel flag is polled once per line.
				while (((line = reader.readLine()) != null) && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// 8 is the length of the "#EXTINF:" prefix. Example: "#EXTINF:215,Song"
						// gives length "215" and title "Song", a file; "#EXTINF:-1,Radio" gives
						// "-1", whose first character is not a digit, so that entry is a stream.
						String length = (comma < 0) ? line.substring(8) : line.substring(8, comma);
						length = length.trim();
						entryType = ((length.length() > 0) && Character.isDigit(length.charAt(0)))
								? AudioItem.TYPE_FILE : AudioItem.TYPE_STREAM;
						entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					}
					else if ((line.length() > 0) && !line.startsWith("#")) {
						// An empty or missing #EXTINF title falls back to the list track's title.
						String title = ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : list.getTitle();
						// new URL(url, line) resolves a relative entry against the list's URL and
						// leaves an absolute one as it is; for example "b.mp3" in a list at
						// .../dir/list.m3u becomes .../dir/b.mp3.
						items.add(new AudioItem(new URL(url, line).toString(), title, list.getDescription(), entryType,
								null, null, null));
						// Reset so that #EXTINF data applies only to the one entry after it; an
						// entry with no #EXTINF line before it is a stream titled after the list
						// track.
						entryTitle = null;
						entryType = AudioItem.TYPE_STREAM;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failure partway through drops the entries already read, so a list comes out whole
			// or not at all.
			items.clear();
		} catch (RuntimeException e) {
			// cancel() disconnecting mid-read can throw from inside HttpURLConnection; build() then ends cancelled.
			if (!isCancelled())
				throw e;
		} finally {
			// Cleared before the disconnect so that a later cancel() does not reach a finished
			// connection.
			connection = null;
			if (conn != null)
				conn.disconnect();
		}
		return items;
	}

	/** Stops a build in progress; build() then returns null. */
	public void cancel() {
		// The flag is set before the disconnect, so when the disconnect makes the read fail,
		// fetchList's RuntimeException handler already sees the build as cancelled.
		cancelled = true;
		// Read once into a local because fetchList may set the field to null at the same time.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
