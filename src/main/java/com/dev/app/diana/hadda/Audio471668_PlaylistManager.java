/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can read
 * progress from any ContextWrapper. Results go out as local broadcasts: success carries the
 * filename or playlist id, and failure carries the status name. Loaded or expanded playlists are
 * also handed to AudioService and kept in the static currentPlaylist. Expand and save work on
 * whatever currentPlaylist holds, so a load or setCurrentPlaylist must come before them, while a
 * cancel intent is caught in onStartCommand and flags the running loader or expander.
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
 * An {@link IntentService} subclass for managing playlist-related operations,
 * such as loading, expanding and saving.

 */
public class Audio471668_PlaylistManager extends IntentService {
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; it is never reset, so every later load or expand handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the most recent expand request, kept so a cancel or onDestroy can stop it while
     * it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private static final String APP_PKG = "com.dev.app.diana.hadda";
    private static final String PKG = APP_PKG + ".Audio471668";
    private static final String PREFS_NAME = PKG + ".PlaylistManager";

    /**
     * Static, so it is shared by every instance of the service; it is the source for expand and
     * save and is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted, whereas an intent without the extra
     * gets one day.
     */
    static Intent createLoadIntent(Context context, String saveFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio471668_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, saveFilename);
        intent.putExtra(EXTRA_MAX_AGE,
                0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or the file is stale, missing or
     * unreadable. Stale, missing and unreadable set STALE, NOT_FOUND or ERROR_LOADING, while
     * cancel or failure leave the status as the caller set it.
     */
    private Playlist loadPlaylist(String saveFilename, long maxAgeMillisecs) {
        // Create PlaylistLoader object (handles the loading)
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before the file is read, so the time spent reading does not add to the
            // computed age.
            long currentTime = System.currentTimeMillis();

            // Load the playlist from the file
            loader.open(this, saveFilename);

            // Don't proceed if the load was cancelled or failed
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // Timestamp filled in by open; it is only valid after the cancel and failure check
            // above.
            long loadTime = loader.timestamp;

            // Proceed only if the maximum age wasn't exceeded
            long ageMillisecs = currentTime - loadTime;
            // Example: max 86400000, now 1000000000, timestamp 900000000 gives age 100000000,
            // which is over the limit, so STALE. A timestamp ahead of the clock gives a negative
            // age and is also STALE. A max of 0 or below skips the check.
            if (maxAgeMillisecs > 0) {
                if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // Get playlist from loader
            playlist = loader.getPlaylist(this);

            // Update status
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key is absent; valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistSettings = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            if (playlistSettings.contains("STATUS")) {
                String statusStr = playlistSettings.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Name of this class's preferences file followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Request actions: LOAD, SAVE and EXPAND are dispatched in onHandleIntent, and CANCEL is
     * handled in onStartCommand.
     */
    private static final String ACTION_LOAD =
            PKG + ".PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            PKG + ".PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            PKG + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            PKG + ".PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            PKG + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            PKG + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            PKG + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PKG + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR =
            PKG + ".PlaylistManager.broadcast.ERROR";


    /**
     * Extra keys are built from APP_PKG, not PKG like the actions, so senders and receivers must
     * use these exact constants.
     */
    private static final String EXTRA_STATUS =
            APP_PKG + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            APP_PKG + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            APP_PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            APP_PKG + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            APP_PKG + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID =
            APP_PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID =
            APP_PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            APP_PKG + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND =
            APP_PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio471668_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio471668_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio471668_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast path below can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isReading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, and an IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        if ((playlist != null) &&
                (saveFilename != null) && !("".equals(saveFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel arriving now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);

                // Notify completion
                setStatus(PlaylistStatus.SAVED);
                Intent allDoneIntent = new Intent();
                allDoneIntent.setAction(ACTION_PLAYLIST_SAVED);
                allDoneIntent.addCategory("android.intent.category.DEFAULT");
                allDoneIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(allDoneIntent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they answer for the last
     * setStatus of any instance, and a value written by a stopped service remains until the next
     * write.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The field is set first so broadcasts read the new value; commit writes synchronously, so a
     * readStatus right afterwards sees the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences playlistSettings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor editor = playlistSettings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String saveFilename, String playlistId) {
        Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_ERROR);
        message.addCategory("android.intent.category.DEFAULT");
        message.putExtra(EXTRA_STATUS, status.name());
        if (saveFilename != null) {
            message.putExtra(EXTRA_FILENAME, saveFilename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes queued intents one at a time on the worker, so catching cancel here reaches the
        // job already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio471668_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still queued by the superclass, but it matches no branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check so status queries reflect the
                // request at once.
                setStatus(PlaylistStatus.LOADING);

                // Try to load an existing playlist
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                        86400000L);
                if ((saveFilename == null) || ("".equals(saveFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(saveFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(saveFilename, maxAgeMillisecs);
                // Checked after the load returns, so a cancel overrides its outcome: a playlist
                // loaded before the flag was seen is not stored in currentPlaylist, although
                // AudioService has already received it.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(saveFilename, null);
                    return;
                }

                // Create a completion intent, which will be broadcasted once
                // the status has been set
                String completionAction;
                if (playlist != null) {
                    completionAction = ACTION_PLAYLIST_LOADED;
                } else {
                    completionAction = ACTION_PLAYLIST_NOT_LOADED;
                }
                Intent allDoneIntent = new Intent();
                allDoneIntent.setAction(completionAction);
                allDoneIntent.addCategory("android.intent.category.DEFAULT");
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or see
                // LOADING when the loader reported failure.
                if (completionAction.equals(ACTION_PLAYLIST_NOT_LOADED)) {
                    allDoneIntent.putExtra(EXTRA_STATUS, status.name());
                    allDoneIntent.putExtra(EXTRA_FILENAME, saveFilename);
                    broadcastManager.sendBroadcast(allDoneIntent);
                    return;
                }
                if (playlist != null) {
                    currentPlaylist = playlist;
                    allDoneIntent.putExtra(EXTRA_FILENAME, saveFilename);
                    allDoneIntent.putExtra(EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                    broadcastManager.sendBroadcast(allDoneIntent);
                }
            } else if (Audio471668_PlaylistManager.ACTION_EXPAND.equals(
                    action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Check current playlist status
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = sourcePlaylist.id;

                // Each resource id falls back to 0 when the intent lacks the extra.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID,
                        0);
                final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID,
                        0);
                final String saveFilename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // True only when the extra is set and the filename is not empty; a null filename
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpand =
                        (!"".equals(saveFilename)) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPAND, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and name, then copies author,
                        // description, artwork and type before tracks are added from the four
                        // string arrays.
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (expander != null) {
                            final String[] trackFiles =
                                    resources.getStringArray(filesResId);
                            final String[] trackTitles =
                                    resources.getStringArray(titlesResId);
                            final String[] trackDescriptions =
                                    resources.getStringArray(descsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(typesResId);
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.type = sourcePlaylist.type;

                            expandedPlaylist = expander.addTracks(trackFiles,
                                    trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel can arrive through onStartCommand while addTracks or build runs, so the
                // expander is checked again afterwards.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Create a completion intent, which will be broadcasted once
                // the status has been set
                String completionAction;
                if (expandedPlaylist != null) {
                    // EXPANDED is set before the hand-off and the broadcast, so receivers that
                    // query the status already see it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist to the audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    completionAction = ACTION_PLAYLIST_EXPANDED;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                Intent allDoneIntent = new Intent();
                allDoneIntent.setAction(completionAction);
                allDoneIntent.addCategory("android.intent.category.DEFAULT");
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    allDoneIntent.putExtra(
                            EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(allDoneIntent);
                }

                // Should we save the playlist after expanding?
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the loaded playlist
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            }
        }
    }
}
