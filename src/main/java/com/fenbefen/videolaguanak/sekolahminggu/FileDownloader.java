/*
 * Runs downloads one at a time on IntentService's single worker thread, while start commands
 * arrive on the main thread. onStartCommand sees every intent first and flags a CANCEL for the URI
 * that is downloading. onHandleIntent later skips the queued CANCEL intents and performs the rest,
 * streaming each response into its target file and checking the flag between reads. currentUri and
 * cancelRequested are the only state the two threads share.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, sending ACCEPT_HEADER and refusing a
 * response whose type is in UNACCEPTABLE_MIME_TYPES. Progress goes out as CATEGORY_DEFAULT
 * broadcasts: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR. CANCEL stops the
 * download running for its FROM_URI and removes the partial file.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.action.CANCEL";

	/**
	 * onStartCommand sets these on the main thread and the worker reads them between reads.
	 */
	private volatile String currentUri;
	private volatile boolean cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is marked here, on the main thread, since the worker is busy with the download it
	 * cancels; the intent is still queued so the service stops when its queue is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
			// A CANCEL for a URI that is only queued, not running, matches nothing here, so that
			// download still runs later.
			if(fromUri != null && fromUri.equals(currentUri)) {
				cancelRequested = true;
			}
		}
		// super queues the intent for the worker, and IntentService stops itself once its queue is
		// empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A queued CANCEL arrives here only after the download it targeted has ended, so it needs
		// no handling.
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH");
		String accept = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ACCEPT_HEADER");
		boolean autoPlay = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.UNACCEPTABLE_MIME_TYPES");
		// Without a source or target, nothing is broadcast at all.
		if(fromUri == null || toPath == null) {
			return;
		}

		currentUri = fromUri;
		// Reset for each download, because a CANCEL that came after the last read of the previous
		// download would otherwise stop this one.
		cancelRequested = false;
		Intent downloading = newBroadcast("DOWNLOADING", fromUri);
		downloading.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", toPath);
		sendBroadcast(downloading);

		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status but 200 is an ERROR with the code, such as "HTTP 404", before the target
			// file is opened.
			if(code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, "HTTP " + code);
				return;
			}
			String type = connection.getContentType();
			if(type != null && unacceptable != null) {
				// Parameters are dropped and case folded: "Audio/MPEG; charset=x" is compared as
				// "audio/mpeg", so the list's entries must be lower case.
				String mimeType = type.split(";")[0].trim().toLowerCase();
				if(unacceptable.contains(mimeType)) {
					broadcastError(fromUri, "Unacceptable type " + mimeType);
					return;
				}
			}

			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			// FileOutputStream creates or truncates the target, so a file already at that path is
			// overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					// The flag is checked after a read and before its write, so at most one buffer
					// already read is thrown away; a cancel during the last read is not seen, and
					// that download completes.
					if(cancelRequested) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}

			if(cancelled) {
				// The partial file is removed before CANCELLED goes out.
				file.delete();
				Intent message = newBroadcast("CANCELLED", fromUri);
				sendBroadcast(message);
			}
			else {
				Intent message = newBroadcast("DOWNLOADED", fromUri);
				message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", toPath);
				// AUTOPLAY from the request goes back with the result, false when the request had
				// none.
				message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", autoPlay);
				sendBroadcast(message);
			}
		} catch (IOException e) {
			// Any I/O failure, a malformed URL or a write error included, deletes whatever is at
			// the target path and reports the exception's text.
			file.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so a CANCEL arriving between downloads matches nothing.
			currentUri = null;
		}
	}

	private Intent newBroadcast(String name, String fromUri) {
		// Actions read FileDownloader.broadcast.<name>, such as
		// ...FileDownloader.broadcast.DOWNLOADED.
		Intent message = new Intent("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast." + name);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		return message;
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent message = newBroadcast("ERROR", fromUri);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(message);
	}
}
