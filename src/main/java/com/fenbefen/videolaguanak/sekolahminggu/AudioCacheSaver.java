/*
 * Persists a cache map: it is written into a pooled Parcel, marshalled to bytes and stored under
 * FILENAME in the layout AudioCacheLoader reads back.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its parcel, to FILENAME in the app's private files, then
 * broadcasts SAVED, or ERROR when it cannot be written, each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			// writeToParcel is synchronized on the map, so the entries are written as one
			// consistent snapshot.
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE without append truncates any existing file, so each save replaces the
			// previous one.
			FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			parcel.recycle();
		}

		// The result word becomes the last part of the action, giving SAVED or ERROR.
		Intent message = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast." + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
		sendBroadcast(message);
	}
}
