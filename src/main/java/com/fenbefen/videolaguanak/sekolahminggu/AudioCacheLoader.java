/*
 * Loads a saved cache map: the whole file is read into a byte array, unmarshalled into a pooled
 * Parcel and rebuilt through AudioCacheMap.CREATOR. It therefore only works on bytes laid out the
 * way AudioCacheSaver wrote them, and the outcome goes out as a broadcast rather than a return
 * value.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE; a file not written yet loads as an empty map. An unreadable file broadcasts ERROR.
 * Both carry the FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
		Intent message = new Intent("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache;
		// Obtained before the try so that the finally can recycle it on every path.
		Parcel parcel = Parcel.obtain();
		try {
			FileInputStream in = openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			parcel.unmarshall(data, 0, data.length);
			// Unmarshalling leaves the position at the end, so rewinding makes the read start at
			// the entry count.
			parcel.setDataPosition(0);
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file still counts as LOADED.
			cache = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			cache = null;
			message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}

		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
		// On ERROR no AUDIO_CACHE extra is added, so receivers must allow for its absence.
		if(cache != null) {
			message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(message);
	}
}
