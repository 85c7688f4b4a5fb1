/*
 * Background pass that reconciles the cache service's per-item state with an Audio60022 playlist
 * and reports whether the list must be redrawn. Without a bound audio service it only clears the
 * completed flag of entries whose files isCached no longer finds. With one, it also requests
 * downloads for queued items when downloading is allowed, stops items marked playing or streaming
 * that are not the service's current track, and writes the current track's status from the player.
 * The boolean result reaches onPostExecute on the UI thread, which refreshes the adapter; owner
 * must be set before execute.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    Audio60022 owner;

    /**
     * Returns false at once when the playlist or cache service is missing; isCancelled is checked
     * before each item, so a cancel ends the loop early.
     */
    protected final Object doInBackground(Object[] params) {
        boolean refreshList = false;
        AudioItem audioitem;
        String itemFileName;
        if (owner.playlist == null || owner.cacheService == null) {
            return refreshList;
        }

        // Read once per run, so a network change during the loop does not affect later items.
        boolean queueSync = NetworkUtils.canDownload();
        if (owner.audioService == null) {
            int count = owner.playlist.size();
            if (count > 0) {
                for (int i = 0; i < count && !isCancelled(); i++) {
                    audioitem = owner.playlist.getItem(i);
                    if (audioitem != null) {
                        itemFileName = audioitem.getUri();
                        if (owner.cacheService.hasItem(itemFileName)) {
                            CacheItem ci = owner.cacheService.getItem(itemFileName);
                            if (ci.isComplete()) {
                                // A cached entry stays cached only if isCached finds the file;
                                // otherwise the flag is cleared.
                                if (!owner.isCached(itemFileName)) {
                                    owner.cacheService.setCompleted(itemFileName, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Playlist svclist = owner.audioService.getPlaylist();
            // When the lists differ, the empty placeholder item is never compared, because both
            // checks below short-circuit on isServiceList first.
            boolean isServiceList = owner.playlist.isSameSource(svclist);
            if (isServiceList) {
                audioitem = owner.audioService.getCurrentItem();
            } else {
                audioitem = AudioItem.empty();
            }
            int count = owner.playlist.size();
            if (count > 0) {
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = owner.playlist.getItem(i);
                    if (playlistItem != null) {
                        itemFileName = playlistItem.getUri();
                        DownloadStatus status;
                        boolean isPlayback;

                        if (owner.cacheService.hasItem(itemFileName)) {
                            CacheItem ci = owner.cacheService.getItem(itemFileName);
                            if (ci.isComplete()) {
                                if (!owner.isCached(itemFileName)) {
                                    owner.cacheService.setCompleted(itemFileName, false);
                                    refreshList = true;
                                }
                            }
                            status = ci.getStatus();
                            // Example: a QUEUED, cacheable item whose download info is not
                            // complete gets a download request when queueSync is true; with no
                            // network it stays queued.
                            if (queueSync && status == DownloadStatus.QUEUED) {
                                if (playlistItem.isCacheable()) {
                                    if (!playlistItem.getDownloadInfo().isComplete()) {
                                        owner.cacheService.download(playlistItem.getUri(), false, false);
                                    }
                                }
                            } else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) {
                                // An entry left PLAYING or STREAMING from an earlier track is
                                // reset to STOPPED; if the service moved from item 2 to item 3,
                                // item 2 is stopped here and item 3's status is written below.
                                if (!isServiceList || !playlistItem.isSameAs(audioitem)) {
                                    owner.cacheService.setStatus(itemFileName, DownloadStatus.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // update status in case track state has changed
                        isPlayback = isServiceList && playlistItem.isSameAs(audioitem);
                        if (isPlayback) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(itemFileName, DownloadStatus.STREAMING);
                                    refreshList = true;
                                } else {
                                    owner.cacheService.setStatus(itemFileName, DownloadStatus.PLAYING);
                                    refreshList = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(itemFileName, DownloadStatus.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                }
            }
        }
        return refreshList;
    }

    /**
     * Nothing to clean up; after cancellation onPostExecute is not called.
     */
    protected final void onCancelled()
    {
    }

    /**
     * The adapter is refreshed only when some status changed and the task was not cancelled.
     */
    protected final void onPostExecute(Object obj) {
        Boolean refreshList = (Boolean) obj;
        if (!isCancelled() && refreshList) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
