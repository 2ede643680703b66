/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, choosing the job by
 * intent action in onHandleIntent and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus in shared preferences, so other components can ask through the static
 * helpers whether work is in progress without holding the service. The static sharedPlaylist holds
 * the last loaded or expanded playlist; expand and save read it, so they need a prior load, expand
 * or setSharedPlaylist call. Cancel requests are caught in onStartCommand on the main thread and
 * set flags or loader and expander state that the worker checks after each step.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471659_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy change the loader's state on the main thread
	 * while the worker thread is using it.
	 */
	private volatile
	Playlist.PlaylistLoader	loader;
	private volatile
	Playlist.PlaylistExpander	expander;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by this
	 * service instance reports as cancelled.
	 */
	private volatile boolean	cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	private static Playlist	sharedPlaylist;
	
	private static final String	prefsName = "com.dev.app.diana.hadda.Audio471659.PlaylistManager";
	
	private static final String	statusPrefName = "STATUS";
	
	// intent extras use a prefix without the class part
	private static final String	extraPrefix = "com.dev.app.diana.hadda.PlaylistManager.extra.";
	
	/**
	 * Actions and broadcasts are built on this prefix, so ACTION_LOAD is prefsName followed by
	 * ".action.LOAD".
	 */
	public static String	getPackagePrefix() { return prefsName+"."; }
	
	public static final String	
		ACTION_LOAD   = getPackagePrefix()+"action.LOAD",
		ACTION_EXPAND = getPackagePrefix()+"action.EXPAND",
		ACTION_SAVE   = getPackagePrefix()+"action.SAVE",
		ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";
	
	public static final String	
		EXTRA_FILENAME = extraPrefix+"FILENAME",
		EXTRA_PLAYLIST_ID = extraPrefix+"PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = extraPrefix+"MAX_AGE_MILLISECS",
		EXTRA_STATUS = extraPrefix+"STATUS",
		EXTRA_FILES_RES_ID = extraPrefix+"FILES_RES_ID",
		EXTRA_TITLES_RES_ID = extraPrefix+"TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = extraPrefix+"DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = extraPrefix+"TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = extraPrefix+"SAVE_AFTER_EXPANDING";
	
	public static final String
		BROADCAST_ERROR = getPackagePrefix()+"broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
	
	public Audio471659_PlaylistManager() {
		super(Audio471659_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * would use a one-day limit.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent	loadIntent = new Intent(Audio471659_PlaylistManager.ACTION_LOAD, null, ctx, Audio471659_PlaylistManager.class);
		
		loadIntent.putExtra(Audio471659_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio471659_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent; 
	}
	
	/**
	 * Loads playlist from the given file
	 * 
	 * @param filename
	 * @param maxAgeMillis maximum age of the saved playlist, no limit if not positive
	 * @return null if playlist not found, outdated, cancelled or failed to load
	 */
	private Playlist loadPlaylist(String filename
		, long maxAgeMillis
		)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taking the time before opening keeps the time spent reading out of the computed
				// age.
				long	now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
				} else {
					// For example, a timestamp 2000 ms before now with a 1000 ms limit gives age
					// 2000, so the playlist is STALE; a timestamp later than now gives a negative
					// age, which is also stale when a limit is set.
					long	age = now - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists; stale or failed loads
						// return null without notifying it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus even when no service instance
	 * is running; a stored name that is not an enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper	ctx) {
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(prefsName, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(statusPrefName)) {
			status = PlaylistStatus.valueOf(prefs.getString(statusPrefName, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setSharedPlaylist(Playlist	playlist) {
		sharedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist	playlist
		, String	filename
		)
	{
		boolean	failedSaving = false;
		
		// A null or empty filename skips the save and goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			failedSaving = true;
		} else {
			// Setting SAVING here also keeps onDestroy from cancelling the loader during the
			// write.
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets a cancel request in onStartCommand reach the loader that is
			// saving.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					{
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(intent);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					failedSaving = true;
				}
			}
		}
		
		// Status is set before broadcastError because the broadcast carries the current status
		// name.
		if (failedSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus	newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPrefName, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an unfinished write is not cut off, but a
		// running or pending expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void broadcastError(	
		String	filename
		, String	playlistId
		)	
	{
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}	

	@Override
	protected void onHandleIntent(Intent	intent) {
		if (intent != null) {
			final String	action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String	filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without EXTRA_MAX_AGE_MILLISECS the limit defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist	playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load and wins over any result, so a
					// playlist loaded just before a cancel is not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is shared before the broadcast so receivers can fetch
							// it at once through getSharedPlaylist.
							sharedPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and a failed loader that
						// leaves the status at LOADING; EXTRA_STATUS lets receivers tell these
						// apart.
						Intent	broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist	current = sharedPlaylist;
				String	playlistId = current != null ? current.id : null;
				
				if (current != null) {
					int		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String	filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A missing filename is null and passes the empty check, so the save then runs
					// and savePlaylist reports ERROR_SAVING.
					boolean	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist	expandedPlaylist = null;
					
					// Checked before any work, so an expand queued after a cancel does nothing
					// beyond the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = getResources();
						
						if (resources!=null){
							// Stored in the field so a cancel in onStartCommand or onDestroy can
							// reach it while the tracks are being added.
							expander = new Playlist.PlaylistExpander(
									current.id,
									current.name
							);
							
							if (expander != null) {
								// copy the source playlist's properties into the builder
								expander.author = current.author;
								expander.description = current.description;
								expander.type = current.type;
								expander.artwork = current.artwork;
								
								expandedPlaylist = expander
									.addTracks(resources.getStringArray(filesResId)
										, resources.getStringArray(titlesResId)
										, resources.getStringArray(descriptionsResId)
										, resources.getStringArray(trackTypesResId)
										)
									.build()
								;
							}
						}
					}
					
					// Checked after build so a cancel that arrived during expansion overrides the
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Shared before the broadcast, like a load, so receivers see the
							// expanded playlist.
							sharedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the expanded broadcast, so status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one at a time, so a cancel
			// sent there would wait until the job it should stop had finished.
			if (ACTION_CANCEL.equals(action)) {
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

		// Cancel intents are also passed on and queued, which is why the ACTION_CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These helpers read only the persisted status, so a status written by a service that has
	 * since stopped keeps counting until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper	ctx) {
		PlaylistStatus	status = readStatus(ctx);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper	ctx) {
		PlaylistStatus	status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
			;
	}

	static boolean isSavingOrExpanding(ContextWrapper	ctx) {
		PlaylistStatus	status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
			;
	}
}
