/*
 * Handles one intent per call of onHandleIntent, which IntentService runs on a worker thread. It
 * reads the item, folder and sound-type extras, builds the media-store values, opens the track
 * with openTrack, and writes it either through the media store (Android 10 and later) or to a
 * public file that is then registered. The IS_* flags and the directory come from the sound type,
 * and the new media-store URI becomes the default for that type. Each intent sends exactly one
 * broadcast.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist folder, or a remote file) into the public directory of that sound type, adds it to
 * the media store with the flag of that type and makes it the default. Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra means the phone ringtone.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The last URI segment is both the file name and, through its extension, the source of the
		// MIME type; for example a URI ending in a.mp3 gives the name a.mp3 and the MIME type
		// audio/mpeg.
		final String name = Uri.parse(item.getUri()).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Exactly one of the three flags is true for a known type; any other type sets all three
		// false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// Stays false on every failure path, so the broadcast below reports ERROR.
		boolean set = false;
		try {
			// Opened before any media-store entry is made, so a track that cannot be read leaves
			// no entry behind.
			final InputStream in = openTrack(item, folder);
			try {
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the media store creates the file in the directory it is given.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
					// The entry is created first and its bytes are then written through the
					// content resolver; a null URI skips the copy and ends as ERROR.
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null)
						copy(in, getContentResolver().openOutputStream(uri));
				} else {
					// Before Android 10 the file is written straight into the public directory and
					// then registered through its DATA path.
					final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
					// The result of mkdirs is ignored; if the directory is still missing, the
					// FileOutputStream below throws and the intent ends as ERROR.
					dir.mkdirs();
					final File file = new File(dir, name);
					// A file of the same name is overwritten.
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			} finally {
				// The input is closed here, since copy closes only its output.
				in.close();
			}
		} catch (IOException e) {
			// The track could not be read or written: ERROR.
		} catch (SecurityException e) {
			// Changing the default needs the WRITE_SETTINGS permission: ERROR.
		} catch (IllegalArgumentException e) {
			// The media store takes audio types only, and the name gave none: ERROR.
		}
		sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	/** The public directory of a RingtoneManager sound type. */
	private static String getDirectory(int type) {
		// Any type other than notification or alarm, an unknown one included, maps to the
		// ringtones directory.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/** Opens the track: an asset from the playlist folder, or a remote file over HTTP. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder + "/" + item.getUri());
		final HttpURLConnection connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
		// getResponseCode sends the request and waits for the status line.
		final int code = connection.getResponseCode();
		// Any status but 200 disconnects and throws, which onHandleIntent turns into ERROR.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.getUri());
		}
		return connection.getInputStream();
	}

	/** Copies the stream into out, and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Copied in 8 KB chunks; a read may fill less than the buffer, so only count bytes are
			// written.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
