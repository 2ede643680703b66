/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through LocalBroadcastManager broadcasts. Each step
 * records a PlaylistStatus both in the status field and in private preferences, so static helpers
 * such as isLoadingOrExpanding can query progress from other components without holding this
 * instance. The latest loaded or expanded playlist is kept in the static currentPlaylist, which
 * later expand and save requests read. A cancel request is handled in onStartCommand on the main
 * thread rather than being queued, and the volatile loader, expander and cancelled fields carry
 * that signal to the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio471653_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance: it is set by a successful load or expand, or
     * by setCurrentPlaylist, and is the input of every ACTION_EXPAND and ACTION_SAVE request.
     */
    private static Playlist currentPlaylist;

    // task loading or saving a playlist
    private volatile Playlist.PlaylistLoader loader;
    // task expanding a playlist
    private volatile Playlist.PlaylistExpander expander;
    // status of the playlist manager, also stored in preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // flag indicating the playlist manager is being cancelled
    private volatile boolean cancelled;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Every action and broadcast name begins with the string returned by getActionPrefix;
     * ACTION_CANCEL is acted on in onStartCommand, and the other actions are acted on in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix
     * does not match them.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dev.app.diana.hadda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each outcome is broadcast as its own action in CATEGORY_DEFAULT; BROADCAST_ERROR carries the
     * status name in EXTRA_STATUS so receivers can tell which failure happened.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dev.app.diana.hadda.Audio471653.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the single PREF_STATUS entry written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_FILENAME = "com.dev.app.diana.hadda.Audio471653.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio471653_PlaylistManager() {
        super("Audio471653_PlaylistManager");
    }

    // creates an Intent that loads a playlist from the given filename, without an age limit
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent that lacks
        // this extra instead gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // loads the playlist from the given file and returns it, or null if it
    // couldn't be loaded or is older than maxAgeMillis
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the shared field so that onStartCommand and onDestroy, which run on the main
        // thread, can mark this load as cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTimestamp = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader was cancelled or failed, nothing is returned and the status
                // stays LOADING; onHandleIntent then reports either CANCELLED_LOADING or a
                // not-loaded broadcast.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillis = loadTimestamp - loader.timestamp;
                    // A non-positive limit skips the age check. For example, with a limit of 1000
                    // and a file timestamp 1500 ms before the load began, the age is 1500 and the
                    // file is STALE; a timestamp later than the load start gives a negative age
                    // and is also STALE.
                    if (maxAgeMillis > 0) {
                        if (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // AudioService is notified here, before onHandleIntent sets currentPlaylist
                    // and sends the loaded broadcast.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // reads the status from preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The preference stores an enum constant name written by setStatus; valueOf throws
                // if the stored text is not a PlaylistStatus name.
                readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    // returns the common prefix used for actions supported by the playlist manager
    public static String getActionPrefix() { return "com.dev.app.diana.hadda.Audio471653.PlaylistManager."; }

    // sets the current playlist to the given playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // saves the given playlist to the given filename
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps an existing playlist for writing and replaces any earlier loader
            // in the shared field; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    result = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both rejected arguments and an IOException; the filename, even when null, is
        // passed on and is added to the broadcast only when non-null.
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // sets the status and stores it in preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes the preferences synchronously, so a readStatus call in another component
        // sees the new value as soon as this method returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // broadcasts an error status, along with the given filename and playlistId
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so every caller must call setStatus before
        // broadcastError for the broadcast to carry the right error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // returns the current playlist
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // returns true if the given context wrapper reads the status from preferences as EXPANDING
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // returns true if the given context wrapper reads the status from preferences as either LOADING or EXPANDING
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // returns true if the given context wrapper reads the status from preferences as either SAVING or EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every report is sent through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any running/pending loaders or expanders
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isSaving())) {
            // Reached only when the loader is reading, or is saving while the status is not
            // SAVING; a save that is still in progress is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stops an expansion that is running or pending when the service is torn down.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so that isLoadingOrExpanding reports true to other components for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                // load a playlist from the given filename, broadcast the loaded playlist as an intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day, the default limit when the intent omits the extra;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Also checks an expander left over from an earlier expand request, since a
                    // cancel marks both objects.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = (loadedPlaylist != null) ? new Intent() : null;
                            if (loadedIntent != null) {
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                // set the current playlist
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                // Receivers get only the filename and playlist id; the playlist
                                // itself is read back through getCurrentPlaylist.
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // Sent when the file was missing, stale, unreadable or failed;
                            // EXTRA_STATUS holds the status loadPlaylist left, which is still
                            // LOADING if the loader failed without throwing.
                            Intent unloadedIntent = new Intent();
                            unloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            unloadedIntent.putExtra(EXTRA_STATUS, status.name());
                            unloadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(unloadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from currentPlaylist, so a load or setCurrentPlaylist
                // must come first or the request ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String originalPlaylistId = playlist.id;
                    // All four resource ids are a precondition: an absent extra becomes 0, which
                    // getStringArray cannot resolve to an array.
                    final int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int mediaTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int mediaDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mediaTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save even when the flag is set; a null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel already received before the expansion starts ends the request here,
                    // reporting the id of the current playlist.
                    if (cancelled) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the original id and name, and the lines below
                                // copy artwork, author, type and description, so the expanded
                                // playlist keeps the original metadata.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(mediaFilesResId);
                                    String[] titles = resources.getStringArray(mediaTitlesResId);
                                    String[] descriptions = resources.getStringArray(mediaDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(mediaTrackTypesResId);
                                    expander.artwork = playlist.artwork;
                                    expander.author = playlist.author;
                                    expander.type = playlist.type;
                                    expander.description = playlist.description;
                                    // The four arrays go to addTracks in parallel, presumably
                                    // entry by entry, and build produces the expanded playlist.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel that arrives during expansion is
                    // reported as cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // AudioService has already been notified at this point; currentPlaylist is
                        // replaced before the broadcast so receivers that query it see the
                        // expanded playlist.
                        Intent expandedIntent = (expandedPlaylist != null) ? new Intent() : null;
                        if (expandedIntent != null) {
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // set the current playlist
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving afterwards moves the status on from EXPANDED to SAVED or
                        // ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or build returned null; the
                        // error carries the id captured before expansion.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; otherwise it
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist to the given filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel runs here on the main thread because onHandleIntent handles intents one
            // after another and would reach it only after the current task had finished.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is read by onHandleIntent before and after a load or expansion, while
                // the loader and expander are also marked so that running work can stop.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed to IntentService, which queues it for
        // onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
