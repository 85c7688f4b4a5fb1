/*
 * Mutable holder for one entry's state: code in this package writes the fields directly, public
 * callers only read status and completion, and Parcel support lets an entry travel in Intents and
 * Bundles.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: its status, the local file path, whether the download completed, and the
 * saved position in ms.
 */
public final class CacheItem implements Parcelable {
	/**
	 * A single shared instance, so a write to its fields would show in every holder of the empty
	 * entry.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	DownloadStatus status = DownloadStatus.NONE;
	String filePath = "";
	boolean completed;
	int progress;

	CacheItem() {
	}

	/**
	 * The shared entry standing for "no entry"; nothing sets its fields.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	public final DownloadStatus getStatus() {
		return status;
	}

	public final boolean isComplete() {
		return completed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(status.name());
		out.writeString(filePath);
		// The flag travels as 1 or 0, and CREATOR reads any nonzero value as true.
		out.writeInt(completed ? 1 : 0);
		out.writeInt(progress);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them.
			CacheItem item = new CacheItem();
			// valueOf throws IllegalArgumentException on a name no constant has, so both sides
			// need the same DownloadStatus constants.
			item.status = DownloadStatus.valueOf(in.readString());
			item.filePath = in.readString();
			item.completed = in.readInt() != 0;
			item.progress = in.readInt();
			return item;
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
