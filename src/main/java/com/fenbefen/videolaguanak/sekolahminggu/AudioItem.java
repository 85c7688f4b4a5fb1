/*
 * Immutable description of a playlist track plus helpers that classify it. The URI's form (asset
 * path versus http(s) URL) and the type string together decide which player handles the track,
 * whether it can be downloaded and whether it is a playlist to expand. Identity is by URI alone,
 * through isSame and isSameAs. Parcelling writes the seven strings in constructor order and
 * CREATOR reads them back in that order.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its URI (an asset name relative to the playlist folder, or an http URL),
 * title, description and type ("file", "stream" or "m3u"). It is Parcelable, so it travels in
 * Intents and Bundles; the cache entry is not parcelled.
 */
public class AudioItem implements Parcelable {

	/** Type of an audio file: an asset, or a remote file when the URI is an http(s) URL. */
	static final String TYPE_FILE = "file";

	/** Type of a live stream. */
	static final String TYPE_STREAM = "stream";

	/** Type of a remote M3U playlist, which expansion replaces by the tracks it lists. */
	static final String TYPE_M3U = "m3u";

	/**
	 * The URI is empty rather than null, so isAsset is true for it and isSameAs treats it as equal
	 * to any other item with an empty URI.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_FILE, null, null, null);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must match writeToParcel exactly: uri, title, description, type,
			// artist, album, year.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final String type;
	private final String artist;
	private final String album;
	private final String year;
	/**
	 * Final and set to CacheItem.empty(), so every item returns that same shared object.
	 */
	private final CacheItem downloadInfo = CacheItem.empty();

	AudioItem(String uri, String title, String description, String type, String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The shared item with an empty URI, which is the same as no track of a playlist. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null, or both name the same track. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object; a null a with a non-null b gives false, as
		// does the reverse through isSameAs.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	/** True when the other item has the same URI. */
	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals also treats two null URIs as equal.
		return (other != null) && TextUtils.equals(uri, other.uri);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	/** The type string of the track arrays: "file", "stream" or "m3u". */
	String getType() {
		return type;
	}

	/** STREAM for a live stream, FILE for anything else. */
	public PlayerType getPlayerType() {
		// Any type other than "stream", including null or "m3u", maps to FILE.
		return TYPE_STREAM.equals(type) ? PlayerType.STREAM : PlayerType.FILE;
	}

	/** True for an asset: a URI relative to the playlist folder rather than a URL. */
	public boolean isAsset() {
		return (uri != null) && !uri.contains("://");
	}

	/** True for a remote file (an http or https URL that is not a live stream), which can be downloaded. */
	public boolean isCacheable() {
		// A "stream" item fails the player-type test, a remote "m3u" fails isPlaylist, and an
		// asset fails isHttp.
		return isHttp() && (getPlayerType() == PlayerType.FILE) && !isPlaylist();
	}

	/** True for a remote M3U playlist, which expansion replaces by its tracks. */
	boolean isPlaylist() {
		return TYPE_M3U.equals(type) && isHttp();
	}

	/** True when the shared text names the URI as well: others can open a URL, not an asset. */
	public boolean showsUri() {
		return !isAsset();
	}

	/** The track's entry in the download cache. */
	public CacheItem getDownloadInfo() {
		return downloadInfo;
	}

	private boolean isHttp() {
		if (uri == null)
			return false;
		String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
