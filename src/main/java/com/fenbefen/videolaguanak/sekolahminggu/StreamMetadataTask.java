/*
 * Fetches a remote file's ID3v2 tags off the main thread. doInBackground passes the URI array to
 * retrieveMetadata, which streams the HTTP response into TrackDetailsParser and copies title,
 * artist, album and year into a TrackInfo through TrackInfoBuilder. onPostExecute hands that
 * result to the listener, and onCancelled drops the listener first, so a cancelled task has no one
 * to report to.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track file over HTTP in the background. It reports them on the main
 * thread unless the task was cancelled.
 */
public final class StreamMetadataTask extends AsyncTask implements CancelableTask {
    /**
     * Not final because onCancelled clears it, so the task stops holding the listener.
     */
    private MetadataListener listener;

    public StreamMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first URI is read, and of it only the tag at its start. A file with no tag, or one
     * that cannot be fetched, gives TrackInfo.empty().
     */
    private static TrackInfo retrieveMetadata(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            TrackDetails details = new TrackDetailsParser().parse(in);
            // An empty tag list means the parser found no ID3v2 header, so the shared empty
            // instance is returned rather than one built from empty fields.
            if (details.tags.isEmpty()) {
                return TrackInfo.empty();
            }
            TrackInfoBuilder builder = new TrackInfoBuilder();
            builder.setTitle(details.title);
            builder.setArtist(details.artist);
            builder.setAlbum(details.album);
            builder.setYear(details.year);
            return builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // connection stays null when the URL cannot be opened, and then there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return retrieveMetadata((String[]) params);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataResult((TrackInfo) result);
        }
    }
}
