/*
 * Runs playlist loading, expanding and saving as queued requests, one at a time, on the
 * IntentService worker thread, and announces each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action to loadPlaylist, the expand branch or savePlaylist. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving queries can read it through any context. The static
 * lastPlaylist links the steps: a successful load or expand stores its result there, and expand
 * and save read it. Cancel requests skip the queue in onStartCommand, which sets a flag and
 * cancels the current loader and expander.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audio471655_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions sent through broadcastManager, so only receivers registered in this process
	 * see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by request and result intents; unlike the action strings, they lack the
	 * Audio471655 segment.
	 */
	private static final String EXTRA_FILENAME = "com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dev.app.diana.hadda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread; savePlaylist also reuses this field for its save wrapper.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the status; setStatus writes it together with the persisted "STATUS"
	 * preference, and broadcastError reports this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives the service instance; a later expand or save request works
	 * on whatever was stored here last.
	 */
	private static Playlist lastPlaylist = null; 
	
	/**
	 * Set only by onStartCommand and checked after a load and before an expand, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String PREFS_NAME = "com.dev.app.diana.hadda.Audio471655.PlaylistManager";
		
	public Audio471655_PlaylistManager() {
		// The name given to IntentService becomes the name of its worker thread.
		super("Audio471655_PlaylistManager");
	}
	
	/*package*/ static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471655_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so this intent loads the file
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored under the given filename.
	 * Returns <code>null</code> if it is older than <code>maxAgeMillis</code>
	 * (when that is positive), or if loading fails or is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        
        // Stored in the field before opening so a cancel arriving on the main thread can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        	try {
        		// Taken before open, so time spent opening does not count toward the age.
        		long now = System.currentTimeMillis();
        		
        		loader.open(this, filename);
        		if (loader.isCancelled() || loader.isFailed())
        			return playlist;
        		
        		long age = now - loader.timestamp;
        		
        		// A negative age means the saved timestamp lies in the future and counts as stale
        		// too; e.g. with maxAgeMillis 86400000 and a file saved 172800000 ms ago, the
        		// result is STALE and null.
        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		
        		playlist = loader.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		
        		// Hands the result to AudioService before onHandleIntent broadcasts it.
        		AudioService.onPlaylistLoaded(playlist);
        	} catch (FileNotFoundException e) {
        		// Status stays as set here and the caller sends it in its NOT_LOADED broadcast; if
        		// the loader reported cancelled or failed, no status is set and LOADING is sent.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
		return playlist;
	}
		
	public static String getPrefix() {
        // The same prefix that begins every action and broadcast string in this class.
        return "com.dev.app.diana.hadda.Audio471655.PlaylistManager.";
	}
	
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value persisted by setStatus, so it works from any component without a
		// reference to the running service.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		
		return status;
	}
	
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist; 
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist; 
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading because the expand branch builds a new playlist from the
		// last one.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as saving, since an expand request may save its result afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist, null filename or empty filename skips saving and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Wraps the playlist in a loader so the same save code path is used; onDestroy leaves
			// it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED); 
					intent.addCategory(Intent.CATEGORY_DEFAULT);     	        
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		// Both a rejected argument and an IOException from save end here, giving a single error
		// path.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is persisted before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);     	        
		// Carries the status current when the error is sent, which tells receivers which stage
		// failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here rather than in the constructor because the service Context is only usable
		// from onCreate on.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an in-progress read as cancelled when the service is torn down, but an ongoing
		// save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86400000 ms, which is 24 hours, are treated
				// as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// broadcast intent about load being done
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);     	        
						        lastPlaylist = playlist;
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);     	        
					        // The status here explains the miss, such as STALE, NOT_FOUND or
					        // ERROR_LOADING.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// grab last playlist
				Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist != null) {
	            	String expandingId = ((lastPlaylist != null) ? lastPlaylist.id : null);
	                Playlist expandedPlaylist = null;
	                
	            	// Each id names a string array resource; the expander pairs the arrays'
	            	// entries up as tracks.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save is requested only when the flag is set and the filename is not
					// empty; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =  (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist != null ? lastPlaylist.id : null);
						return;
					}
					else if (lastPlaylist == null)
						expandedPlaylist = null;
					else {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
				                String[] titles = resources.getStringArray(titlesResId);
				                String[] descriptions = resources.getStringArray(descriptionsResId);
			                	String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	// The expanded playlist keeps the source playlist's id, name and
			                	// metadata; only tracks are added.
			                	expander.author = lastPlaylist.author;
			                	expander.description = lastPlaylist.description;
			                	expander.artwork = lastPlaylist.artwork;
			                	expander.type = lastPlaylist.type;
			                	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that reached the expander while addTracks ran is reported instead
					// of any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// broadcast intent about expanding being done
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);     	        
						        Audio471655_PlaylistManager.lastPlaylist = expandedPlaylist;
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							
				            // Saving runs on this same worker thread after the EXPANDED broadcast,
				            // so status moves on to SAVING and then SAVED or ERROR_SAVING.
				            if (saveAfterExpanding) 
				            	savePlaylist(expandedPlaylist, filename);
						}
						else
					    {
		        	        setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandingId);
					    }
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request takes effect at once instead of waiting in the queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	// onStartCommand runs on the main thread as soon as the intent arrives, while
        	// onHandleIntent may still be busy on the worker thread.
        	cancelled = true;

			if (loader != null) 
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 

			if (expander != null) 
				expander.cancel(); 
			
			// stopSelf ends the service once the queue drains; onDestroy then cancels any loader
			// or expander still running.
			stopSelf();
		}
		
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
