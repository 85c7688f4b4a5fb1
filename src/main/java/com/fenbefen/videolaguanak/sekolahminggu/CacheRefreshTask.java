/*
 * Runs off the UI thread to bring the cache service's per-file records for the activity's playlist
 * into line with the files on disk and with the player service, and returns whether any record
 * changed. With a player service present, it drops stale completed marks, resets PLAYING or
 * STREAMING on tracks the service isn't handling, requests downloads of queued items on mobile
 * data, and marks the current track STREAMING, PLAYING or PAUSED. Without one, it checks only the
 * completed marks. A true result makes the list adapter redraw on the UI thread.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads it without a null check.
     */
    Audio103399 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean isMobile = NetworkUtils.isMobile();
            if (audio.audioService != null) {
                // True only when the service holds this same source. Otherwise every item is
                // compared against AudioItem.empty().
                boolean serviceCurrentPlaylist = audio.playlist.isSameSource(audio.audioService.getPlaylist());
                AudioItem currentItem = serviceCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = audio.playlist.size();
                // isCancelled is checked on each pass, so a cancel stops the work between items.
                // count is read once, so items added during the run are not visited.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.getUri();
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (audio.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(fileName);
                            // A completed entry loses its completed mark unless isCached
                            // finds its file.
                            if (cacheItem.isComplete()) {
                                if (!Audio103399.isCached(audio, fileName)) {
                                    audio.audioCacheService.setCompleted(fileName, false);
                                    changed = true;
                                }
                            }
                            DownloadStatus status = cacheItem.getStatus();
                            // On mobile data, a queued remote item not yet downloaded is
                            // passed to download with both flags false.
                            if (isMobile && status == DownloadStatus.QUEUED) {
                                if (item.isCacheable() && !item.getDownloadInfo().isComplete()) {
                                    audio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) {
                                if (!serviceCurrentPlaylist || !isCurrentItem) {
                                    audio.audioCacheService.setStatus(fileName, DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Mirror the service's state on the track it is handling
                        if (serviceCurrentPlaylist && isCurrentItem) {
                            // A current track that is neither playing nor paused keeps the status
                            // the earlier steps left on it.
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(fileName, DownloadStatus.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(fileName, DownloadStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(fileName, DownloadStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player service there is no current track, so only completed marks are
                // checked against isCached.
                int count = audio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String fileName = item.getUri();
                        if (audio.audioCacheService.hasItem(fileName)
                                && audio.audioCacheService.getItem(fileName).isComplete()
                                && !Audio103399.isCached(audio, fileName)) {
                            audio.audioCacheService.setCompleted(fileName, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // Every record write sets changed except a download request, so a queued download alone
        // causes no redraw.
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean changed = (Boolean) result;
        // Only a run that changed a record redraws the list, and a missing adapter is skipped.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
