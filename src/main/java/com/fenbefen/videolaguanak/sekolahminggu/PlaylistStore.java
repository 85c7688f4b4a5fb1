/*
 * Converts a Playlist to one JSON object and back, and writes or reads that object as a private
 * app file through Context file streams. A store is made either around a playlist to save or empty
 * to load into; getPlaylist then returns that playlist. load and save move state from RUNNING to
 * FINISHED or FAILED and turn JSON errors into IOException, and load checks for a CANCELLED state
 * set from outside so that a late cancel discards the parsed playlist.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's private files, or loads one. The JSON keeps the id, folder,
 * title, description, cover image, creation date, owner, tracks, current index, state and modes,
 * and the time it was written. A playlist manager may set state to CANCELLED from another thread.
 */
public class PlaylistStore {

	/** When the file was written (ms); set by save and by load. */
	long timestamp;

	/**
	 * Volatile so that load sees a CANCELLED written by another thread.
	 */
	volatile TaskState state = TaskState.PENDING;

	private Playlist playlist;

	/** A store to load a playlist into. */
	public PlaylistStore() {
	}

	/** A store that saves this playlist. */
	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the playlist from the private file. Throws FileNotFoundException when there is no such
	 * file, and IOException when it cannot be read or is not a playlist. A cancelled load keeps no
	 * playlist.
	 */
	public void load(Context context, String name) throws IOException {
		// A store cancelled before loading stays CANCELLED and keeps no playlist.
		if (isCancelled())
			return;
		state = TaskState.RUNNING;
		try {
			// A missing file throws FileNotFoundException here; the IOException handler marks
			// FAILED and passes it on.
			FileInputStream in = context.openFileInput(name);
			// The whole file is buffered as bytes and decoded once, so a multi-byte UTF-8
			// character split across two reads stays whole.
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1)
					text.write(buffer, 0, count);
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			Playlist loaded = fromJson(json);
			// Checked after parsing, so a cancel during the read leaves timestamp and playlist
			// unchanged and the state CANCELLED.
			if (isCancelled())
				return;
			// A file without a timestamp throws JSONException, so the load fails.
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Not a playlist: " + name, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/**
	 * Writes the playlist to the private file, stamped with the current time.
	 */
	public void save(Context context, String name) throws IOException {
		state = TaskState.RUNNING;
		try {
			// The same time goes into the field and into the file, so a later load returns it.
			timestamp = System.currentTimeMillis();
			JSONObject json = toJson(playlist);
			json.put("timestamp", timestamp);
			// MODE_PRIVATE replaces any earlier file of that name.
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				// Written as one UTF-8 byte array, as load decodes it.
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Cannot write playlist: " + name, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/** The playlist loaded, or the one given to save. */
	public Playlist getPlaylist(Context context) {
		// The context is not used.
		return playlist;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		// fromJson reads id with getString, so a playlist saved without an id cannot be loaded
		// again.
		json.put("id", playlist.getId());
		json.put("folder", playlist.getFolder());
		json.put("title", playlist.getTitle());
		json.put("description", playlist.getDescription());
		json.put("coverImage", playlist.getCoverImage());
		json.put("dateCreated", playlist.getDateCreated());
		json.put("owner", playlist.getOwnerClassName());
		// The shuffle order itself is not saved; a loaded playlist draws a new random order and
		// only the current index carries over.
		json.put("currentIndex", playlist.getCurrentIndex());
		// Enums are stored by name and restored with valueOf, so renaming a constant makes older
		// files fail to load.
		json.put("state", playlist.getState().name());
		json.put("repeatMode", playlist.getRepeatMode().name());
		json.put("shuffleMode", playlist.getShuffleMode().name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.getTracks()) {
			JSONObject track = new JSONObject();
			// uri and type are read back with getString and are required; the other track fields
			// may be absent.
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("type", item.getType());
			track.put("artist", item.getArtist());
			track.put("album", item.getAlbum());
			track.put("year", item.getYear());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// A file without a tracks array fails with JSONException.
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			items.add(new AudioItem(track.getString("uri"), text(track, "title"), text(track, "description"),
					track.getString("type"), text(track, "artist"), text(track, "album"), text(track, "year")));
		}
		// id is required; dateCreated falls back to 0 through optLong when it is absent.
		Playlist playlist = new Playlist(json.getString("id"), text(json, "folder"), text(json, "title"),
				text(json, "description"), text(json, "coverImage"), json.optLong("dateCreated"), text(json, "owner"), items);
		// The saved index replaces the 0 that the constructor chose, without a range check.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		try {
			playlist.setState(PlaybackState.valueOf(json.getString("state")));
			playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			playlist.setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")));
		} catch (IllegalArgumentException e) {
			// An unknown name becomes a JSONException, which load reports as "Not a playlist".
			throw new JSONException("Unknown state or mode: " + e.getMessage());
		}
		return playlist;
	}

	/** A string member, or null when it is absent or null (put drops a null value). */
	private static String text(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null; any other value is returned as
		// text by optString.
		return json.isNull(key) ? null : json.optString(key);
	}
}
