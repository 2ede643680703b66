/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each step also records a PlaylistStatus in SharedPreferences, so
 * the static getters can report progress from anywhere in the app, even when no service instance
 * exists. A load reads a file through Playlist.PlaylistLoader. An expand builds a larger playlist
 * from the statically held loaded playlist plus four string-array resources, and can then save it.
 * A save writes the held playlist. ACTION_CANCEL is acted on in onStartCommand, on the main
 * thread, so it can flag the loader and expander while the worker is still busy.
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

public class Audio471656_PlaylistManager extends IntentService {

	public final static String ACTION_LOAD = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.action.CANCEL";
	public final static String ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_LOADED = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.broadcast.ERROR";
	public final static String EXTRA_FILENAME = "com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.dev.app.diana.hadda.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID";

	private final static String PREFIX = "com.dev.app.diana.hadda.Audio471656.PlaylistManager.";
	private final static String PREFS_NAME = "com.dev.app.diana.hadda.Audio471656.PlaylistManager";

	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand
	 * broadcast, or by setLoadedPlaylist, and EXPAND and SAVE take their input from it; until then
	 * it is null.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so after one cancel every later intent this instance
	 * handles sees it as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used to fill EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an Intent that always loads the Playlist, whatever its age.
	 *
	 * @return the Intent to send
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio471656_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, because loadPlaylist compares ages only when
		// maxage > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed; the last two cases leave the status at LOADING, as set by the caller.
	 * For example, with maxage 86400000 and a file timestamp two days old, age is 172800000, which
	 * exceeds maxage, so the status becomes STALE. A timestamp in the future gives a negative age
	 * and is treated as stale as well.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxage) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the request started rather
				// than from when reading finished.
				final long now = System.currentTimeMillis();

				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxage > 0L && (age < 0L || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService learns of the playlist before the caller broadcasts it and
					// stores it in loadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it also works from activities.
	 * A missing key yields UNKNOWN, and a stored string that is not an enum name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus stat = getStatus(contextWrapper);
		// EXPANDING counts as loading here, and also as saving in isSaving below.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus stat = getStatus(contextWrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
	 * playlist in a new loader, which is stored in the field so onStartCommand can reach it, and
	 * writes it out. The result is either SAVED plus PLAYLIST_SAVED, or ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made right after
	 * this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio471656_PlaylistManager() {
		super("Audio471656_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress can finish;
		// otherwise a reading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is one day (24 × 60 × 60 × 1000 ms);
				// createLoadIntent sends 0 to skip the check.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxage);
				// Cancellation is checked before the result, so a cancel overrides even a
				// successful load. The expander tested here can be one left over from an earlier
				// EXPAND handled by this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				} else {
					// Reached with a null playlist and no cancel, so EXTRA_STATUS holds STALE,
					// NOT_FOUND, ERROR_LOADING or LOADING, which tells the receiver why.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local variable so a concurrent setLoadedPlaylist cannot swap the
				// source in the middle of the expansion.
				final Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String origPlaylistId = originalPlaylist.id;
				// Each id defaults to 0, so callers must supply all four resource ids for
				// getStringArray to find its arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off, but a null name passes this test and is then
				// rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} else if (originalPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Copies the original playlist's id, name and metadata, so the built
						// playlist keeps them.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							final String[] filenames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = originalPlaylist.author;
							expander.artwork = originalPlaylist.artwork;
							expander.description = originalPlaylist.description;
							expander.type = originalPlaylist.type;
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// As with loading, a cancel takes precedence over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// The order is: AudioService is notified, then the broadcast replaces
					// loadedPlaylist, then the optional save writes the expanded playlist and
					// sends its own saved or error broadcast.
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the arguments are read so isSaving reports true at once; savePlaylist
				// then sets the final status.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker, so flagging
			// the loader and expander here interrupts work already running. The intent is still
			// queued by super, but onHandleIntent does nothing with it.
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
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes a successful load the source for later EXPAND and
			// SAVE requests.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the original, so a later SAVE writes the expanded
			// version.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
