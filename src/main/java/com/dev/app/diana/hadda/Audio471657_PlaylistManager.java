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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for loading, expanding or saving a playlist on a
 * background thread. 
 */
public class Audio471657_PlaylistManager extends IntentService {
	
	/** Broadcast actions. */
	private static final String PREFIX 								= "com.dev.app.diana.hadda.Audio471657.PlaylistManager.";
	private static final String BROADCAST_PREFIX 					= PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";

	/** Intent actions. */
	private static final String ACTION_PREFIX 						= PREFIX + "action.";
	private static final String ACTION_LOAD 						= ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE 						= ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND 						= ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL						= ACTION_PREFIX + "CANCEL";

	/** Intent extras. */
	private static final String EXTRA_PREFIX 						= "com.dev.app.diana.hadda.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "PLAYLIST_ID";

	/** Name of the preferences holding the status. */
	private static final String PREFERENCES_NAME					= "com.dev.app.diana.hadda.Audio471657.PlaylistManager";

	/** Status of last playlist operation performed. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set when cancelling was requested. */
	private volatile boolean cancelled;

	/** Object used to load or save playlist. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** Object used to expand loaded playlist - set only when expanding. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Latest loaded playlist, shared by all service instances.
	 */
	private static Playlist loadedPlaylist;

	/** Broadcast manager global instance. */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the playlist manager service.
	 * 
	 */
	public Audio471657_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs.
		super("Audio471657_PlaylistManager");
	}

	/**
	 * Creates a load playlist intent.
	 * 
	 * @param 	context
	 * @param	filename
	 * @return	the load playlist intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 turns off the staleness check, unlike an intent without this extra, which gets
		// a one-day limit in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471657_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No maximum age.
		return intent;
	}

	/**
	 * Loads playlist from filename by reading and parsing file.
	 * 
	 * @param	filename
	 * @param	maxAge
	 * 
	 * @return	the loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel the load
		// while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open(), so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled or failed open returns null and leaves the status at LOADING.
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					long age = now - playlistLoader.timestamp;
					// Age before now and age past the limit both count as stale: with maxAge
					// 86400000 (one day), an age of 90000000 or of -5 gives STALE and no playlist.
					// maxAge 0 or less always parses.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets status from preferences.
	 * 
	 * @param	context
	 * @return	the status last saved in preferences.
	 *  */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored text must be a PlaylistStatus constant name; valueOf throws on
				// anything else, so renaming a constant breaks values saved earlier.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Gets this manager's preference prefix.
	 * 
	 * @return	the preference prefix.
	 *  */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets loaded playlist.
	 * 
	 * @param	playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance, which is destroyed once its
		// queue is empty.
		loadedPlaylist = playlist;
	}

	/**
	 * Gets loaded playlist.
	 * 
	 * @return	the latest loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks whether the saved status is expanding.
	 * 
	 * @param	context
	 * @return	true if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is loading or expanding.
	 * 
	 * @param	context
	 * @return	true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is saving or expanding.
	 * 
	 * @param	context
	 * @return	true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//===========================
	// Overridden Service methods
	//---------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save is left to finish; only a read or parse in progress is cancelled, along with a
	 * started or running expansion.
	 */
	@Override
	public void onDestroy() {
		// If we're not saving, then we must be loading, so cancel by aborting parsing thread.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If we have a command.
		if (intent != null) {
			// Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE
			// never overlap within one instance.
			String action = intent.getAction();

			// If we're loading playlist. 
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 to turn it
				// off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				// If no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename puts no filename extra on the error broadcast.
					broadcastError(filename, null);
				} else {
					// Load playlist from file.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If loading was cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If loaded.
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast playlist loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast playlist not loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell why from this status: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when open() reported an error.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} // Loading not cancelled.
				} // filename!=null
			} else
				// If we're expanding playlist.
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expand the loaded playlist.
					final Playlist currentPlaylist = loadedPlaylist;
					String playlistId = null;
					Playlist playlist = null;
					String filename;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean savePlaylist = false;
					if (currentPlaylist != null) {
						playlistId = currentPlaylist.id;
						// All four resource ids must be supplied; 0 is not a valid id, and
						// getStringArray throws for it.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns off saving; a null one still tries to save and
						// ends in ERROR_SAVING.
						savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						} else {
							// Expand playlist.
							if (currentPlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									// Kept in a field so a cancel request can stop the expansion.
									playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
									if (playlistExpander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);					
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.author = currentPlaylist.author;
										playlistExpander.description = currentPlaylist.description;
										playlistExpander.type = currentPlaylist.type;
										playlistExpander.artwork = currentPlaylist.artwork;
										playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						// Returns at once; nothing below applies without a loaded playlist.
						return;
					}

					// A cancel wins even when the expansion produced a result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// If expanded.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Broadcast playlist expanded.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before saving, so a later ACTION_SAVE writes the
								// expanded playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// If we're saving after expansion.
							if (savePlaylist) {
								// Save playlist.
								savePlaylist(playlist, filename);
							} 
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				} else {
					// If we're saving playlist.
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever playlist is shared at this moment; none gives
						// ERROR_SAVING.
						savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					} else {
						// If we're cancelling.
						if (ACTION_CANCEL.equals(action)) {
							// Handled in onStartCommand.
						}
					}
				}
			}
	}

	/**
	 * Saves supplied playlist to filename.
	 * 
	 * @param	playlist
	 * @param	filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and saves status in preferences.
	 * 
	 * @param	status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so the stored status is persisted by the time
				// the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 * 
	 * @param	filename
	 * @param	playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once instead of waiting
	 * behind the intent being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Seen by the worker thread through the volatile field.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
