/*
 * Reads tags from an asset file descriptor off the UI thread with MediaMetadataRetriever and hands
 * a TrackInfo to its listener on the UI thread. A null descriptor or any runtime failure yields
 * TrackInfo.empty() rather than null. Cancelling drops the listener, so no result is delivered
 * after a cancel.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataRetrieverTask extends AsyncTask implements CancelableTask {
    private MetadataListener listener;

    public MetadataRetrieverTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Only descriptors[0] is read, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    private static TrackInfo retrieveMetadata(AssetFileDescriptor... descriptors) {
        if (descriptors[0] == null) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = descriptors[0];
            // The offset and length restrict reading to the asset's own slice of its containing
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            TrackInfoBuilder builder = new TrackInfoBuilder();
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            builder.setTitle(title);

            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // When there is no artist tag, the album artist is used instead.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            builder.setArtist(artist);

            builder.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            builder.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            builder.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            builder.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

            return builder.build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // release is called whether reading succeeded or not, so the native retriever is freed
            // on every path.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // This cast works only when the array given to execute is an AssetFileDescriptor array
        // itself, not just an array holding one.
        return retrieveMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackInfo info = (TrackInfo) result;
        // The listener is null after onCancelled, so a cancelled task never reports.
        if (!isCancelled() && listener != null) {
            listener.onMetadataResult(info);
        }
    }
}
