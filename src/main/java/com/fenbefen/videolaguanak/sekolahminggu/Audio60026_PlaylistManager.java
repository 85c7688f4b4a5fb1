/*
 * Runs playlist jobs in sequence on the IntentService worker thread. LOAD reads a saved playlist
 * through PlaylistStore and keeps it only when its age fits. EXPAND rebuilds the current playlist
 * with four string-array resources through PlaylistExpander, optionally saving it afterwards. SAVE
 * writes the current playlist to a file. Each outcome is stored by setStatus in a field and in
 * private SharedPreferences and reported by a broadcast; actions and the preferences name carry
 * this class's own prefix while extra keys use the shared PlaylistManager prefix, and CANCEL is
 * handled in onStartCommand to reach a running job.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60026_PlaylistManager extends IntentService {

    /**
     * Static and shared by all instances of this class and by getCurrentPlaylist callers; a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile since the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread; it holds the latest load or save store so CANCEL can mark it.
     */
    private volatile PlaylistStore store;

    /**
     * Remains after an EXPAND, so a later LOAD also checks whether this expander was cancelled.
     */
    private volatile PlaylistExpander expander;

    /**
     * Its name fills the STATUS extra of error and not-loaded broadcasts, so it is set before
     * those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, to true; LOAD and EXPAND check it to report cancellation.
     */
    private volatile boolean cancelled;

    public Audio60026_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio60026_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the playlist only if the store neither was cancelled nor failed and the age fits
     * maxAge, else null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or is left as
     * the caller set it when the store reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        // Each call publishes a fresh store so a CANCEL can reach this load.
        store = new PlaylistStore();
        try {
            // Taking the time before the read keeps loading time out of the age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // && binds tighter than ||, so maxAge of zero or less accepts any age. A future
                // timestamp gives a negative age and is stale. With the 86400000 ms default, an
                // age of 5000 ms is fresh and 90000000 ms is stale.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    // it's fresh (non-stale)
                    p = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    // it's too old; ignore it
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ignore) {
            // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
            // instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads what setStatus last stored, so other components can check progress without an instance
     * of this service. UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for
     * a string that names no PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must be the same preferences name that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist for a later EXPAND or SAVE.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or null or empty filename ends as ERROR_SAVING with no store created.
     * Otherwise a new store writes the file and PLAYLIST_SAVED is broadcast with the filename, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Needed here too because the EXPAND path arrives with status EXPANDED. onDestroy
            // skips cancelling the store while status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Publishing this store lets a CANCEL during the write mark it.
            store = new PlaylistStore(playlist);
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Field first, so broadcasts built afterwards carry this status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() is synchronous, so readStatus sees the value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID extras appear only when non-null; receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, @SuppressWarnings("SameParameterValue") String playlistId) {
        Intent error = new Intent();
        error.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These helpers report the last stored status, not whether a job is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while status is SAVING, so a write in progress goes on; pending
        // or running load stores and expanders are cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent from IntentService is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so readers see it for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day.
                long maxAge = intent.getLongExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // Fails without a new store, leaving any older store in the field.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a playlist loaded ahead of a CANCEL is
                    // discarded as CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p == null) {
                        // A null result means NOT_FOUND, STALE, ERROR_LOADING, or a failed store
                        // with status still LOADING; the STATUS extra says which.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        Audio60026_PlaylistManager.currentPlaylist = p;
                        broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static playlist, which a LOAD, an earlier EXPAND or
                // setCurrentPlaylist must have provided.
                Playlist playlist = Audio60026_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Saved here for the error broadcasts that follow the build.
                    String playlistId = playlist.getId();
                    // Every resource id falls back to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id with no resource, so a missing extra
                    // leaves p null and ends as ERROR_EXPANDING.
                    int filesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is off only for an empty filename. A null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist p = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // Published before reading any array so a CANCEL can reach it
                            // mid-build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            try {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                // p is set only when build() returns; the caught exception leaves
                                // it null.
                                p = expander
                                    .setDescription(playlist.getDescription())
                                    .setCoverImage(playlist.getCoverImage())
                                    .setDateCreated(playlist.getDateCreated())
                                    .addTracks(playlist.getTracks())
                                    .addTrackResources(files, titles, descriptions, trackTypes)
                                    .build();
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A cancelled expander overrides a finished build, so the static playlist is
                    // not replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, as in LOAD.
                        Audio60026_PlaylistManager.currentPlaylist = p;
                        broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                        sendBroadcast(broadcast);
                        // Saving follows the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                }
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or filename, savePlaylist ends as ERROR_SAVING.
                savePlaylist(Audio60026_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing -- this action is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenbefen.videolaguanak.sekolahminggu.Audio60026.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Sets the store's state field directly so a running load sees isCancelled.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
