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
 * 
 * Handles loading, expanding and saving of playlists, on a background thread. 
 * 
 */
public class Audio471651_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so senders and receivers must
	 * use these constants rather than build the key strings themselves.
	 */
	public static final String ACTION_PREFIX = "com.dev.app.diana.hadda.Audio471651.PlaylistManager.",
		
		PLAYLIST_MANAGER_PACKAGE = "com.dev.app.diana.hadda",

			PREFS_FILENAME = PLAYLIST_MANAGER_PACKAGE + ".Audio471651.PlaylistManager",
			
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",		// load a playlist from a file
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",	// expand a loaded playlist
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",		// save a loaded playlist
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",	// cancel loading or expanding a playlist
			
			BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",

			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			
			EXTRA_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.",
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",	// name of file to save or load
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",	// maximum allowable age of loaded playlist, in milliseconds
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",		// ID of the loaded playlist (returned to caller)
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",	// Resource ID of the string array containing the file names
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",	// Resource ID of the string array containing the track titles
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",		// Resource ID of the string array containing the track descriptions
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",		// Resource ID of the string array containing the track types
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",	// Status of the playlist manager
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	// flag to indicate whether the playlist should be saved after it is expanded
	
	// The maximum allowable age of playlists. If an attempt is made to load a playlist that was
	// last modified more than this many milliseconds ago, it will be considered 'stale'
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// 24 hours

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by every instance of the service and its callers. EXPAND and SAVE read it, so it must
	 * be set, by a load or setCurrentPlaylist, before those actions are sent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Reads the status persisted by setStatus, so callers can check progress without a reference
	 * to the service. Returns UNKNOWN when nothing has been stored yet. The stored string must be
	 * a PlaylistStatus name, or valueOf throws.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio471651_PlaylistManager() {
		super("Audio471651_PlaylistManager");
	}
	

	/**
	 * A max age of 0 means the file is never treated as stale. Without this extra, the 24 hour
	 * default applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471651_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Called when the IntentService is created
	 */				
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	/**
	 * Called when the IntentService is destroyed
	 */							
	@Override
	public void onDestroy() {
		
		// cancel any loading/expanding
		if (this.status != PlaylistStatus.SAVING) {
			// The loader is not cancelled while SAVING, so a save in progress is allowed to
			// finish.
			if (loader != null && (loader.isReading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Handles {@link IntentService#onStartCommand(Intent, int, int)}. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread. onHandleIntent runs intents one at a time, so
		// a queued cancel would only be seen after the running load or expand had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called in a worker thread by the IntentService
	 * 
	 * Load and/or expand and/or save a playlist 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Intent broadcastIntent;
		
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Falls back to 24 hours when the extra is absent.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS
				);
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				playlist = this.loadPlaylist(filename, maxAge);
				
				// if it wasn't cancelled, report the result
				if (!this.cancelled && (loader == null || !loader.isCancelled()) && 
				(expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// broadcast a message saying that the playlist was loaded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so that receivers can call getCurrentPlaylist
						// straight away.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// broadcast a message saying that the playlist wasn't loaded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// A null playlist means NOT_FOUND, STALE or ERROR_LOADING. The status
						// tells receivers which one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					// A cancelled load is reported through the error broadcast with
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// try to expand from the private static data
				Playlist inputPlaylist = Audio471651_PlaylistManager.currentPlaylist;

				// Stays null when there is no current playlist, so the error broadcast then
				// carries no playlist ID.
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;

					// All four resource IDs must be supplied. The 0 default is not a valid
					// resource, and getStringArray throws for it.
					int filesId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 
						0
					);

					int titlesId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 
						0
					);
					
					int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 
						0
					);
					
					int trackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
					);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expand succeeds.
					if (!"".equals(filename) && 
					intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false
					)) {
						saveAfterExpanding = true;
					}
				

					playlist = null;
					
					// cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {

						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									String[] fileArgs = res.getStringArray(filesId);
							        String[] titleArgs = res.getStringArray(titlesId);
							        String[] descriptionArgs = res.getStringArray(descriptionsId);
									String[] trackTypeArgs = res.getStringArray(trackTypesId);
									expander.description = inputPlaylist.description;
									expander.artwork = inputPlaylist.artwork;
									expander.type = inputPlaylist.type;
									expander.author = inputPlaylist.author;
									
									// The four arrays are passed in this order: files, titles,
									// descriptions, track types.
									playlist = expander.addTracks(
										fileArgs,
										titleArgs,
										descriptionArgs,
										trackTypeArgs
									).build();
								}
							}
						}
					}
									
					// cancelled?
					if (expander != null && expander.isCancelled()) {
						// Cancellation can arrive while expand runs, so it is checked again
						// afterwards. A cancelled expand is never saved.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
						return;
					}
					
					// if expanded successfully, broadcast it and save it if requested
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							// broadcast a message saying that the playlist was expanded
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting, so a later ACTION_SAVE writes the
							// expanded playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						
						// Runs after the expanded broadcast. Status then moves from EXPANDED to
						// SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
			// if the intent requested that the playlist be saved
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or empty filename ends in ERROR_SAVING.
				savePlaylist(Audio471651_PlaylistManager.currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Loads the named playlist. If more than maxAgeMillisec milliseconds have passed
	 * since the playlist was last modified, its status is set to STALE and it is not loaded. 
	 * 
	 * @param filename Name of the playlist file.
	 * 
	 * @param maxAgeMillisec Maximum allowable age of the playlist, in milliseconds (0 means never stale).
	 * 
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;

		// load the playlist from a file
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Captured before loading, so the time taken to read the file is not counted in
				// its age.
				long now = System.currentTimeMillis();
				// If the loader is cancelled or fails, null is returned and the status is left as
				// it was.
				loader.open(this, filename);

				// loaded?
				if (!loader.isCancelled() && !loader.isFailed()) {
					// has the file been modified since "maxAgeMillisec" milliseconds ago?
					long ageMillisec = now - loader.timestamp;
					// if so, we don't want to load it
					if (maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)) {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
	
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		Intent broadcastIntent;

		// Any null or empty argument skips saving and falls through to the error broadcast at the
		// end.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy and cancel act on this save rather than on an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// broadcast a message saying that the playlist was saved
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the ERROR_SAVING path below.
					return;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS, so setStatus
		// must come before any broadcast.
		this.status = newStatus;
		
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				// persist the current status
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once this returns. Blocking is acceptable on the worker thread.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out of the intent, so receivers find no extra rather than a null
		// one.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
