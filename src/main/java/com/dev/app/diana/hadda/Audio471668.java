/*
 * Presents an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and
 * shuffle and repeat indicators, all of which drive AudioService by sending it action intents and
 * read its state through a bound reference. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop undoes each of these; the audio connection
 * then reconciles this activity's Playlist with the one the service holds. When the track list is
 * expandable, the playlist comes from Audio471668_PlaylistManager, which is asked to load, expand
 * or save it and answers by broadcast; otherwise it is built straight from resource arrays. Track
 * context menus set ringtone, notification or alarm sounds behind a write-settings and storage
 * permission chain, share track text, and open a track info dialog filled by background metadata
 * tasks. Shuffle and repeat choices persist in shared preferences and are reapplied to playlists
 * built here or delivered by the manager.
 */
package com.dev.app.diana.hadda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio471668 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen is reachable,
	 * passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Stays -1 until onCreate resolves it through AppLabels. Both share paths format the resolved
	 * app label into the listening_to text when they have nothing better to share.
	 */
	int appLabelResId = -1;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the return value of bindService in onStart and again by onServiceConnected. Cleared
	 * on unbind in onStop or on disconnect, so onStop only unbinds a connection that was
	 * requested.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheServiceHolder;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, so rapid messages replace one another instead of
	 * queueing.
	 */
	private Toast toast = null;
	/**
	 * These five flags start true and nothing in the class changes them. Ringtone, notification,
	 * alarm and share gate the track context menu entries and their handling in
	 * onContextItemSelected, and shareMenuEnabled keeps or removes the share action in the options
	 * menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Last text passed to setTrackTitle, saved under "StatusText". Several paths compare it with
	 * the no_track string to decide whether a service title may replace it or whether the title
	 * should be blanked.
	 */
	private String statusText;
	/**
	 * Read and flipped on each blink tick, so the first tick after construction hides the label
	 * and the next one shows it. stopBlinking forces the label visible but leaves this flag as it
	 * is.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is looked up lazily by setCurrentTime and is never cleared, so ticks
			// before the first lookup do nothing.
			if (Audio471668.this.currentTimeView != null) {
				if (Audio471668.this.blinkVisible) {
					Audio471668.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio471668.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio471668.this.blinkVisible = !Audio471668.this.blinkVisible;
			}
		}
	});
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Polls the service once a second while it plays. Each run copies the position in milliseconds
	 * into the seek bar and the current-time label, and a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio471668.this.audioService != null) {
				if (Audio471668.this.seekBar != null) {
					int position = Audio471668.this.audioService.getPosition();
					if (position != -1) {
						Audio471668.this.seekBar.setProgress(position);
						Audio471668.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio471668.this.seekBar.setProgress(position);
						Audio471668.this.setCurrentTime("0:00");
					}
					// The chain reposts itself only while the service reports playing, so a pause
					// ends it; updatePlaybackUi starts it again when a Playing broadcast arrives.
					if (Audio471668.this.audioService.isPlaying()) {
						Audio471668.this.seekBar.postDelayed(Audio471668.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created along with the activity, so runnables posted to it from showTrackInfo and
	 * onPrepareDialog run on the main looper.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean configChanging;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to AudioService. onServiceConnected reconciles playlists and runs any autoplay
	 * the launch intent asked for. onServiceDisconnected clears only serviceBound, so audioService
	 * keeps its last reference.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service arrives through the binder's service field and its get(); the checks
			// below allow the result to be null.
			Audio471668.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
			// The bound flag is set before updatePlaybackUi runs, and playTrack reads it to choose
			// between binding and a direct UI refresh.
			Audio471668.this.serviceBound = true;
			Audio471668.this.updatePlaybackUi();
			// Restores the blinking time label when the user returns to this screen while this
			// list is paused in the service.
			if ((Audio471668.this.audioService != null) && (Audio471668.this.isPlayingCurrentPlaylist()) && (Audio471668.this.audioService
					.getState() == AudioService.PlaybackState.Paused)) {
				Audio471668.this.startBlinking();
			}
			// Three cases. A service with no playlist, or an empty one, gets this list with start
			// index 0 and autostart turned off. A service already holding the same list makes the
			// activity adopt the service's instance, so the current index and state shown in the
			// rows come from the service. Any other list in the service is left alone.
			if ((Audio471668.this.playlist != null) && (Audio471668.this.audioService != null)) {
				Playlist servicePlaylist = Audio471668.this.audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					Audio471668.this.audioService.setPlaylist(Audio471668.this.playlist);
					Audio471668.this.audioService.startIndex = 0;
					Audio471668.this.audioService.setAutoStart(false);
				} else if (Audio471668.this.playlist.isSameAs(servicePlaylist)) {
					Audio471668.this.playlist = servicePlaylist;
					Audio471668.this.audioService.startIndex = 0;
					Audio471668.this.audioService.setAutoStart(false);
					// The adapter must point at the adopted instance too, or the rows would keep
					// drawing the activity's old copy.
					PlaylistAdapter adapter = (PlaylistAdapter) Audio471668.this.recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the launch intent wins over autoPlayPending. Both are
				// cleared, so the request plays once even if the connection is made again later.
				if (Audio471668.this.autoPlayTrack >= 0) {
					Audio471668.this.playTrack(Audio471668.this.autoPlayTrack);
					Audio471668.this.autoPlayTrack = -1;
					Audio471668.this.autoPlayPending = false;
				} else if (Audio471668.this.autoPlayPending) {
					Audio471668.this.playTrack(0);
					Audio471668.this.autoPlayPending = false;
				}
			}
			Audio471668.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBinding stays as it was; onStop unbinds when either flag is set.
			Audio471668.this.serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. On connect it records the reference, marks the binding and
	 * hands the service two file names, one to make current and one to preload.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio471668.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			Audio471668.this.cacheBound = true;
			Audio471668.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio471668.this.audioCacheService.preload("Audio471668_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio471668.this.cacheBound = false;
			Audio471668.this.cacheServiceHolder = null;
		}
	};
	/**
	 * The playlist this screen lists. It may be replaced by one built from resources, by the
	 * PlaylistManager's current playlist after a load or expand broadcast, or by the service's own
	 * instance in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Reset to false in onCreate. When true, the next point where both the service and the
	 * playlist exist plays track 0 once.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. Consumed by onServiceConnected or refreshAdapter, whichever finds both service
	 * and playlist first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track whose info dialog is being prepared. Saved as a parcelable under "GettingTrackInfo",
	 * so a recreated activity retries the lookup. Cleared when the info is shown or the lookup is
	 * cancelled.
	 */
	private AudioItem pendingTrack;
	/**
	 * Set before each bindService call for the audio service, so onStart does not bind twice while
	 * a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Background cache pass, started in onStart and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Permission chain state: code 1, 2 or 3 for ringtone, notification or alarm, plus the track
	 * index, both -1 when nothing is pending. They outlive the rationale dialog, the system
	 * settings screen and the runtime permission prompt, and each exit path resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Default tint until applyThemeColors replaces it. iconColor follows accentColor, blended with
	 * the toolbar theme when one resolves.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * The refresh menu item, or null while the menu is not built or refresh is hidden.
	 * refreshPending records a requested spinner so onCreateOptionsMenu can start it once the item
	 * exists; refreshVisible decides whether the item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshVisible;
	private boolean refreshPending;
	/**
	 * Whether the track arrays describe a playlist that Audio471668_PlaylistManager must load and
	 * expand. Decided in onCreate through Playlist.isExpandable and saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Running metadata lookup for dialog 3, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	private MetadataTask metadataTask;
	/**
	 * Compared against a track uri by hasNewHtml to decide whether a live stream lookup runs;
	 * saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel, and saved across recreation;
	 * prepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private int trackInfoScrollY;
	/**
	 * Texts for the sections of dialog 2, kept in fields and in the saved state so the dialog can
	 * be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * "Audio" lower-cased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for one track. With a title, the text is the title followed by whichever
	 * of artist, album and year are non-empty, in that order, comma separated inside parentheses:
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A shareable item
	 * then gets a space and its uri appended. Without a title the uri alone is used, and a null
	 * item gives empty text; either way the result is formatted into R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String tail = "";
					if (hasArtist) {
						tail = tail.concat(artist);
						if (hasAlbum) {
							tail = tail.concat(", ");
							tail = tail.concat(album);
						}
						if (hasYear) {
							tail = tail.concat(", ");
							tail = tail.concat(year);
						}
					} else if (hasAlbum) {
						tail = tail.concat(album);
						if (hasYear) {
							tail = tail.concat(", ");
							tail = tail.concat(year);
						}
					} else if (hasYear) {
						tail = tail.concat(year);
					}
					text = text.concat(" (");
					text = text.concat(tail);
					text = text.concat(")");
				}
				// Only the titled path appends the uri, because a title-less item already shows
				// its uri.
				if (item.isShareable()) {
					String streamUrl = item.uri;
					if (text.length() > 0) {
						text = text.concat(" ");
					}
					text = text + streamUrl;
				}
			} else {
				title = item.uri;
				if ((title != null) && (title.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * First step of setting a track as a ringtone, notification or alarm sound, reached once
	 * writing system settings is allowed. The code and index are stored before anything else
	 * because the dialog callbacks and onRequestPermissionsResult read them back. Without storage
	 * permission it either explains first or asks at once; with it, it calls setRingtone directly
	 * and clears the pending state.
	 */
	private void requestWritePermission(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when Android reports that an explanation should be
			// shown. OK then issues the real request, and Cancel or dismissing drops the pending
			// request.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE,
							// the OK and Cancel buttons that showConfirmDialog wires to this same
							// listener.
							case -1:
								ActivityCompat.requestPermissions(Audio471668.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio471668.this.permissionRequestCode);
								break;
							case -2:
								Audio471668.this.permissionRequestCode = -1;
								Audio471668.this.pendingTrackIndex = -1;
								break;
							default:
								Audio471668.this.permissionRequestCode = -1;
								Audio471668.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio471668.this.permissionRequestCode = -1;
						Audio471668.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// The result comes back through onRequestPermissionsResult under the same request
				// code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
			// code sets nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio471668_PlaylistManager to load the saved playlist file with the given age limit in
	 * milliseconds; onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dev.app.diana.hadda.Audio471668.PlaylistManager.action.LOAD", null, this, Audio471668_PlaylistManager.class);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471668_playlist.json");
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Completes a track info lookup. The pending lookup is cleared at once, and the dialog swap is
	 * posted to mainHandler so that fields and dialogs change on the main looper.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.metadataTask = null;
		this.pendingTrack = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes progress dialog 3 so that the next lookup builds a fresh one.
					Audio471668.this.removeDialog(3);
					String shoutcast;
					// No metadata, or the shared empty instance, leaves only the title and an
					// empty stream section, which prepareDialog then hides. Otherwise a non-empty
					// description is appended below the title after a blank line, and the stream
					// section lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						Audio471668.this.trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String line = System.getProperty("line.separator");
						Audio471668.this.trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + line + line + metadata.getDescription() : item.title;
						// A non-zero status reads as online, zero as offline.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = shoutcast + line + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
						shoutcast = shoutcast + line + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
						shoutcast = shoutcast + line + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
						shoutcast = shoutcast + line + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					}
					Audio471668.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so those three sections stay hidden for
					// this dialog.
					Audio471668.this.trackInfoArtist = "";
					Audio471668.this.trackInfoAlbum = "";
					Audio471668.this.trackInfoYear = "";
					Audio471668.this.trackInfoDescription = item.description;
					Audio471668.this.trackInfoScrollY = 0;
					Audio471668.this.showingTrackInfo = true;
					// Runs before showDialog so that an already built dialog shows the new fields.
					// On the first show trackInfoView is still null here, and the fill happens in
					// onPrepareDialog instead.
					Audio471668.this.prepareDialog();
					Audio471668.this.showDialog(2);
					Audio471668.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the pending lookup, as showTrackInfo does first.
	 */
	void clearPendingTrackInfo() {
		this.metadataTask = null;
		this.pendingTrack = null;
	}

	/**
	 * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
	 */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2's sections from the trackInfo fields while the track info is showing, and
	 * hides any section whose text is empty. onPrepareDialog runs it for dialog 2.
	 */
	void prepareDialog() {
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				// The artist, album, year, stream and description sections all follow one rule:
				// heading, divider and text become VISIBLE together when the text is non-empty and
				// GONE together otherwise, with null views skipped.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View vLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView vText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (vText != null) {
						vText.setText(this.trackInfoArtist);
						vText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (vText != null) {
						vText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				vLine = this.trackInfoView.findViewById(R.id.album_line);
				vText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (vText != null) {
						vText.setText(this.trackInfoAlbum);
						vText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (vText != null) {
						vText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				vLine = this.trackInfoView.findViewById(R.id.year_line);
				vText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (vText != null) {
						vText.setText(this.trackInfoYear);
						vText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (vText != null) {
						vText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				vLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				vText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (vText != null) {
						vText.setText(this.trackInfoShoutcast);
						vText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (vText != null) {
						vText.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				vLine = this.trackInfoView.findViewById(R.id.description_line);
				vText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (vText != null) {
						vText.setText(this.trackInfoDescription);
						vText.setVisibility(View.VISIBLE);
						// The scroll position is restored by a posted runnable because the
						// ScrollView can scroll only after it has laid out the new text. It uses
						// trackInfoScrollY, which onSaveInstanceState captures and showTrackInfo
						// resets to 0.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio471668.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (vText != null) {
						vText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Tints the shuffle button. SEQUENTIAL and any other value reset the shuffle icon in
	 * iconColor; SHUFFLE keeps the current icon and uses accentColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (order) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a playback order to the activity's playlist and to the service's, updates the
	 * indicator, stores the order name under "PLAYLIST_MODE" and shows the message when one is
	 * given. Menu paths pass null and get no toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String confirmationMessage) {
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		// The service's list takes the order too, but it is shuffled as well only when there is no
		// activity list or hasSameTracks reports different tracks from it.
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
			if ((order == Playlist.PlaybackOrder.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist
					.hasSameTracks(this.playlist)))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(order);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				// commit writes synchronously, so the stored order is in place before
				// getPlaylistMode is next read.
				prefEditor.putString("PLAYLIST_MODE", order.name());
				prefEditor.commit();
			}
		}
		if ((confirmationMessage != null) && (confirmationMessage.length() > 0)) {
			this.showToast(confirmationMessage);
		}
	}

	/**
	 * Icon and tint per repeat mode: OFF uses the plain repeat icon in iconColor, ONE_TRACK the
	 * repeat-one icon in accentColor, ALL_TRACKS the plain icon in accentColor. Any other value
	 * falls back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on the activity's playlist, then redraws the
	 * indicator and stores the name under "REPEAT_MODE", so service and list agree even when they
	 * are different objects.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String confirmationMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if ((confirmationMsg != null) && (confirmationMsg.length() > 0)) {
			this.showToast(confirmationMsg);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives;
	 * the cancel listener covers Back or a touch outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service plays this activity's playlist. If another list is
		// playing, this screen shows play.
		boolean showingPause = playing && this.isPlayingCurrentPlaylist();
		// Each button is looked up once and kept in its field, and a missing view is skipped.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showingPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showingPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A cache entry counts as present only when the cache service is bound, the name is non-empty
	 * and a file exists at the path the service builds for it. CacheSyncTask calls this from its
	 * background thread, so the disk check stays off the UI thread there.
	 */
	private boolean isCachedFileAvailable(String file) {
		return (this.audioCacheService != null) && (file != null) && (file.length() > 0)
				&& new File(this.audioCacheService.getCachePath(file)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
	 * uri counts as new.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null) && (!html.equals(this.lastBadHtml));
	}

	/**
	 * Earlier step of the permission chain, used when Settings.System cannot be written. The
	 * pending code and index are stored first. OK opens the system screen that manages
	 * write-settings access for this package with request code 50, and onActivityResult resumes
	 * from there; Cancel or dismissing clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = position;
		this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Audio471668.this.permissionRequestCode = -1;
						Audio471668.this.pendingTrackIndex = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
						Audio471668.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio471668.this.permissionRequestCode = -1;
						Audio471668.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio471668.this.permissionRequestCode = -1;
				Audio471668.this.pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the service playlist in step with a freshly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service reference or a new list. When the service has no list
		// at all, the new one is simply installed below.
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service holds a list other than the activity's, that list must at least
				// match the new one; otherwise the method returns and leaves the service
				// untouched. A matching list keeps its playing position: the service's current
				// index is reused when the item there is still the service's current item, and
				// otherwise the current item is looked up in the new list, first by item and then
				// by uri.
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int oldPlayingIndex = servicePlaylist.getCurrentIndex();
					if ((oldPlayingIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(oldPlayingIndex), this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							oldPlayingIndex = newPlaylist.indexOf(currentItem);
							if (oldPlayingIndex == -1) {
								oldPlayingIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							oldPlayingIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(oldPlayingIndex)) {
						newPlaylist.setCurrentIndex(oldPlayingIndex);
					}
				}
				// Whenever the service held a list, the new list also takes over the service's
				// playback state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// startIndex is reset to 0 with each playlist handover in this class.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current one. Null or empty
	 * messages are ignored, and the duration is LENGTH_SHORT.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Sets the two tint colours and applies them to the controls. An argument of -1 means no
	 * colour was supplied: the toolbar theme's primary colour is used if the theme attribute
	 * resolves, and otherwise accentColor keeps its previous value. Because -1 is also the int
	 * value of opaque white 0xFFFFFFFF, a caller passing white gets the theme colour instead.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeRef = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				android.content.res.Resources.Theme themeStyle = ThemeUtils.loadTheme(this, themeRef);
				accentColor = ThemeUtils.getPrimaryColor(themeStyle);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// iconColor starts equal to the accent and is replaced by ThemeUtils.blendColor of the
		// toolbar theme and the accent when that theme resolves. The shuffle and repeat indicators
		// use it; every other control uses the accent.
		this.iconColor = this.accentColor;
		int themeRef = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			android.content.res.Resources.Theme themeStyle = ThemeUtils.loadTheme(this, themeRef);
			this.iconColor = ThemeUtils.blendColor(themeStyle, this.accentColor);
		}
		ImageView view = (ImageView) this.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) this.findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		view = (ImageView) this.findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) this.findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony present when the type is 1 (ringtone). The work itself is done by
	 * SetRingtoneService, and its toasts are LENGTH_LONG.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null and leads to the could-not-get-item
				// toast.
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					// A live stream is rejected before the telephony check, so a live item on a
					// device without telephony gets the live-stream message.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!this.hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type; its replies are SetRingtoneService broadcasts,
						// which SetRingtoneReceiver is registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Like setCurrentTime and setTrackTitle, this looks the label up only when the field is null
	 * and ignores the text if the view is absent.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Plays one track of this screen's list. The list's current index moves even when nothing else
	 * happens, and the item is read from the adapter. With a service reference, the service gets
	 * this list with autostart off and start index 0, then a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		AudioItem item = null;
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", index);
			this.startService(intent);
			// titleView is dropped so that the next setTrackTitle looks the label up again.
			this.titleView = null;
			// The whole block needs audioService, so binding here happens only when a reference
			// survives without the bound flag, as after onServiceDisconnected, which clears the
			// flag but keeps the field.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Display name, used in messages, for one of the three RingtoneManager types. Any other type
	 * throws IllegalArgumentException; each caller in the class passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The text is stored in statusText even when the label cannot be found, so the saved state and
	 * later comparisons still see it.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(trackTitle);
		}
	}

	/**
	 * Sends the EXPAND action to Audio471668_PlaylistManager. The Builder sets only key, source,
	 * the stored shuffle and repeat modes and the class name as id, and is registered as the
	 * manager's current playlist; the four resource array ids, the file name and the save flag
	 * travel in the intent. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.diana.hadda.Audio471668.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio471668_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio471668/playlist_901146_532887_471668";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.playbackOrder = this.getPlaylistMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio471668_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471668_track_files);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471668_track_titles);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471668_track_descriptions);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471668_track_types);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471668_playlist.json");
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Binds this.playlist to the list. The first call creates the adapter, passing this activity
	 * as its first three arguments; later calls swap the playlist in. The scroll position then
	 * returns to "listIndex" in the activity-private preferences written by savePlaybackState.
	 */
	private void refreshAdapter() {
		if (this.recycler != null) {
			if (this.recycler.getAdapter() == null) {
				this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio471668));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// Pending autoplay is settled here when the playlist arrives after the service. A
			// requested track plays if the service is still loading, or if it is paused on a
			// different list; if the service is playing, or paused on this same list, nothing
			// starts. Either way the request is cleared, and autoPlayPending follows the same rule
			// with track 0.
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean changePlaying;
				if (this.autoPlayTrack >= 0) {
					changePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isLoading()) {
						this.playTrack(this.autoPlayTrack);
					} else if (this.audioService.isPaused()) {
						if (!changePlaying) {
							this.playTrack(this.autoPlayTrack);
						}
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				} else if (this.autoPlayPending) {
					changePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isLoading()) {
						this.playTrack(0);
					} else if (this.audioService.isPaused()) {
						if (!changePlaying) {
							this.playTrack(0);
						}
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * One preferences file holds both "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null, so the
	 * fallbacks below run only when no preferences object is returned; a stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL; only a missing
	 * preferences object reaches the playlist, service or SEQUENTIAL fallbacks.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder order = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String orderStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			order = Playlist.PlaybackOrder.valueOf(orderStr);
		}
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.playbackOrder;
			} else if (this.audioService != null) {
				order = this.audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Records the first fully visible row, or 0 when none is, together with the playlist's state
	 * name and current index, in the activity-private preferences. Runs in onPause and before a
	 * refresh; refreshAdapter reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, playing or not; callers test
	 * isPlaying or the state separately.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from Android 6.0 (API 23); on older versions true is
	 * returned without a check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Treats a missing TelephonyManager as a phone, and otherwise requires a phone type other than
	 * PHONE_TYPE_NONE. The result hides the ringtone menu entry and blocks ringtone setting on
	 * devices without calls.
	 */
	private boolean hasTelephony() {
		TelephonyManager tmg = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tmg == null) || (tmg.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the item exists. Before the menu is built, the
	 * request is kept in refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}
	}

	/**
	 * Collapses the action view when there is an item, and always drops any request still waiting
	 * for the menu.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play or pause button in line with the service. The
	 * seek bar is looked up on every call, and nothing happens if the layout lacks it. Only when
	 * the service holds this list is the bar enabled, with its maximum set to the duration in
	 * milliseconds; otherwise the controls reset to a stopped state and the rows redraw.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && (this.isPlayingCurrentPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the label only when no label is cached, no text
					// was set, or the text is the no_track placeholder, so a now-playing text from
					// a broadcast is not overwritten on each refresh.
					if ((this.titleView == null) || (this.statusText == null) || (this.statusText
							.equals(this.getString(R.string.no_track)))) {
						String audioUrl = this.audioService.getTitle();
						this.setTrackTitle(audioUrl);
					}
					int posInMilliseconds = this.audioService.getPosition();
					String position;
					// A position of -1 shows as 0 and "0:00", and a duration of -1 also shows
					// "0:00".
					if (posInMilliseconds != -1) {
						this.seekBar.setProgress(posInMilliseconds);
						position = TimeFormatter.format(posInMilliseconds);
					} else {
						posInMilliseconds = 0;
						position = "0:00";
						this.seekBar.setProgress(posInMilliseconds);
					}
					this.setCurrentTime(position);
					String duration = "0:00";
					posInMilliseconds = this.audioService.getDuration();
					if (posInMilliseconds != -1) {
						duration = TimeFormatter.format(posInMilliseconds);
					}
					this.setTotalTime(duration);
					// Each call made while playing posts one more progressUpdater run a second
					// later.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is set anew on each refresh. Only user drags seek, and only while
				// the service holds this list; the label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (Audio471668.this.audioService != null)) {
							if (Audio471668.this.isPlayingCurrentPlaylist()) {
								Audio471668.this.audioService.seekTo(progress);
							}
							Audio471668.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registers this.playlist as the manager's current playlist and sends SAVE for the same json
	 * file that load and expand use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.diana.hadda.Audio471668.PlaylistManager.action.SAVE", null, this, Audio471668_PlaylistManager.class);
		intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471668_playlist.json");
		Audio471668_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Stops the timer only once the label has been found, and forces the label visible so that a
	 * stop between ticks never leaves it hidden.
	 */
	private void stopBlinking() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getPlaylistMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Negative indices are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry encodes the action as its group id and the track index as its item id, which
	 * onContextItemSelected decodes. Groups: 6 track info, only when the item exists; 1 ringtone,
	 * which also needs telephony; 2 notification; 3 alarm; 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu cm, int index) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				cm.setHeaderTitle(item.title);
				cm.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				cm.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				cm.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				cm.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				cm.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				cm.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio471668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the request code of the write-settings screen opened by
	 * requestWriteSettingsPermission. If access was granted there and a request is still pending,
	 * the chain continues with the storage permission step; otherwise the pending state is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
					this.requestWritePermission(this.permissionRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the service this list and sends play with the list's
	 * current index, or 0 without a list; pause and stop send their actions only when there is a
	 * service reference.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else {
				Intent intent;
				// Previous and next go to the service only while it holds this list. Otherwise
				// they only move this list's selection and redraw the rows, with a toast when
				// there is no list.
				if (viewId == R.id.prev) {
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (viewId == R.id.next) {
					if (this.isPlayingCurrentPlaylist()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (viewId == R.id.indicator_shuffle) {
					// The shuffle button toggles the stored order, not the playlist's own field.
					Playlist.PlaybackOrder servicePlaylistMode = this.getPlaylistMode();
					if (servicePlaylistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
						this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (viewId == R.id.indicator_repeat) {
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast at each step.
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action. Groups 1 to 3 check
	 * system-settings write access first and go either to the storage permission step or to the
	 * write-settings request. Any case that leaves the switch with break, whether it acted or not,
	 * still reports the item as handled; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.requestWritePermission(1, index);
						} else {
							this.requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestWritePermission(2, index);
						} else {
							this.requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestWritePermission(3, index);
						} else {
							this.requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(index);
							if (item != null) {
								String nowPlayingText = this.buildNowPlayingText(item);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelResId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				// Track info: the item is stored in pendingTrack and dialog 3 is shown, and
				// onPrepareDialog then starts the lookup.
				case 6:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							item.source.isLive();
							this.pendingTrack = item;
							this.showDialog(3);
						}
					}
					break;
				// onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6; groups 11 to 19 are
				// handled here for menus that carry them. Group 11 downloads a streamable,
				// non-live track and plays it afterwards.
				case 11:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if ((item != null) && item.isStreamable() && !item.source.isLive()) {
							// The play intent is wrapped in a PendingIntent for AudioService. Each
							// PendingIntent gets a fresh IdGenerator request code, because
							// PendingIntents whose intents differ only in extras would otherwise
							// be treated as the same one.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX", Audio471668_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
							}
							// The play request also carries a PendingIntent built from
							// Audio471668_PlaylistManager.createLoadIntent for the same json file,
							// along with the playlist id and the manager prefix.
							Intent loadIntent = Audio471668_PlaylistManager.createLoadIntent(this, "Audio471668_playlist.json");
							playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With a bound cache service the download is requested directly;
								// otherwise an explicit DOWNLOAD intent starts AudioCacheService
								// with the same autoplay request.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(item.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
									intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
									intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(intent);
								}
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Group 12 queues a download without playback; group 13 cancels one and needs the
				// bound cache service.
				case 12:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if ((item != null) && item.isStreamable() && !item.source.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.requestDownload(item.uri);
								return true;
							}
							Intent intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
							intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
					break;
				case 13:
					if ((this.playlist != null) && (this.audioCacheService != null)) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				// Groups 14 and 15 both play the track.
				case 14:
				case 15:
					this.playTrack(index);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return true;
				// Pause (16) and stop (17) apply only when the service holds this list and the
				// track is its current one.
				case 16:
					if ((this.audioService != null) && (this.playlist != null)
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;
				case 17:
					if ((this.audioService != null) && (this.playlist != null)
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
						return true;
					}
					break;
				// Group 18 restarts a track. The current track of this list is sought to 0 in the
				// service and its cached progress reset; any other track only has its cached
				// progress reset, which needs the bound cache service.
				case 18:
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean refreshList = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
							}
							refreshList = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Group 19 deletes the cached copy, either directly through the bound service or
				// by a DELETE intent.
				case 19:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCached(item.uri);
								return true;
							}
							Intent intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
							this.startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the screen in a set order: inflate the control bar into its stub, wire the buttons to
	 * onClick, set up the RecyclerView, restore saved fields, then obtain the playlist and apply
	 * the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = null;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio471668_activity_title);
		ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id given in its own layout.
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);
		if (this.appLabelResId == -1) {
			this.appLabelResId = AppLabels.resolveId(this);
		}
		// retry marks a track info lookup interrupted by recreation; it makes the playlist load
		// below use an age limit of 0.
		boolean retry = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				retry = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = this.getIntent();
		// The autoplay extra is honoured only on a fresh start, so recreation after a rotation
		// does not play the track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the manager is already loading or expanding and has a current playlist, this instance
		// waits for its broadcast instead of starting a second load, and only restarts the spinner
		// when the manager is expanding.
		boolean expanding = Audio471668_PlaylistManager.isLoadingOrExpanding(this) && Audio471668_PlaylistManager.getCurrentPlaylist() != null;
		if (!expanding) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471668_track_types, R.array.Audio471668_track_files);
			if (this.playlistExpandable) {
				this.refreshVisible = true;
				// 86400000 ms is 24 hours; 0 is passed when a track info dialog or lookup is being
				// restored.
				long maxAgeMillisecs = !this.showingTrackInfo && !retry ? 86400000L : 0L;
				this.loadPlaylist(maxAgeMillisecs);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the stored modes and this class name as id.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio471668/playlist_901146_532887_471668";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio471668_track_files, R.array.Audio471668_track_titles, R.array.Audio471668_track_descriptions, R.array.Audio471668_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.playbackOrder = this.getPlaylistMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471668_track_types, R.array.Audio471668_track_files);
				this.refreshVisible = this.playlistExpandable;
			}
			if (Audio471668_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adView);

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in the inflated layout kept in trackInfoView, which prepareDialog
	 * and onSaveInstanceState read; OK or cancel clears showingTrackInfo so the dialog is not
	 * restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio471668.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio471668.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancellation acts only while a task runs; removeDialog then drops the
						// managed dialog so it is built anew next time.
						if (Audio471668.this.metadataTask != null) {
							Audio471668.this.metadataTask.cancel(true);
							Audio471668.this.metadataTask = null;
							Audio471668.this.pendingTrack = null;
							Audio471668.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is forced into the action bar when enabled, and the refresh item is kept
	 * only when refreshVisible is set. A spinner requested earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem shareItem = null;
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshVisible) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, contentAdLayout);
	}

	/**
	 * Cancels a running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave retVal false are offered to the superclass too, and the result is then
	 * whatever the superclass reports. These are unknown ids, repeat items with no playlist, and
	 * both shuffle items even after they change the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				retVal = false;
				break;
			// The share text prefers the service: its title, when it is a real title, plus the
			// current item's uri if that item is shareable. Without a service track it falls back
			// to this list's current item through buildNowPlayingText, and finally to the app
			// label.
			case R.id.share:
				String shareBody = "";
				if ((this.audioService != null) && (this.audioService.hasTrack())) {
					AudioItem currentItem;
					String audioUrl = this.audioService.getTitle();
					if ((audioUrl != null) && (audioUrl.length() > 0) && (!audioUrl.equals(this.getString(R.string.no_track)))) {
						shareBody = this.getString(R.string.listening_to, audioUrl);
					}
					currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isShareable())) {
						if (shareBody.length() > 0) {
							shareBody = shareBody + " ";
						}
						shareBody = shareBody + currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					shareBody = this.buildNowPlayingText(currentItem);
				}
				if (shareBody.length() == 0) {
					shareBody = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelResId));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareBody);
				this.startActivity(intent);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			default:
				retVal = false;
		}
		if (!retVal) {
			if (!super.onOptionsItemSelected(item)) {
				retVal = false;
			} else {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Saves the list position and playback state on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * Starts the lookup for dialog 3 each time it is shown. A live stream with a new uri runs
	 * ArtworkTask on the uri, and one matching lastBadHtml shows empty info at once. An asset runs
	 * AssetMetadataTask on a descriptor for folder plus "/" plus uri, so folder "audio" and uri
	 * "a.mp3" give "audio/a.mp3", or the bare uri when folder is null or empty. Other items run
	 * FileMetadataTask on the uri, and with no pending track an error runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			this.prepareDialog();
		} else if (id == 3) {
			AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.source.isLive()) {
					if (hasNewHtml(item.uri)) {
						this.pendingTrack = item;
						AudioItemResultCallback cb = new AudioItemResultCallback(this, item);
						ArtworkTask task = new ArtworkTask(cb);
						this.metadataTask = task;
						task.execute(new String[] {item.uri});
					} else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = item;
					TrackTagsLoadedCallback cb = new TrackTagsLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(cb);
						this.metadataTask = task;
						try {
							String fileName = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrack = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new AudioItemDisplayRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(cb);
						this.metadataTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else if (this.mainHandler != null) {
				this.mainHandler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens, so the menu and the indicators read the same preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem modeMenuItem = shuffleModeMenu.findItem(this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatMenuId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
					default:
						repeatMenuId = R.id.repeat_mode_off;
				}
				MenuItem modeMenuItem = repeatModeMenu.findItem(repeatMenuId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the request is interrupted, so both the length
				// and the first result are checked.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// pendingTrackIndex is used because the index was stored before the prompt
					// appeared; the prompt returns only the code.
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending state is cleared for every code, including codes passed to the superclass,
		// and whether or not permission was granted.
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped screen, an expandable list is refreshed according to the manager's
	 * last status: after EXPANDED it expands again, after SAVED it loads with the 24-hour limit,
	 * and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio471668_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 86400000L;
				this.loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets configChanging; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The dialog's scroll offset is read from the live view
	 * and written only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Each start re-reads the player type, binds AudioService with the START action unless a
	 * binding exists or is pending, binds AudioCacheService, launches a new CacheSyncTask and
	 * registers each of the three local receivers once. It ends with updatePlaybackUi, which the
	 * connection callback repeats when the service arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// bindService returns whether the bind was requested, so cacheBound becomes true
			// before the connection arrives and onStop knows to unbind.
			this.cacheBound = this.bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The task reads the activity's fields, so its activity field is set before execute.
		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.updatePlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, drops
	 * the cached title and seek bar views and collapses the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.stopBlinking();
		if (this.playlistExpandable) {
			if (!Audio471668_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * A swatch of -1 means none and leaves the control bar background as it is. The text colour
	 * always goes to applyThemeColors, where -1 selects the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache records with the files on disk and with playback for each track in the
	 * list, on a background thread that reads the activity's fields directly. Cancelling stops the
	 * loop before the next track, and onPostExecute redraws the rows only when a record changed
	 * and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio471668 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changesMade = false;
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
				boolean storageAvailable = NetworkState.isCachingEnabled();
				boolean isOnline = NetworkState.isDownloadQueueEnabled();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service holds another list, each item is matched against
					// AudioItem.empty() instead of the service's track.
					AudioItem currentTrack = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					changesMade = false;

					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentTrack);
							// For tracked uris, a cached entry whose file is gone, or any cached
							// entry while isCachingEnabled is false, is marked uncached. A
							// DOWNLOADED entry not yet marked cached becomes cached if its file
							// exists, and otherwise returns to NONE.
							if (this.activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemCached(url, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemCached(url, true);
									} else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}

								// The state read at the start decides the rest. A QUEUED
								// streamable, non-live track is requested again while
								// isDownloadQueueEnabled is true, and a PLAYING or STREAMING
								// record that is not the service's current track of this list
								// becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isStreamable()) && (!item.source.isLive())) {
										this.activity.audioCacheService.requestDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& ((!isSamePlaylist) || (!isCurrent))) {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// The service's current track of this list gets STREAMING or PLAYING
							// while it plays, depending on whether the service is streaming, or
							// PAUSED while paused; a stopped track gets no change.
							if ((isSamePlaylist) && (isCurrent)) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and playback states are left as
					// they are.
					int trackCount = this.activity.playlist.size();
					changesMade = false;

					for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (this.activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemCached(url, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemCached(url, true);
									} else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return new Boolean(changesMade);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Any marked change triggers one full redraw of the rows.
			Boolean changesMade = (Boolean) result;
			if ((!this.isCancelled()) && (changesMade)) {
				if (this.activity.recycler != null) {
					RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. For LOADED and EXPANDED, changePlaying is computed before
	 * this.playlist is replaced: it is true when the service has no list or one matching the old
	 * list. The new list then takes the stored modes, is synced into the service, shown, and its
	 * indicators redrawn, and changePlaying hands it to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changePlaying = (Audio471668.this.audioService != null) && ((Audio471668.this.audioService.getPlaylist() == null) || (Audio471668.this.audioService.getPlaylist().isSameAs(Audio471668.this.playlist)));
				Playlist.RepeatMode playerRepeatMode = Audio471668.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio471668.this.getPlaylistMode();
				Playlist newPlaylist = Audio471668_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio471668.this.playlist = newPlaylist;
					Audio471668.this.playlist.repeatMode = playerRepeatMode;
					Audio471668.this.playlist.playbackOrder = shuffleMode;
					Audio471668.this.syncServicePlaylist(Audio471668.this.playlist);
					Audio471668.this.refreshAdapter();
					Audio471668.this.updateModeIndicators();
					// Only a loaded list is saved again here; the EXPAND intent already asked the
					// manager to save.
					Audio471668.this.savePlaylist();
					if (changePlaying) {
						Audio471668.this.audioService.setPlaylist(Audio471668.this.playlist);
						Audio471668.this.audioService.startIndex = 0;
					}

					// After a load the controls are refreshed, and a paused track of this list
					// resumes blinking.
					Audio471668.this.updatePlaybackUi();
					if ((Audio471668.this.audioService != null) && (Audio471668.this.isPlayingCurrentPlaylist())
							&& (Audio471668.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
						Audio471668.this.startBlinking();
					}
				}
			} else if ("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// NOT_LOADED falls back to expanding the playlist.
				Audio471668.this.expandPlaylist();
			} else if ("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changePlaying = (Audio471668.this.audioService != null) && ((Audio471668.this.audioService.getPlaylist() == null) || (Audio471668.this.audioService.getPlaylist().isSameAs(Audio471668.this.playlist)));
				Playlist.RepeatMode playerRepeatMode = Audio471668.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio471668.this.getPlaylistMode();
				Playlist newPlaylist = Audio471668_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio471668.this.playlist = newPlaylist;
					Audio471668.this.playlist.repeatMode = playerRepeatMode;
					Audio471668.this.playlist.playbackOrder = shuffleMode;
					Audio471668.this.syncServicePlaylist(Audio471668.this.playlist);
					Audio471668.this.refreshAdapter();
					Audio471668.this.updateModeIndicators();
					if (changePlaying) {
						Audio471668.this.audioService.setPlaylist(Audio471668.this.playlist);
						Audio471668.this.audioService.startIndex = 0;
					}
				}

				// The spinner stops on each EXPANDED reply, even one without a current playlist.
				Audio471668.this.stopRefreshProgress();
			} else if ("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.diana.hadda.Audio471668.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner. The status name must be a PlaylistStatus
				// constant, or valueOf throws.
				String statusStr = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio471668.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies service broadcasts to the controls, but drops all of them while the service holds
	 * another list, so playback from elsewhere never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!Audio471668.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
				intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState name; a missing extra makes valueOf throw
				// NullPointerException.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playerState) {
					// Stopped resets the bar and time, shows play, stops blinking and blanks the
					// title unless it is the no_track placeholder. Preparing shows the service
					// title and the pause button with the time at zero; Playing refreshes
					// everything; Paused shows play and starts blinking.
					case Stopped:
						if (Audio471668.this.seekBar == null) {
							Audio471668.this.seekBar = (SeekBar) Audio471668.this.findViewById(R.id.seekbar);
						}
						if (Audio471668.this.seekBar != null) {
							Audio471668.this.seekBar.setProgress(0);
						}
						Audio471668.this.setCurrentTime("0:00");
						Audio471668.this.updatePlayPauseButtons(false);
						Audio471668.this.stopBlinking();
						if ((Audio471668.this.statusText != null) && (!Audio471668.this.statusText.equals(Audio471668.this.getString(R.string.no_track)))) {
							Audio471668.this.setTrackTitle("");
						}
						break;
					case Preparing:
						if (Audio471668.this.audioService != null) {
							final String audioUrl = Audio471668.this.audioService.getTitle();
							Audio471668.this.setTrackTitle(audioUrl);
						}
						Audio471668.this.updatePlayPauseButtons(true);
						Audio471668.this.stopBlinking();
						if (Audio471668.this.seekBar != null) {
							Audio471668.this.seekBar.setProgress(0);
						}
						Audio471668.this.setCurrentTime("0:00");
						break;
					case Playing:
						Audio471668.this.updatePlaybackUi();
						Audio471668.this.updatePlayPauseButtons(true);
						Audio471668.this.stopBlinking();
						break;
					case Paused:
						Audio471668.this.updatePlayPauseButtons(false);
						Audio471668.this.startBlinking();
						break;
					default:
						break;
				}

				// The rows redraw after every state change so the list can show the current
				// track's state.
				RecyclerView.Adapter adapter = Audio471668.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio471668.this.seekBar != null) {
					// The position is in milliseconds, like the seek bar's range; a missing extra
					// means 0.
					int position = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
					Audio471668.this.seekBar.setProgress(position);
					Audio471668.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else {
				String errorMessage;
				if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// errorMessage holds the now-playing text here. Empty or missing text shows
					// the no_track placeholder, and non-empty text is blanked while the service is
					// stopped and a real title is still showing.
					errorMessage = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
					if ((errorMessage != null) && (errorMessage.length() != 0)) {
						if ((Audio471668.this.audioService != null) && (Audio471668.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio471668.this.statusText != null) && (!Audio471668.this.statusText.equals(Audio471668.this.getString(R.string.no_track)))) {
							errorMessage = "";
						}
					} else {
						errorMessage = Audio471668.this.getString(R.string.no_track);
					}

					Audio471668.this.setTrackTitle(errorMessage);
				} else if (!"com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action)) {
					// ERROR shows its message in the title label when one is present, and
					// TRACK_CHANGED passes through without changes.
					if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
						errorMessage = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Audio471668.this.setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}
}
