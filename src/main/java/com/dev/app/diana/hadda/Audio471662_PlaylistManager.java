/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts whose actions start with
 * BROADCAST_PREFIX. Progress is kept both in the volatile status field, which broadcasts report,
 * and in a private SharedPreferences entry, which the static query methods read from any context.
 * The static currentPlaylist links the actions: a load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it out. So an expand or save needs an earlier
 * successful load or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand on
 * the main thread, which flags the running loader and expander and stops the service.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471662_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.dev.app.diana.hadda.Audio471662.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dev.app.diana.hadda.Audio471662.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dev.app.diana.hadda.Audio471662.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dev.app.diana.hadda.Audio471662.PlaylistManager.action.SAVE";
    /**
     * Every broadcast action is this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, so receivers must register the full strings.
     */
    private static final String BROADCAST_PREFIX = "com.dev.app.diana.hadda.Audio471662.PlaylistManager.broadcast.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dev.app.diana.hadda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_FILENAME = "com.dev.app.diana.hadda.Audio471662.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; only onStartCommand sets it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is also reachable from the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio471662_PlaylistManager() {
        super("Audio471662_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the preferences keep whatever was last
        // written until updateStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context callingContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, callingContext, Audio471662_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status set to match. If
     * the loader itself reports cancelled or failed, it also returns null but leaves the status as
     * the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can mark it cancelled while a read
        // is in progress.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    long fileAge = currentTimeMillis - this.loader.timestamp;
                    // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms in the past,
                    // fileAge is 90000000 and the file is STALE. A negative age, meaning a
                    // timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN, but a stored string that names no constant makes valueOf
        // throw IllegalArgumentException.
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets a caller provide the playlist that a later EXPAND or SAVE intent works on, without
     * loading it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This reads the persisted status, so a LOADING or EXPANDING value written by an instance that
     * ended before its next update still counts as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, which is ready because onCreate runs before
        // any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving;
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // passing through SAVING here.
        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        } else {
            updateStatus(PlaylistStatus.SAVING);
            errorSaving = false;
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    errorSaving = true;
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads this.status. commit writes
     * synchronously, so a readStatus right after sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so every caller runs updateStatus first; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_PREFIX + "ERROR");
        errIntent.addCategory("android.intent.category.DEFAULT");
        errIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errIntent);
    }

    public static String getActionPrefix() {
        return "com.dev.app.diana.hadda.Audio471662.PlaylistManager.";
    }

    @Override
    public void onDestroy() {
        // The loader is flagged only when the status is not SAVING and the loader is reading or
        // saving, so a save that is already running under SAVING is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isReading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending expander is cancelled too, not just a running one.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 86400000 ms, one day, is treated as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and wins over a loaded playlist, which is
                // then dropped. A cancelled expander left in the field by an earlier expand on
                // this instance counts as well.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    if (playlist != null) {
                        // currentPlaylist is replaced only on a successful load.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported failure without an exception.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist;
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in memory; without one, the branch ends at
                // ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, so the intent must carry valid ids for all
                    // four string arrays read below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null filename still passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the source's id and name, and the
                                // following lines copy its artwork, description, author and type.
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] desc = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    this.expander.artwork = sourcePlaylist.artwork;
                                    this.expander.description = sourcePlaylist.description;
                                    this.expander.author = sourcePlaylist.author;
                                    this.expander.type = sourcePlaylist.type;
                                    expandedPlaylist = this.expander.addTracks(files, titles, desc, types).build();
                                }
                            }
                        }
                    }
                    // If the expander was cancelled during the build, the result is dropped and
                    // CANCELLED_EXPANDING is reported with the source id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it becomes
                            // currentPlaylist and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The status then goes from EXPANDED to SAVING, and finally to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for input that savePlaylist goes on to reject as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent is handled here, before queueing, so it can take effect while the worker
        // thread is busy with an earlier intent. stopSelf then ends the service, and onDestroy
        // flags the loader and expander again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
