/*
 * An IntentService that keeps one playlist in a static field and moves it between memory and a
 * file. LOAD reads a saved file and checks its age, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist out. Each
 * task records its progress through setStatus, which also persists it so the static is… helpers
 * can poll it, and each ends with a broadcast. Intents run one at a time on the worker thread,
 * while CANCEL is caught first in onStartCommand on the main thread and flags the shared store and
 * expander.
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

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL for one shared playlist. Results go out as
 * CATEGORY_DEFAULT broadcasts, and the status is kept in private preferences.
 */
public class Audio103399_PlaylistManager extends IntentService {

    /**
     * This field is static, so the playlist outlives this service instance and is seen by any
     * getCurrentPlaylist caller while the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * onStartCommand writes these fields on the main thread and the worker thread reads them, so
     * they are volatile to make each side see the other's latest write.
     */
    private volatile PlaylistStore store;

    /**
     * Replaced by each EXPAND that reaches the build; CANCEL and onDestroy cancel it, and a later
     * LOAD on the same instance still checks whether it was cancelled.
     */
    private volatile PlaylistExpander expander;

    /**
     * Starts as UNKNOWN and changes only through setStatus, which also writes it to preferences;
     * broadcasts read this field, not the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and this class never clears it. Once set, every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the IntentService worker thread that runs onHandleIntent.
     */
    public Audio103399_PlaylistManager() {
        super("Audio103399_PlaylistManager");
    }

    /**
     * Returns whatever LOAD or EXPAND last published or setCurrentPlaylist stored; null until one
     * of them has run in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Makes a fresh store on every call so that CANCEL and onDestroy act on the load now running.
     * Returns a playlist only when the file loaded and is fresh; every other outcome returns null,
     * and the status field tells which one it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        store = new PlaylistStore();
        try {
            // The clock is read before loading, so age is counted from when the load began
            // rather than when it ended.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            // A load that is cancelled, or fails without throwing, leaves p null and does not
            // change the status, which stays LOADING.
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // A maxAge of zero or less turns the staleness check off. A negative age
                // (timestamp later than now) counts as stale. Example: with the default
                // 86400000 ms, a file stamped 25 h earlier has age 90000000, so it is STALE
                // and null is returned.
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
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // The trace is only printed; callers learn of the failure through the null return and
            // the ERROR_LOADING status.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the stored status rather than the field, so any component can call it without a
     * service instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name. The preferences name and the "STATUS" key must match those in setStatus.
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * EXPAND reads this field as its input, so it has to be set before an EXPAND intent is sent;
     * if it is still null, EXPAND ends in ERROR_EXPANDING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an ERROR
     * broadcast, and PLAYLIST_SAVED is not sent. Otherwise a new store wraps the playlist and
     * writes it, and only a write that does not throw sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Extra keys have no Audio103399 part and so match those of the other playlist
                // manager. Action names and the preferences file do carry it.
                broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * This keeps the field and the persisted copy in step. broadcastError and PLAYLIST_NOT_LOADED
     * send the field, so call this before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so the caller sets the failing status first. The
     * filename and playlist id extras are added only when not null; in this class only EXPAND
     * passes an id.
     */
    private void broadcastError(String filename, @SuppressWarnings("SameParameterValue") String playlistId) {
        Intent error = new Intent();
        error.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.ERROR");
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
     * These read the persisted status, so a value left by a process that died mid-task stays until
     * the next setStatus.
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
        // While the status is SAVING, a running store is left alone, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status, so an EXPAND whose build is still running
        // when the service goes away ends as CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, after any CANCEL handling in
     * onStartCommand. A null intent and unknown actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports true for the
                // whole task, including its early failure paths.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME");
                // A missing extra means one day. Zero or less turns off the age check in
                // loadPlaylist, so any file that loads counts as fresh.
                long maxAge = intent.getLongExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // This also catches an expander cancelled during an earlier EXPAND on this
                    // same instance.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from this status: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING when the store failed or was cancelled without
                        // throwing.
                        notLoaded.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        Audio103399_PlaylistManager.currentPlaylist = p;
                        broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isExpanding callers see it until one of the
                // outcomes below replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND reads no file; its input is the playlist already published in the static
                // field.
                Playlist playlist = Audio103399_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is taken before the build so every failure broadcast below can name
                    // the input playlist, even when no new playlist comes out.
                    String playlistId = playlist.getId();
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so a missing
                    // extra leaves p null and ends as ERROR_EXPANDING.
                    int filesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test. If the flag is set, savePlaylist
                    // then reports ERROR_SAVING after a successful expand.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist p = null;
                    // A CANCEL handled before this intent reached the worker skips the build
                    // entirely, and the expander field keeps whatever an earlier EXPAND left in
                    // it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    }
                    else {
                        Resources res = getResources();
                        // With no Resources the build is skipped, p stays null and the outcome is
                        // ERROR_EXPANDING.
                        if (res != null) {
                            // The expander is stored in the field before it builds, so a CANCEL
                            // arriving on the main thread during the build can reach it.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            try {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                // The new playlist starts from the shell's id and title, copies
                                // its description, cover, date and existing tracks, then adds the
                                // tracks the four arrays describe. Any array lookup that throws
                                // leaves p null.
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
                    // This is checked after build because onStartCommand may cancel the expander
                    // while it runs.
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
                        broadcast.setAction("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is set before broadcasting, as in LOAD, so receivers
                        // read the expanded playlist.
                        Audio103399_PlaylistManager.currentPlaylist = p;
                        broadcast.putExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                        sendBroadcast(broadcast);
                        // The save runs only after PLAYLIST_EXPANDED is sent, and it replaces the
                        // stored EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                }
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null or empty filename
                // extra ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio103399_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing -- this action is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives. onHandleIntent takes
            // queued intents one at a time on a worker thread, so handling CANCEL here is what
            // lets it reach a load or expand already in progress.
            if ("com.fenbefen.videolaguanak.sekolahminggu.Audio103399.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service whatever is still queued, and onDestroy then cancels
                // the expander, and the store too unless a save is under way.
                stopSelf();
            }
        }
        // super still queues the intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
