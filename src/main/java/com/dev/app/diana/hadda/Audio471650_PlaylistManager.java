/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, then reports each
 * outcome as a local broadcast. Every phase is recorded as a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers without a service instance. LOAD reads a saved copy through PlaylistLoader and keeps it
 * only if it is young enough. EXPAND rebuilds the static currentPlaylist from four string-array
 * resources through PlaylistExpander and can chain into a save. SAVE writes currentPlaylist, and
 * CANCEL is handled early in onStartCommand so it can stop a job already running.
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

public class Audio471650_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker; each job replaces them with a fresh instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the worker checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared by LOAD, EXPAND and SAVE as well
     * as by callers of the static accessors.
     */
    private static Playlist currentPlaylist;

	public Audio471650_PlaylistManager()
	{
		super("Audio471650_PlaylistManager");
	}

    /**
     * Puts a max age of 0 into the intent, so loadPlaylist accepts a saved copy of any age;
     * without that extra onHandleIntent would use 86400000 ms, which is 24 hours.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.LOAD", null, context, Audio471650_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; STALE, NOT_FOUND, ERROR_LOADING, a
     * cancelled loader or a failed loader all give null. For example, with maxAgeMillis 86400000
     * and a copy saved 10 hours ago, ageMillis is 36000000, so the copy is FRESH. A timestamp in
     * the future makes ageMillis negative, which is STALE under a positive max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before open, so time spent reading the file is not counted in the copy's
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long ageMillis = nowMillis - loader.timestamp;
                    // a non-positive max age accepts a saved copy of any age
                    if(maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis)
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } 
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler has to stay
                // ahead of the general one for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the stored status rather than the field, so it works from any ContextWrapper. An
     * absent key gives UNKNOWN, and a stored string that is not a constant name makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences("com.dev.app.diana.hadda.Audio471650.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.dev.app.diana.hadda.Audio471650.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save leaves success false.
     * That path sets ERROR_SAVING and then sends ERROR, so the broadcast carries ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                success = true;
                // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver that calls
                // readStatus already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        if(!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so a broadcastError call that follows reads the new status
        // even if the preferences are unavailable.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.dev.app.diana.hadda.Audio471650.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null)
        {
            android.content.SharedPreferences.Editor ed = sp.edit();
            if(ed != null)
            {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other is* helpers, this reads the persisted status, so it reflects the last
     * setStatus in any instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is under way, a loader that is reading or saving is marked CANCELLED. A
        // running or pending expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && loader != null)
            if(loader.isReading())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            else
            if(loader.isSaving())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty request still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is dropped with CANCELLED_LOADING. A cancelled expander left from an
                    // earlier EXPAND also counts.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else
                    {
                        // STATUS says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader reported failure without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist has to come
                // first; if there is none the request ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // handed to addTracks in files, titles, descriptions, track-types order.
                    int filesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only a non-empty filename can enable the chained save. A null filename still
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // The flag is checked once before building; a cancel that arrives during
                    // addTracks is caught afterwards through expander.isCancelled.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null)
                            {
                                String filesSource[] = resources.getStringArray(filesResId);
                                String titlesSource[] = resources.getStringArray(titlesResId);
                                String descSource[] = resources.getStringArray(descResId);
                                String trackTypesSource[] = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the id, name and metadata of the
                                // current one, and only its tracks come from the resources.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.type = playlist.type;
                                expandedPlaylist = expander.addTracks(filesSource, titlesSource, descSource, trackTypesSource).build();
                            }
                        }
                    }
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expandedPlaylist != null)
                    {
                        // EXPANDED is stored and AudioService is told before PLAYLIST_EXPANDED is
                        // sent. The optional save then moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // No current playlist exists, so the ERROR broadcast carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME"));
            } else
            if("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.CANCEL".equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach a job the
        // worker is still running.
        if(intent != null)
        {
            String action = intent.getAction();
            // Sets the flag, cancels the live loader and expander, then calls stopSelf, which
            // leads to onDestroy repeating the cancellation. The intent is still passed to super,
            // and when it is handled later in onHandleIntent it does nothing.
            if("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
