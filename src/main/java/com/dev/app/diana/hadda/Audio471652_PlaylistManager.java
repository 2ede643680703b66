/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A LOAD reads a playlist file and can reject it as too
 * old; an EXPAND builds a new playlist from the shared current playlist plus string-array
 * resources; a SAVE writes the current playlist to a file. The static currentPlaylist is the state
 * these steps share: a successful load or expand replaces it, and expand and save read it. Each
 * step records a status in both a field and shared preferences, so other components can poll it
 * through the static helpers. CANCEL is acted on in onStartCommand, so it can stop work that is
 * already running.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.diana.hadda.Playlist.PlaylistExpander;
import com.dev.app.diana.hadda.Playlist.PlaylistLoader;
import com.dev.app.diana.hadda.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471652_PlaylistManager extends IntentService
{
	/**
	 * Kept in memory so that broadcastError and the NOT_LOADED broadcast can report the last
	 * status name. The same value is also written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, so it is volatile.
	 * Nothing in the code clears it once it is set.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;

	public static String getActionPrefix()
	{
		return "com.dev.app.diana.hadda.Audio471652.PlaylistManager.";
	}

	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist. The 24-hour
	 * default applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio471652_PlaylistManager.class);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Status becomes SAVED and a PLAYLIST_SAVED broadcast is sent only when both arguments are
	 * usable and the save throws no IOException. Every other path ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null without setting a status when the loader is cancelled or has failed. In that
	 * case the status stays at whatever onHandleIntent last set, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The clock is read before the file is opened, so the age is measured from when
				// the request began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if(loader.isCancelled() || loader.isFailed())
					return null;

				long age = now - loader.timestamp;

				// A timestamp in the future gives a negative age and also counts as stale. For
				// example, with a max age of 86400000 and a file timestamp 90000000 ms old, the
				// age exceeds the limit, so the status becomes STALE and null is returned.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Notifies the audio service before onHandleIntent decides whether to broadcast,
				// so it gets the playlist even if a cancel arrives afterwards.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch(FileNotFoundException e)
			{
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

	public Audio471652_PlaylistManager()
	{
		super("Audio471652_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here and not in the constructor, because the service needs a context before it
		// can get the manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		 String filename = null;
		 Playlist playlist;
		 Intent i;
		 
		if(intent != null)
		{
			final String action = intent.getAction();

			// A missing or empty filename is rejected before any loader is made.
			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

				if(filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel can come from the service flag or from the loader or expander itself.
				// Any one of them turns the result into CANCELLED_LOADING, even if a playlist was
				// read.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if(playlist != null)
					{
						if(playlist != null)
						{
							i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;

				if(source != null)
				{					
					String playlistId = source.id;
					// Missing resource IDs default to 0. The getStringArray calls below need valid
					// array IDs.
					int filesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;

					// A null filename also passes this test. If the flag is then set, savePlaylist
					// rejects the null name and reports ERROR_SAVING.
					if(!"".equals(filename))
						saveAfterExpand = intent.getBooleanExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlist = null;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null)
					{
						Resources res = getResources();

						if(res != null)
						{
							// Keeps the source's id, name and metadata, and builds a new playlist
							// from the resource arrays. The source itself is never changed.
							expander = new PlaylistExpander(source.id, source.name);

							if(expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.author = source.author;
								expander.artwork = source.artwork;
								expander.type = source.type;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, because a cancel from onStartCommand can arrive
					// while addTracks is running.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers that call getCurrentPlaylist see it. The broadcast is
							// sent before any save starts.
							currentPlaylist = playlist;
							i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						if(saveAfterExpand)
						{
							savePlaylist(playlist, filename);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// Reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME"));
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker's queue. This is why CANCEL can
	 * reach a loader or expander that is already busy. The CANCEL intent is still queued by super
	 * and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
				loader.state = LoaderState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING, so destroying the service does not
		// cancel it mid-save. Running loads or reads are cancelled.
		if(status != PlaylistStatus.SAVING)
		{ 
			if(loader != null && (loader.isReading() || loader.isSaving()))
				loader.state = LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status set just before this call, so receivers can tell which step failed.
		i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
			i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", filename);

		if(playlistId != null)
			i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus sts)
	{
		status = sts;
		// The preferences file name is the action prefix without its trailing dot. commit writes
		// synchronously, so getStatus in another component sees the new value as soon as this
		// method returns.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("STATUS", sts.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other components replace the playlist that later EXPAND and SAVE requests will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; /* 24 * 60 * 60 * 1000 */
}
