package com.dev.app.diana.hadda;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for loading and expanding Playlists in a background thread and saving them to a file.
 */
public class Audio471660_PlaylistManager extends IntentService {
    // Actions supported by this service
    private static final String ACTION_PREFIX = "com.dev.app.diana.hadda.Audio471660.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * ACTION_CANCEL takes effect in onStartCommand, which runs on the main thread, so it can reach
     * a request already running on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Intent Extras supported by this service
    private static final String EXTRA_PREFIX = "com.dev.app.diana.hadda.PlaylistManager.";
    /**
     * Extras use a prefix without the Audio471660 part, unlike actions and broadcasts, so senders
     * and readers must use these constants rather than the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * 0 or less always loads from the file. A positive value is the largest accepted file age.
     * When the extra is missing, the limit is DEFAULT_MAX_AGE_MILLISECS, which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Shared Preference keys strings supported by this service
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    /**
     * Stored under PREFS_NAME, which is the action prefix without its trailing dot:
     * "com.dev.app.diana.hadda.Audio471660.PlaylistManager". The stored value is a PlaylistStatus
     * constant name.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Default values for supported Intent Extras
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    // Playlist currently in progress or displayed
    private static Playlist currentPlaylist = null;

    // For loading and saving playlists
    private volatile Playlist.PlaylistLoader loader;

    // For expanding playlists
    private volatile Playlist.PlaylistExpander expander;

    // Specifies status of playlist operation in progress
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set true to cancel the current operation
    private volatile boolean cancelled;

    /**
     * For broadcasting messages to registered receivers in this application
     */
    private LocalBroadcastManager broadcaster;

    /***************
     * Constructor *
     ***************/

    /**
     * Creates an IntentService.
     */
    public Audio471660_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super(Audio471660_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load the Playlist associated with the specified file.
     *
     * @param context the context to use
     * @param filename the full path to the file
     *
     * @return an intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        // Create intent to open an existing playlist file
        intent = new Intent(ACTION_LOAD, null, context, Audio471660_PlaylistManager.class);

        // Set intent extra to store the full path to the file
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set intent extra to set the maximum file age (0 or less = always load from the file, >0 = maximum age in milliseconds)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        // Return intent created
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when open() was cancelled or
     * failed. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist;

        // Initialize values to return
        playlist = null;

        // Create playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Try to open an existing file and read the playlist
            try {
                long timeNow;

                // Get current time
                timeNow = System.currentTimeMillis();

                // Open the file (if it exists) and get the last modified date of the playlist
                loader.open(this, filename);
                // Cancel or failure here raises no exception, so null is returned and the status
                // stays as the caller set it.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // Get the last modified time
                long ageMilliSecs;
                // Example: with maxAge 86,400,000 (one day) and a file modified 90,000,000 ms ago,
                // the result is STALE. A future timestamp gives a negative age, which is also
                // STALE. A maxAge of 0 skips the check.
                ageMilliSecs = loader.timestamp;

                // Get elapsed time since last modified
                ageMilliSecs = timeNow - ageMilliSecs;

                // Determine if the file is too old
                if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                    // The file is too old to load
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Load the playlist from the file
                    playlist = loader.getPlaylist(this);

                    // Update status
                    setStatus(PlaylistStatus.FRESH);

                    // Pass the playlist just successfully loaded to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // Indicate file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException is an IOException subclass, so it must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();
                // Update status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status of the current Playlist file operation
     *
     * @param context the context to use
     *
     * @return the status of the current Playlist file operation
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status, so callers can query it without the service instance. The
        // stored string must still name a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException, for example after a constant is renamed.
        PlaylistStatus status;
        SharedPreferences prefs;

        // Initialize values to return
        status = PlaylistStatus.UNKNOWN;

        // Get this app's Shared Preferences
        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // Set status from shared preferences
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
            return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist to return if requested later.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every service instance and by all callers in the
        // process.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
     * the same as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Update status
            setStatus(PlaylistStatus.SAVING);

            // Create a loader object so the playlist can be saved
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Save the playlist to the file
                    loader.save(this, filename);

                    // Return status
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the notification locally
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);

                    // Returning here skips the ERROR_SAVING status and the error broadcast below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Update status
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, which onDestroy and broadcastError read, and the stored copy, which
     * getStatus reads. commit() writes synchronously, so the new value is stored before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Set new status
        this.status = status;

        // Update new status in shared preferences
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must be called first for the error to carry the
     * right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current Playlist being worked with.
     *
     * @return the current Playlist being worked with (which may be null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        // An expansion counts as loading here, and isSaving also counts it as saving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service context is not attached yet in the constructor. Every
        // notification path relies on this field being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loads and expansions if they are in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isSaving())) {
            // Only a load that is opening or reading gets cancelled, and never while the status is
            // SAVING, so destroy does not cancel a save in progress.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that
     * runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same Service from Activities, but will not
     * hold up anything else in the application.
     *
     * @param intent The {@link android.content.Intent} requested
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time, in arrival order, on the worker thread. The status, loader,
        // expander and cancelled fields are volatile because onStartCommand and onDestroy touch
        // them from the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                String filename;
                long maxAge;

                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get extras for the request
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit. createLoadIntent always sends 0, which
                // means no age limit.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Check for invalid file path
                if ((filename == null) || ("".equals(filename))) {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Passing on a null filename is allowed, because broadcastError leaves out the
                    // filename extra when it is null.
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist from a file
                    playlist = loadPlaylist(filename, maxAge);

                    // If the load or expansion was cancelled, broadcast that fact
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is checked before the result, so a cancelled request
                        // reports CANCELLED_LOADING even if a playlist came back.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // The playlist was loaded
                        if (playlist != null) {
                            // Broadcast the notification locally
                            Intent localIntent = new Intent();
                            // The current playlist is set before the notification goes out, so
                            // getCurrentPlaylist already returns this playlist to receivers.
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Return the playlist to the caller
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Broadcast that the playlist was not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why nothing loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when open() was cancelled or failed
                        // without an exception.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                boolean doSave;
                String filename;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                Playlist playlist;
                Playlist template = null;
                Resources resources;
                String[] files, titles, descriptions, trackTypes;

                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Make sure there is a template to expand
                template = getCurrentPlaylist();
                // The current playlist is the template. Without one, the request ends in
                // ERROR_EXPANDING and carries neither a filename nor a playlist id.
                if (template != null) {
                    // Get extras for request
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids must be sent. The default 0 is never a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    doSave = false;
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Initialize to indicate playlist not expanded
                    playlist = null;

                    // Only a cancel that arrived before this point is caught here. Later cancels
                    // are seen through expander.isCancelled() below.
                    if (cancelled) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else if (template != null) {
                        // Get resources to read string arrays
                        resources = getResources();
                        if (resources != null) {
                            // Create playlist expander object so the template can be expanded
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null) {
                                // Read files from a resources file
                                files = resources.getStringArray(filesResId);

                                // Read titles from a resources file
                                titles = resources.getStringArray(titlesResId);

                                // Read descriptions from a resources file
                                descriptions = resources.getStringArray(descriptionsResId);

                                // Read track types from a resources file
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the template's properties to the expander
                                expander.author = template.author;
                                // These template properties are copied before expand() runs.
                                expander.description = template.description;
                                expander.artwork = template.artwork;
                                expander.type = template.type;

                                // Expand the template
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                playlist = playlist != null ? playlist.copy() : null;
                            }
                        }
                    }

                    // If the expansion was cancelled, broadcast that fact
                    if ((expander != null) && expander.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    }
                    else if (playlist != null) {
                        // The playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast the notification locally
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Return the playlist to the caller
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Runs after the current playlist is replaced, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            // Save the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, template.id);
                    }
                }
                else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so these flags reach a request that
        // is already running. The cancel intent is still queued and does nothing in
        // onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Flag the cancellation
            cancelled = true;

            // Cancel the load if it is in progress
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expansion if it is in progress
            if (expander != null) {
                expander.cancel();
            }

            // Attempt to stop the service from doing anything further
            stopSelf();
        }

        // The super call queues the intent for onHandleIntent. Skipping it would drop every
        // request.
        return super.onStartCommand(intent, flags, startId);
    }
}
