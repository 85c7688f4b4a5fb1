/*
 * Holds per-URI download state (status, progress, completion and file path) for the cache. Setters
 * create an entry on first use, readers never do, and only status changes reach the listener. The
 * whole map is copied to and from a parcel as an entry count followed by key and item pairs, and
 * writeToParcel and CREATOR must keep that order.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries as a map from source URI to CacheItem. It travels whole as a Parcelable to
 * AudioCacheSaver and back from AudioCacheLoader. The listener is not part of the parcel.
 * Downloads and the screens' tasks use it from other threads, so access is synchronized.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * Shared live instance; maps built by CREATOR or the constructor are separate objects.
	 */
	static final AudioCacheMap INSTANCE = new AudioCacheMap();

	/**
	 * The app's cache directory, set once by AudioCacheService through init.
	 */
	private static String cacheDirectory = "";

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	static void init(Context context) {
		cacheDirectory = context.getCacheDir().getPath();
	}

	/**
	 * Callers already hold the lock, and this is how any setter on an unknown URI makes hasItem
	 * true.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if(item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Fires the listener only when the status really differs, and the listener runs on the calling
	 * thread while the map lock is held.
	 */
	private void changeStatus(String fromUri, DownloadStatus status) {
		CacheItem item = entry(fromUri);
		if(item.status != status) {
			item.status = status;
			if(listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.isComplete();
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets CacheItem.empty() without being inserted, so lookups never return
		// null and never add entries.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public synchronized DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).getStatus();
	}

	/**
	 * The MD5 of the URL in hex, plus the extension of its last path segment when it has a short
	 * one: the same URL always gives the same name, and the name holds no path separator.
	 */
	@Override
	public String getLocalName(String url) {
		StringBuilder name = new StringBuilder();
		try {
			// Each byte is masked to 0–255 so that %02x prints two digits, e.g. byte -1 as "ff";
			// the 16 MD5 bytes give 32 hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
			for(byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			name.append(Integer.toHexString(url.hashCode()));
		}
		String segment = Uri.parse(url).getLastPathSegment();
		if(segment != null) {
			int dot = segment.lastIndexOf('.');
			// Only 1–5 letters or digits count: "song.mp3" adds ".mp3" and "a.tar.gz" adds ".gz",
			// while "clip.mpeg4a" and a trailing dot add nothing.
			if(dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
				name.append(segment.substring(dot));
			}
		}
		return name.toString();
	}

	@Override
	public String generatePath(String fromUrl) {
		// Relies on init having set the cache directory first.
		return new File(getCacheDirectory(), getLocalName(fromUrl)).getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public synchronized void setProgressAndStatus(String fromUri, int progress, DownloadStatus status) {
		// Progress is stored before the status, so a listener notified of the change already sees
		// the new value.
		entry(fromUri).progress = progress;
		changeStatus(fromUri, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, DownloadStatus status) {
		changeStatus(fromUri, status);
	}

	@Override
	public synchronized void setCompleted(String fromUri, boolean success) {
		entry(fromUri).completed = success;
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toFile) {
		entry(fromUri).filePath = toFile;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			out.writeString(e.getKey());
			e.getValue().writeToParcel(out, flags);
		}
	}

	/**
	 * Fills items directly without locking because the new map is not yet shared, and it starts
	 * with no listener.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for(int i = 0; i < count; i++) {
				String fromUri = in.readString();
				map.items.put(fromUri, CacheItem.CREATOR.createFromParcel(in));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
