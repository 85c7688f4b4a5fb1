/*
 * Looks up a live stream's listener statistics and current song without blocking the UI thread.
 * doInBackground takes the stream URI as its first parameter, fetchPage downloads the statistics
 * page and parsePage turns its body into TrackMetadata. The listener then receives either the
 * parsed result or an error code followed by empty metadata. Cancellation is checked after the
 * fetch and after the parse, so a task cancelled by then stays silent.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page "/7.html" of a live stream's SHOUTcast server (same scheme, host and
 * port as the stream) in the background. Its body reads "CURRENTLISTENERS,STREAMSTATUS,
 * PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE". A failed request is reported
 * with its code and then as TrackMetadata.empty(), so the track is still shown. The listener hears
 * from the background thread, and not at all once the task is cancelled.
 */
public final class AudioInfoTask extends AsyncTask implements CancelableTask {
    /** The server cannot be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server's page is not in the statistics format. */
    static final int ERROR_FORMAT = -3;

    private final AudioEventListener listener;

    public AudioInfoTask(AudioEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the page's text, or null when the server answers with anything but 200.
     */
    private static String fetchPage(String uri) throws IOException {
        URL stream = new URL(uri);
        // Only the path changes; scheme, host and port come from the stream URL, and a URL without
        // a port keeps -1, which URL treats as the scheme's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // A SHOUTcast v1 server sends the page only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A redirect or error status returns null here, which parsePage turns into
            // ERROR_FORMAT rather than ERROR_UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The bytes are decoded as UTF-8, so a song title with non-ASCII characters comes
            // through intact.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: a body of "3,1,9,100,2,128,Artist - Song" gives 3 current listeners, status 1, peak 9,
     * max 100, 2 unique, 128 kbit/s and the song "Artist - Song" (which may hold commas). A page with
     * no body, fewer fields or a number that does not parse gives null.
     */
    private static TrackMetadata parsePage(String page) {
        if (page == null) {
            return null;
        }
        int start = page.indexOf("<body>");
        // Searching for the closing tag from start skips any closing tag before the body; when
        // start is -1, indexOf treats it as 0, and the next check still rejects the page.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // Limit 7 stops splitting after the sixth comma, so the last field keeps everything after
        // it; unlike the numbers, that title is not trimmed.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The stream URI must be the first execute() argument; with no arguments this line throws.
        String uri = (String) params[0];
        String page;
        try {
            page = fetchPage(uri);
        } catch (IOException e) {
            e.printStackTrace();
            // Only a task that is still live reports, so a screen that cancelled the request gets
            // no late callback.
            if (!isCancelled()) {
                listener.onError(uri, ERROR_UNREACHABLE);
                listener.onTrackLoaded(TrackMetadata.empty());
            }
            return null;
        }
        // Parsing runs before the cancel check, so a cancel that arrives during parsing is still
        // honoured.
        TrackMetadata metadata = parsePage(page);
        if (isCancelled()) {
            return null;
        }
        if (metadata == null) {
            listener.onError(uri, ERROR_FORMAT);
            metadata = TrackMetadata.empty();
        }
        // Every path past the fetch ends in exactly one onTrackLoaded call, with real or empty
        // metadata.
        listener.onTrackLoaded(metadata);
        // The task's result is unused; everything is delivered through the listener.
        return null;
    }
}
