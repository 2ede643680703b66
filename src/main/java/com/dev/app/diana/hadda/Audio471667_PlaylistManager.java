/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus, and reports outcomes through local broadcasts.
 * onHandleIntent dispatches on the intent action to loadPlaylist, to a PlaylistExpander fed from
 * resource arrays, or to savePlaylist. setStatus keeps the status in a field and also persists it
 * to shared preferences, so static helpers such as readStatus and isLoading can answer for other
 * components without a service instance. The static currentPlaylist is the state shared between
 * requests: a successful load sets it, an expand reads and replaces it, and a save writes it out.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * and expander while the worker is still busy.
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

/**
 * An IntentService subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 */
public class Audio471667_PlaylistManager extends IntentService {

    /**
     * Loader used for the latest load or save operation.
     */
    private volatile Playlist.PlaylistLoader
        loader;

    /**
     * Expander used for the latest expand operation.
     */
    private volatile Playlist.PlaylistExpander
        expander;

    /**
     * Flag indicating that a cancel request was received.
     */
    private volatile boolean
        cancelled;

    /**
     * Current in-memory Playlist representation of the most recent Playlist
     * successfully loaded. Stored so that it can be retrieved by other classes.
     */
    private static Playlist
        currentPlaylist;

    /**
     * Local Broadcast manager used to relay information back to interested
     * Activities in the app.
     */
    private LocalBroadcastManager
        broadcaster;

    /**
     * Current {@link PlaylistStatus} of the latest Playlist operation
     * attempted.
     *
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus
        status =
            PlaylistStatus.UNKNOWN;

    /**
     * Intent actions handled by this service.
     */
    private static final String
        ACTION_LOAD =
            getActionPrefix() + "action.LOAD",
        ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND",
        ACTION_SAVE =
            getActionPrefix() + "action.SAVE",
        ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Receivers match on these full strings, which share the prefix of the request actions.
     */
    private static final String
        ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED",
        ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
        ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED",
        ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys are plain literals rather than built from getActionPrefix, so senders and readers
     * must use these exact strings.
     */
    private static final String
        EXTRA_FILENAME =
            "com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID =
            "com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS =
            "com.dev.app.diana.hadda.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID =
            "com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =
            "com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds a LOAD request for filename that loads regardless of the stored playlist's age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent
            i =
            new Intent(ACTION_LOAD, null, context, Audio471667_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public Audio471667_PlaylistManager() {
        super("Audio471667_PlaylistManager");
    }

    /**
     * Opens filename through a fresh loader kept in the loader field, so onStartCommand and
     * onDestroy can cancel it mid-read, and returns the playlist or null. Null comes back with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with status left unchanged when the loader
     * reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist
            result =
            null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The clock is read before open, so the age is measured from when the request
                // began rather than after a slow read.
                long
                    now =
                    System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open returns null without changing status; the caller's
                // cancellation checks or its NOT_LOADED broadcast deal with it.
                if (loader.isCancelled() || loader.isFailed()) {
                    return result;
                }
                long
                    age =
                    now - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago is stale, and a timestamp later than now gives a negative age and is stale
                // too. A maxAgeMillis of 0 skips both tests.
                if (maxAgeMillis > 0L &&
                    (age < 0L || age > maxAgeMillis)) {
                    // Playlist is stale: after so long it needs to be reloaded.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // AudioService is told about the playlist here, before the caller broadcasts it or
                // stores it as currentPlaylist.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status last persisted by setStatus from the same preferences file, giving UNKNOWN
     * when nothing was stored. A stored string that names no PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus
            result =
            PlaylistStatus.UNKNOWN;

        SharedPreferences
            prefs =
            contextWrapper.getSharedPreferences("com.dev.app.diana.hadda.Audio471667.PlaylistManager",
                                                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Called from the static field initializers above, so it must return its value without relying
     * on instance state or on static fields initialized after them.
     */
    public static String getActionPrefix() {
        return "com.dev.app.diana.hadda.Audio471667.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio471667_PlaylistManager.currentPlaylist =
            playlist;
    }

    /**
     * Writes playlist to filename through a new loader held in the loader field, then broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING plus an error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While status is SAVING, onDestroy leaves the loader alone, so this write is not flagged
        // as cancelled by a service shutdown.
        setStatus(PlaylistStatus.SAVING);
        try {
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent
                broadcast =
                new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name under STATUS in the file that readStatus
     * reads. commit writes synchronously, so a receiver that calls readStatus after a later
     * broadcast sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // persist the status so that other components can read it
        SharedPreferences
            prefs =
            getSharedPreferences("com.dev.app.diana.hadda.Audio471667.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor
                ed =
                prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // Commit the edits!
                ed.commit();
            }
        }
    }

    /**
     * Sends ACTION_BROADCAST_ERROR carrying the current status name, so callers must call
     * setStatus first. filename and playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent
            broadcast =
            new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,
                           status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the static playlist shared by all instances; it is null until a load succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so a value left by a process that
     * stopped mid-operation stays until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus
            status =
            readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so this is true during either a load or an expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus
            status =
            readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is under way; a plain load does not count.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        PlaylistStatus
            status =
            readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, and IntentService calls onCreate before handing
        // any intent to the worker thread.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a loader still reading or saving
        // is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // For unfinished loads, set the loader's state to cancelled.
                if (loader.isReading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander that is running or still pending is asked to cancel.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch sets its status
     * first, so isLoading, isExpanding and isBusy reflect the work under way.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String
                action =
                intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String
                    filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day (86,400,000 ms);
                // createLoadIntent always sends 0 to turn the check off.
                long
                    maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        1000L * 60L * 60L * 24L /* 1 day in milliseconds */);
                // The filename is checked after LOADING is persisted, so a bad request still moves
                // status on to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist
                    playlist =
                    loadPlaylist(filename, maxAge);
                // cancelled is set on the main thread by onStartCommand while the worker may be
                // inside loadPlaylist, so it is volatile and is checked after the load returns.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The loader or the expander may have been cancelled meanwhile.
                if ((loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // expander still holds the one from the latest expand, if any, so its
                    // cancelled state also ends this load as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is replaced only on success, so a failed or stale load keeps the
                // previous playlist for EXPAND and SAVE.
                if (playlist != null) {
                    // time to tell whoever wants to know about the newly loaded
                    // playlist.
                    if (playlist != null) {
                        // Good, we have a Playlist, so relay that by LocalBroadcast.
                        Intent
                            broadcast =
                            new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded Playlist for other classes.
                        currentPlaylist =
                            playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Bad, we don't have a Playlist, so relay that by LocalBroadcast.
                    Intent
                        broadcast =
                        new Intent();
                    // The status sent here tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader failed or was cancelled without throwing.
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS,
                                       status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist
                    target =
                    currentPlaylist;
                // EXPAND works on the playlist kept by an earlier load or expand; with none, it
                // fails before reading any extras.
                if (target == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist
                    newPlaylist =
                    null;
                String
                    playlistId =
                    target.id;
                // Missing ids default to 0, which is never a valid resource id, so callers must
                // send all four arrays for getStringArray to succeed.
                int
                    filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID,
                                       0),
                    titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                       0),
                    descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                       0),
                    trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                       0);
                String
                    filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean
                    saveAfterExpand =
                    !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                               false);
                // A cancel that arrived before this request was handled skips the expansion
                // entirely.
                if (cancelled) {
                    // Uh oh, cancelled!
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (target != null) {
                    Resources
                        res =
                        getResources();
                    if (res != null) {
                        // The new expander goes into the field before the arrays are read, so
                        // onStartCommand and onDestroy can cancel it during addTracks and build.
                        expander =
                            new Playlist.
                                PlaylistExpander(target.id, target.name);
                        if (expander != null) {
                            String[]
                                files =
                                res.getStringArray(filesResId),
                                titles =
                                res.getStringArray(titlesResId),
                                descriptions =
                                res.getStringArray(descriptionsResId),
                                trackTypes =
                                res.getStringArray(trackTypesResId);
                            // The expander takes the target's id, name, author, type, description
                            // and artwork; the tracks handed to it come only from the four
                            // resource arrays.
                            expander.author = target.author;
                            expander.type = target.type;
                            expander.description = target.description;
                            expander.artwork = target.artwork;
                            newPlaylist =
                                expander.addTracks(files,
                                                   titles,
                                                   descriptions,
                                                   trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is caught here after the fact; the result is
                // discarded and currentPlaylist keeps the target.
                if (expander != null && expander.isCancelled()) {
                    // Uh oh, cancelled!
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // Expand successful! Huzzah!
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast goes out
                    // and before currentPlaylist is swapped.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // Good, we have an expanded Playlist, so relay that by LocalBroadcast.
                        Intent
                            broadcast =
                            new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the expanded Playlist for other classes.
                        currentPlaylist =
                            newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Should we save the playlist we just generated?
                    if (saveAfterExpand) {
                        // Saving comes after the EXPANDED broadcast, so receivers get that first
                        // and then PLAYLIST_SAVED or an error.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    // A null result, for example when getResources returned null, ends as
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the filename and playlist are checked; savePlaylist
                // sets it again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String
                    filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                final Playlist
                    p =
                    currentPlaylist;
                // Saves whatever playlist is current when this request is handled, which may be
                // one produced by an earlier EXPAND in the queue.
                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches the loader and expander while the worker is still busy.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String
                action =
                intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled =
                    true;
                // Setting the state directly flags whichever load or save the loader belongs to;
                // loadPlaylist and onHandleIntent read it through isCancelled.
                if (loader != null) {
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // for anything still running.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it, and onHandleIntent treats it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
