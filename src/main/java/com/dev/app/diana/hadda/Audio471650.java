/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. Expandable playlists are
 * loaded, expanded and saved by Audio471650_PlaylistManager through intents, and its local
 * broadcasts reach PlaylistManagerReceiver, which installs the new playlist and passes it to the
 * service. Playback updates arrive through AudioServiceReceiver, the one-second progressUpdater
 * and refreshPlaybackUi, all gated on isPlayingThisPlaylist. onStart binds both services,
 * registers three receivers and starts a CacheSyncTask, and onStop undoes each of these.
 * Long-press actions set sounds after permission steps, share text, or open a track info dialog
 * filled by a background metadata task.
 */
package com.dev.app.diana.hadda;

import android.annotation.TargetApi;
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

/**
 * Activity for the playlist screen. It is its own click listener for the transport buttons and its
 * own row and context-menu listener for PlaylistAdapter, so onClick, onItemClick and
 * onCreateTrackContextMenu are all reached through the views and adapter it wires up in onCreate
 * and refreshTrackList.
 */
public class Audio471650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass over the playlist that brings the cache service's per-track records into
     * line with the files on disk and with what the audio service is doing now. onStart creates a
     * fresh instance each time and onStop cancels it, since an AsyncTask can be executed only
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio471650 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The background pass returns a Boolean telling whether any record changed; the
            // adapter is redrawn only in that case, and never after cancellation, because onStop
            // cancels the task while the screen is going away.
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the main thread. With no playlist or no cache service bound yet it does nothing
         * and returns false, so a sync started before the cache connection arrives is a no-op.
         * Both loops test isCancelled on every track, so a cancel from onStop ends the pass early.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next onStart.
                boolean cachingEnabled = NetworkState.isCachingEnabled();
                boolean queueEnabled = NetworkState.isDownloadQueueEnabled();
                if (this.activity.audioService != null) {
                    // When the audio service holds this same playlist its current item is compared
                    // against each row; otherwise AudioItem.empty() is used so that no row counts
                    // as the one playing.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String url = itemAt.uri;
                            boolean matches = itemAt.matches(currentItem);
                            // Only tracks the cache service already tracks have records to repair;
                            // untracked tracks go straight to the playback-state step below.
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem item = this.activity.cacheService.getItem(url);
                                // A record flagged cached whose file is gone, or any cached record
                                // while caching is off, is unflagged. Example: a cached file
                                // deleted outside the app turns cached from true to false and sets
                                // changed, so the row is redrawn without its cached badge.
                                if (item.cached) {
                                    if (!(cachingEnabled && this.activity.isCacheFileAvailable(item.fileName))) {
                                        this.activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCacheFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record object fetched above, after
                                // the repairs in this iteration.
                                CacheItem.CacheState cacheState = item.state;
                                // With the download queue on, queued tracks that are streamable
                                // and not live are handed to the cache service. Otherwise a row
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item, or belongs to a playlist the service is not
                                // playing, is set to STOPPED, clearing stale playing badges.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isStreamable() && !itemAt.source.isLive()) {
                                        this.activity.cacheService.requestDownload(itemAt.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row for the service's current item mirrors the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. When the
                            // service is neither playing nor paused, the continue leaves the row's
                            // state untouched and does not mark a change.
                            if (samePlaylist && matches) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cache-file repairs run; no playback
                    // state is written because none can be read.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String url = itemAt.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem item = this.activity.cacheService.getItem(url);
                                // The continue skips the change flag for a cached record whose
                                // file is still present, so only real repairs trigger a redraw.
                                if (item.cached) {
                                    if (cachingEnabled && this.activity.isCacheFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(url, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no
                                    // repair in this branch.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCacheFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop,
     * like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces
     * this.playlist, gets the saved repeat and shuffle modes reapplied, and is reconciled with and
     * handed to the audio service; a failed load falls back to rebuilding the tracks from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int i;
            if ("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is computed before this.playlist is replaced: it is 1 when the service
                // is bound and either holds no playlist or holds one that isSameAs the old one,
                // and 0 when unbound or busy with a different playlist. Only with 1 is the new
                // playlist pushed into the service below, so another screen's playback is not
                // overwritten.
                i = (Audio471650.this.audioService == null || (Audio471650.this.audioService.getPlaylist() != null && !Audio471650.this.audioService.getPlaylist().isSameAs(Audio471650.this.playlist))) ? 0 : 1;
                // The saved modes win over whatever the loaded playlist carried, because the
                // preferences hold the user's last shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio471650.this.getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio471650.this.getSavedShuffleMode();
                Playlist takePlaylist = Audio471650_PlaylistManager.getCurrentPlaylist();
                if (takePlaylist != null) {
                    Audio471650.this.playlist = takePlaylist;
                    Audio471650.this.playlist.repeatMode = repeatMode;
                    Audio471650.this.playlist.playbackOrder = shuffleMode;
                    // Reconciles the current index with the service before the list is redrawn, so
                    // the highlighted row matches the track actually playing.
                    Audio471650.this.syncServicePlaylist(Audio471650.this.playlist);
                    Audio471650.this.refreshTrackList();
                    Audio471650.this.updateShuffleIcon(Audio471650.this.getSavedShuffleMode());
                    Audio471650.this.updateRepeatIcon(Audio471650.this.getSavedRepeatMode());
                    // The freshly loaded playlist is sent back to the manager to be saved to the
                    // playlist file.
                    Audio471650.this.savePlaylistFile();
                    if (i != 0) {
                        Audio471650.this.audioService.setPlaylist(Audio471650.this.playlist);
                        Audio471650.this.audioService.startIndex = 0;
                    }
                    Audio471650.this.refreshPlaybackUi();
                    // A paused track in this playlist restarts the blinking time readout, as a
                    // Paused broadcast would.
                    if (Audio471650.this.audioService != null && Audio471650.this.isPlayingThisPlaylist() && Audio471650.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio471650.this.blinker != null) {
                        Audio471650.this.blinker.start();
                    }
                }
            } else if ("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the tracks are rebuilt from the resource
                // arrays instead.
                Audio471650.this.expandPlaylistFromResources();
            } else if ("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded branch minus the save, because the expand request
                // already asks the manager to save after expanding.
                i = (Audio471650.this.audioService == null || (Audio471650.this.audioService.getPlaylist() != null && !Audio471650.this.audioService.getPlaylist().isSameAs(Audio471650.this.playlist))) ? 0 : 1;
                Playlist.RepeatMode repeatMode2 = Audio471650.this.getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleMode2 = Audio471650.this.getSavedShuffleMode();
                Playlist takePlaylist2 = Audio471650_PlaylistManager.getCurrentPlaylist();
                if (takePlaylist2 != null) {
                    Audio471650.this.playlist = takePlaylist2;
                    Audio471650.this.playlist.repeatMode = repeatMode2;
                    Audio471650.this.playlist.playbackOrder = shuffleMode2;
                    Audio471650.this.syncServicePlaylist(Audio471650.this.playlist);
                    Audio471650.this.refreshTrackList();
                    Audio471650.this.updateShuffleIcon(Audio471650.this.getSavedShuffleMode());
                    Audio471650.this.updateRepeatIcon(Audio471650.this.getSavedRepeatMode());
                    if (i != 0) {
                        Audio471650.this.audioService.setPlaylist(Audio471650.this.playlist);
                        Audio471650.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is collapsed whether or not a playlist came back.
                Audio471650.this.hideRefreshAction();
            } else if (!"com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio471650.this.hideRefreshAction();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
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
     * Turns audio service broadcasts into screen updates. Every broadcast is dropped while the
     * service holds a different playlist, so playback started elsewhere never moves this screen's
     * seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio471650.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
                intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on any other value, null included.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing already shows the pause button and zeroes the readouts, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (Audio471650.this.audioService != null) {
                            Audio471650.this.setTrackTitleText(Audio471650.this.audioService.getTitle());
                        }
                        Audio471650.this.updatePlayPauseButtons(true);
                        Audio471650.this.resetTrackTitleBlink();
                        if (Audio471650.this.seekBar != null) {
                            Audio471650.this.seekBar.setProgress(0);
                        }
                        Audio471650.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (Audio471650.this.seekBar == null) {
                            Audio471650.this.seekBar = (SeekBar) Audio471650.this.findViewById(R.id.seekbar);
                        }
                        if (Audio471650.this.seekBar != null) {
                            Audio471650.this.seekBar.setProgress(0);
                        }
                        Audio471650.this.setCurrentTimeText("0:00");
                        Audio471650.this.updatePlayPauseButtons(false);
                        Audio471650.this.resetTrackTitleBlink();
                        // The title is blanked on stop unless it already shows the no-track text;
                        // statusText mirrors whatever setTrackTitleText last wrote.
                        if (Audio471650.this.statusText != null && !Audio471650.this.statusText.equals(Audio471650.this.getString(R.string.no_track))) {
                            Audio471650.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration, position and title and restarts
                        // progressUpdater for the new track.
                        Audio471650.this.refreshPlaybackUi();
                        Audio471650.this.updatePlayPauseButtons(true);
                        Audio471650.this.resetTrackTitleBlink();
                        break;
                    case Paused:
                        Audio471650.this.updatePlayPauseButtons(false);
                        // Pausing starts the blinking time readout; the resetTrackTitleBlink calls
                        // in the other branches stop it and leave the text visible.
                        if (Audio471650.this.blinker != null) {
                            Audio471650.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's badge follows the
                // service.
                RecyclerView.Adapter adapter = Audio471650.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String stringExtra2;
                if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio471650.this.seekBar != null) {
                        // The position uses the same unit as the seek bar's max, which
                        // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into
                        // the time text.
                        int intExtra = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
                        Audio471650.this.seekBar.setProgress(intExtra);
                        Audio471650.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stringExtra2 = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. While the service is stopped, a
                    // non-empty text is replaced by an empty title unless the title already reads
                    // no-track, matching the Stopped branch above.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = Audio471650.this.getString(R.string.no_track);
                    } else if (!(Audio471650.this.audioService == null || Audio471650.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio471650.this.statusText == null || Audio471650.this.statusText.equals(Audio471650.this.getString(R.string.no_track)))) {
                        stringExtra2 = "";
                    }
                    Audio471650.this.setTrackTitleText(stringExtra2);
                } else if (!"com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
                    stringExtra2 = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio471650.this.setTrackTitleText(stringExtra2);
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Last text written by setTrackTitleText; saved across recreation and compared with the
     * no-track string to tell whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by prepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose metadata lookup runs behind progress dialog 3. A non-null value is saved in the
     * bundle, and onCreate treats it as a lookup to restore.
     */
    AudioItem gettingTrackItem;
    MetadataTask metadataTask;
    /**
     * URI compared by isNewTrackInfo: a live stream whose URI equals it gets no network lookup.
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager instead of being built at once from
     * resources; it decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start as soon as both the service and the playlist are
     * ready; cleared by whichever of onServiceConnected and refreshTrackList gets there first.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    int appLabelResId;
    private AudioCacheApi trackInfoHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs, the settings screen and the permission callback; both return to -1 when
     * the request ends, whether granted or not.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType streamType;
    private Toast toast;
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound is set by onServiceConnected, and bindPending covers the gap between
     * bindService and that callback, so onStart never binds twice and onStop still unbinds a
     * binding that has not connected yet.
     */
    private boolean serviceBound;
    private boolean bindPending;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Blink phase of the current-time text, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service connects or the list is refreshed, and is then reset so it plays only once.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Sets the sentinels the rest of the class tests. -1 means none for appLabelResId,
     * pendingRequestCode, pendingTrackIndex, displayRotation and autoPlayTrack.
     */
    public Audio471650() {
        this.appLabelResId = -1;
        this.playlistExpandable = false;
        this.autoPlayPending = false;
        this.needRefreshAction = false;
        this.showingTrackInfo = false;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.cacheBound = false;
        this.toast = null;
        // Both colours start at this value and are replaced by applyThemeColors, which onCreate
        // calls.
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Audio service connection. On connect it takes the service out of the binder, redraws the
        // controls and reconciles playlists: an empty service is given this playlist, while a
        // service already holding the same playlist lends its instance to this screen so both
        // share one current index. Pending autoplay runs only after that.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio471650.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
                Audio471650.this.serviceBound = true;
                Audio471650.this.refreshPlaybackUi();
                if (Audio471650.this.audioService != null && Audio471650.this.isPlayingThisPlaylist() && Audio471650.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio471650.this.blinker != null) {
                    Audio471650.this.blinker.start();
                }
                if (!(Audio471650.this.playlist == null || Audio471650.this.audioService == null)) {
                    // Example: returning to the screen while track 4 plays, the service's playlist
                    // isSameAs this one, so this.playlist becomes the service's object and the
                    // adapter shows track 4 as current.
                    Playlist playlist = Audio471650.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio471650.this.audioService.setPlaylist(Audio471650.this.playlist);
                        Audio471650.this.audioService.startIndex = 0;
                        Audio471650.this.audioService.setAutoStart(false);
                    } else if (Audio471650.this.playlist.isSameAs(playlist)) {
                        Audio471650.this.playlist = playlist;
                        Audio471650.this.audioService.startIndex = 0;
                        Audio471650.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio471650.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so
                    // the track starts once. This sits inside the playlist check, so with no
                    // playlist yet autoplay waits for refreshTrackList.
                    if (Audio471650.this.autoPlayTrack >= 0) {
                        Audio471650.this.autoPlayPending = false;
                        Audio471650.this.playTrackAt(Audio471650.this.autoPlayTrack);
                        Audio471650.this.autoPlayTrack = -1;
                    } else if (Audio471650.this.autoPlayPending) {
                        Audio471650.this.autoPlayPending = false;
                        Audio471650.this.playTrackAt(0);
                    }
                }
                // The shuffle and repeat icons are redrawn from the saved preferences on every
                // connect.
                Audio471650.this.updateShuffleIcon(Audio471650.this.getSavedShuffleMode());
                Audio471650.this.updateRepeatIcon(Audio471650.this.getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio471650.this.serviceBound = false;
            }
        };
        // Cache service connection. On connect the service is given one file name as its current
        // file and preloads another named after this screen; disconnecting also drops
        // trackInfoHolder.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio471650.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
                Audio471650.this.cacheBound = true;
                Audio471650.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio471650.this.cacheService.preload("Audio471650_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio471650.this.cacheBound = false;
                Audio471650.this.trackInfoHolder = null;
            }
        };
        // While paused, each BlinkTimer tick flips the current-time text between visible (0) and
        // invisible (4); resetTrackTitleBlink stops the timer and leaves the text visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio471650.this.currentTimeView != null) {
                    Audio471650.this.currentTimeView.setVisibility(Audio471650.this.blinkVisible ? 0 : 4);
                    Audio471650.this.blinkVisible = !Audio471650.this.blinkVisible;
                }
            }
        });
        // Polls the service position once a second and reposts itself only while the service
        // reports playing, so the loop ends by itself after a pause or stop. A position of -1
        // shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio471650.this.audioService != null && Audio471650.this.seekBar != null) {
                    int position = Audio471650.this.audioService.getPosition();
                    if (position != -1) {
                        Audio471650.this.seekBar.setProgress(position);
                        Audio471650.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio471650.this.seekBar.setProgress(position);
                        Audio471650.this.setCurrentTimeText("0:00");
                    }
                    if (Audio471650.this.audioService.isPlaying()) {
                        Audio471650.this.seekBar.postDelayed(Audio471650.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track: the title followed by the non-empty artist, album and
     * year in parentheses, then the URI when the track is shareable; with no title the URI alone
     * is used. Example: title Song, artist A, album B, not shareable, gives Song (A, B), which
     * becomes the argument of the listening_to string. A null item, or one with neither title nor
     * URI, passes an empty string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            String str3;
            if (str2 == null || str2.length() <= 0) {
                str3 = audioItem.uri;
                if (str3 != null && str3.length() > 0) {
                    str = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                str3 = str2;
                // Every field after the first present one gets a comma prefix, so missing fields
                // never leave stray separators or empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    str3 = str3 + " (";
                    if (hasArtist) {
                        str3 = str3 + artist;
                        if (hasAlbum) {
                            str3 = str3 + ", " + album;
                        }
                        if (hasYear) {
                            str3 = str3 + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str3 = str3 + album;
                        if (hasYear) {
                            str3 = str3 + ", " + year;
                        }
                    } else if (hasYear) {
                        str3 = str3 + year;
                    }
                    str3 = str3 + ")";
                }
                if (audioItem.isShareable()) {
                    String str4;
                    if (str3.length() > 0) {
                        str4 = str3 + " ";
                    } else {
                        str4 = str3;
                    }
                    str3 = str4 + audioItem.uri;
                }
                str = str3;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. Storage
     * access is required before SetRingtoneService runs; when it is missing the request code sent
     * to the system is the sound code itself, which onRequestPermissionsResult maps back. When
     * already granted, the sound is set at once.
     */
    private void requestRingtonePermission(final int soundCode, final int trackIndex) {
        this.pendingRequestCode = soundCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the system request is made only after the user
            // taps OK; Cancel, any other button and dismissing the dialog all clear the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio471650.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio471650.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                Audio471650.this.pendingRequestCode = -1;
                                Audio471650.this.pendingTrackIndex = -1;
                                return;
                        }
                        Audio471650.this.pendingRequestCode = -1;
                        Audio471650.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio471650.this.pendingRequestCode = -1;
                        Audio471650.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundCode);
                return;
            }
        }
        // Sound codes 1, 2 and 3 become sound types 1, 2 and 4, the only values getSoundTypeName
        // accepts; any other code sets nothing.
        switch (soundCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as its age
     * limit for that file. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.LOAD", null, this, Audio471650_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471650_playlist.json");
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers a finished lookup. The pending task and item are cleared at once, and the dialog
     * swap is posted to the handler so it runs on the main thread: progress dialog 3 is removed,
     * the track fields are filled and dialog 2 is shown, which leads to prepareDialog(2).
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata streamInfo) {
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    Audio471650.this.removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that instance counts
                    // as no data. With data, the title gets the stream description after a blank
                    // line, and the status block lists online state, listener counts and bitrate,
                    // one per line.
                    if (streamInfo != null && streamInfo != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        Audio471650.this.trackTitle = streamInfo.getDescription().length() > 0 ? audioItem.title + separator + separator + streamInfo.getDescription() : audioItem.title;
                        // status is an int flag, and any nonzero value reads as online.
                        shoutcast = Audio471650.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + Audio471650.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                                + separator + Audio471650.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                                + separator + Audio471650.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                                + separator + Audio471650.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        Audio471650.this.trackTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Audio471650.this.trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from a previously shown track
                    // cannot leak into this dialog.
                    Audio471650.this.trackArtist = "";
                    Audio471650.this.trackAlbum = "";
                    Audio471650.this.trackYear = "";
                    Audio471650.this.trackDescription = audioItem.description;
                    // A new lookup always opens scrolled to the top; only a restored dialog keeps
                    // its saved offset.
                    Audio471650.this.trackInfoScrollY = 0;
                    Audio471650.this.showingTrackInfo = true;
                    Audio471650.this.showDialog(2);
                    Audio471650.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour; SEQUENTIAL resets the drawable and uses the
     * secondary colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int secondaryColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    secondaryColor = this.accentColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    secondaryColor = this.secondaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a new order to this screen's playlist and to the service's playlist, then saves it
     * under PLAYLIST_MODE and shows the optional toast. Choosing SHUFFLE reshuffles on every call.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String str) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            // When the service's playlist holds the same tracks as this one it only takes the new
            // order flag and is not shuffled a second time.
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so later reads of PLAYLIST_MODE see
                // the new order.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour. The colorPrimary filter set for
     * ALL_TRACKS is replaced by the accent filter right after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and saves it under
     * REPEAT_MODE, the value onClick cycles from.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back
     * presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play hands the service this playlist and asks it to play from the playlist's current index,
     * or 0 with no playlist. Prev and next go through the service when it holds this playlist;
     * otherwise they only move the highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    startService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0).putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved preference rather than the playlist's field, so
                // the button always matches what was stored.
                if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for row i. Each entry's item id is the track index and its group
     * id is the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share;
     * onContextItemSelected switches on the group. The ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem itemAt = this.playlist.getItem(i);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471650_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request 50 is the write-settings screen opened by showWriteSettingsDialog. If access was
     * granted and a request is pending, it resumes at the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id set when the entry was added, with the item id as the track
     * index. Groups 1 to 3 need write-settings access first, then storage access. An item id of -1
     * and any unknown group go to the superclass; a known group whose preconditions fail breaks
     * out of the switch and still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent next;
        AudioItem itemAt;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Share text comes from describeNowPlaying, and the app label text is used only
                // when that comes back empty.
                if (this.shareEnabled) {
                    next = null;
                    if (this.playlist != null) {
                        AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null) {
                            String describeNowPlaying = describeNowPlaying(itemAt2);
                            if (describeNowPlaying.length() == 0) {
                                describeNowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelResId));
                            }
                            next = new Intent("android.intent.action.SEND");
                            next.setType("text/plain");
                            next.putExtra("android.intent.extra.TEXT", describeNowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (next != null) {
                        startActivity(next);
                        return true;
                    }
                }
                break;
            case 6:
                // Storing the item and showing progress dialog 3 makes onPrepareDialog start the
                // lookup for it.
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        itemAt.source.isLive();
                        this.gettingTrackItem = itemAt;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download then play, for a stored, non-live stream. The play intent is wrapped in
                // a PendingIntent the cache service can fire once the file is ready. Each
                // PendingIntent gets its own IdGenerator request code, because PendingIntents
                // differing only in extras match one another and flag 0 would hand back the first
                // one's extras.
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isStreamable() && !itemAt.source.isLive()) {
                        int sessionId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String str = itemAt.title;
                        next = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null, this, AudioService.class);
                        next.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", itemId);
                        next.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            next.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", playlist.id);
                        }
                        next.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX", Audio471650_PlaylistManager.getActionPrefix());
                        if (str != null && !str.isEmpty()) {
                            next.putExtra("com.dev.app.diana.hadda.extra.TITLE", str);
                        }
                        Intent loadIntent = Audio471650_PlaylistManager.buildLoadIntent(this, "Audio471650_playlist.json");
                        next.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service2 = PendingIntent.getService(this, sessionId, next, 0);
                        if (service2 != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt.uri, false, true, service2);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", itemAt.uri);
                                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", service2);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only: the same stream checks, with no autoplay intent.
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isStreamable() && !itemAt.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(itemAt.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", itemAt.uri);
                        downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks out and
                // still returns true.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem itemAt3 = this.playlist.getItem(itemId);
                    if (itemAt3 != null) {
                        this.cacheService.cancelDownload(itemAt3.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the selected track.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the selected row is the current track of the
                // service's playlist, so a long-press on another row cannot stop unrelated
                // playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart: for the service's current track, playback seeks to 0 and its saved
                // progress is cleared; for any other track only its saved progress is cleared,
                // which needs the cache service.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (this.playlist != null) {
                    AudioItem itemAt4 = this.playlist.getItem(itemId);
                    if (itemAt4 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(itemAt4.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", itemAt4.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shows the status of a live stream, as the live lookup's result.
     */
    static void showTrackInfo(Audio471650 activity, AudioItem audioItem, TrackMetadata streamInfo) {
        activity.showTrackInfo(audioItem, streamInfo);
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    static void clearPendingTrackInfo(Audio471650 activity) {
        activity.metadataTask = null;
        activity.gettingTrackItem = null;
    }

    /**
     * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
     */
    static void resetTrackInfoScroll(Audio471650 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's views from the track fields.
     */
    static void fillTrackInfoDialog(Audio471650 activity) {
        activity.prepareDialog(2);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; prepareDialog uses it to decide
     * whether a live stream gets a network lookup.
     */
    private boolean isNewTrackInfo(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Sets up the views and chooses how the playlist arrives: taken from a load already in
     * progress, loaded from the saved file through the playlist manager, or built at once from
     * resource arrays. Services are bound in onStart, so the playlist may be ready before or after
     * the service connects; onServiceConnected and refreshTrackList each cover one order.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471650_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton findViewById = (ImageButton) findViewById(R.id.prev);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        findViewById = (ImageButton) findViewById(R.id.next);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        findViewById = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        findViewById = (ImageButton) findViewById(R.id.indicator_repeat);
        if (findViewById != null) {
            findViewById.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets RecyclerView skip relayout of its
        // own bounds.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label id is resolved once and feeds the share fallback text.
        if (this.appLabelResId == -1) {
            this.appLabelResId = AppLabels.resolveId(this);
        }
        boolean restoringTrackInfo;
        // Set when the track info dialog was showing, or when a metadata fetch was
        // still running at save time.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load or expansion still running from before recreation is left to finish rather than
        // restarted. needRefreshAction is recomputed only on a fresh start, because a restored
        // bundle already carries it.
        if (Audio471650_PlaylistManager.isLoadingOrExpanding(this) && Audio471650_PlaylistManager.getCurrentPlaylist() != null) {
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio471650_track_types, R.array.Audio471650_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio471650_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio471650_track_types, R.array.Audio471650_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. The saved file's age limit is a day on a normal start
                // and 0 when track info was showing or being fetched at save time.
                long maxAgeMillis = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the resource arrays, with the saved
                // modes and this class name as its id, and shown straight away.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio471650/playlist_901146_532887_471650";
                Playlist.Builder withTracks = playlistBuilder.fromResources(this, R.array.Audio471650_track_files, R.array.Audio471650_track_titles, R.array.Audio471650_track_descriptions, R.array.Audio471650_track_types);
                withTracks.source = Playlist.Source.AUTOMATIC;
                withTracks.playbackOrder = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Exactly one of play and pause is visible (0 is VISIBLE, 8 is GONE). Pause shows only when playing
     * is true and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int i = 0;
        // Example: playing is true but the service holds another playlist, so i becomes 1 and the
        // play button stays visible.
        if (!playing || !isPlayingThisPlaylist()) {
            i = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (i != 0) {
                this.playButton.setVisibility(0);
            } else {
                this.playButton.setVisibility(8);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (i != 0) {
                this.pauseButton.setVisibility(8);
            } else {
                this.pauseButton.setVisibility(0);
            }
        }
    }

    /**
     * Dialog 2 is the track info view, inflated each time it is created and kept in trackInfoView
     * for prepareDialog; OK or cancel clears showingTrackInfo so it is not restored. Dialog 3 is
     * the indeterminate progress shown during a lookup; cancelling it cancels the running task and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio471650.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio471650.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio471650.this.metadataTask != null) {
                            Audio471650.this.metadataTask.cancel(true);
                            Audio471650.this.metadataTask = null;
                            Audio471650.this.gettingTrackItem = null;
                            Audio471650.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Share is shown as an always-visible action (2) when enabled. The refresh item survives only
     * while needRefreshAction is set; keeping it in refreshMenuItem lets showRefreshAction and
     * hideRefreshAction expand and collapse it later, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list scroll and starts a new expansion. Share prefers the service's title
     * and shareable URI, then the playlist's current item, then the app label. The shuffle entries
     * break out and return the superclass result rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                savePlaylistScroll();
                expandPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                String string = "";
                // The no-track string counts as no title, so it is never shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        string = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String describeNowPlaying = string;
                if (describeNowPlaying.length() == 0) {
                    describeNowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelResId));
                }
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", describeNowPlaying);
                startActivity(intent2);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved on every pause, so refreshTrackList can
        // scroll back after recreation or reload.
        savePlaylistScroll();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        prepareDialog(i);
    }

    /**
     * Fills dialog 2 from the track fields, or starts the lookup that dialog 3 waits for.
     */
    private void prepareDialog(int i) {
        TextView textView;
        View view;
        if (i == 2) {
            // Nothing is filled unless track info is meant to be showing and its view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(this.trackTitle);
                }
            }
            // Each optional field has a heading, a divider line and a text; all three hide (8)
            // when the value is empty and show (0) otherwise, so no empty section is drawn.
            view = this.trackInfoView.findViewById(R.id.artist_heading);
            View view2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView view3 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                if (view != null) {
                    view.setVisibility(8);
                }
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                if (view3 != null) {
                    view3.setVisibility(8);
                }
            } else {
                if (view != null) {
                    view.setVisibility(0);
                }
                if (view2 != null) {
                    view2.setVisibility(0);
                }
                if (view3 != null) {
                    view3.setText(this.trackArtist);
                    view3.setVisibility(0);
                }
            }
            view = this.trackInfoView.findViewById(R.id.album_heading);
            view2 = this.trackInfoView.findViewById(R.id.album_line);
            view3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                if (view != null) {
                    view.setVisibility(8);
                }
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                if (view3 != null) {
                    view3.setVisibility(8);
                }
            } else {
                if (view != null) {
                    view.setVisibility(0);
                }
                if (view2 != null) {
                    view2.setVisibility(0);
                }
                if (view3 != null) {
                    view3.setText(this.trackAlbum);
                    view3.setVisibility(0);
                }
            }
            view = this.trackInfoView.findViewById(R.id.year_heading);
            view2 = this.trackInfoView.findViewById(R.id.year_line);
            view3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear == null || this.trackYear.length() <= 0) {
                if (view != null) {
                    view.setVisibility(8);
                }
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                if (view3 != null) {
                    view3.setVisibility(8);
                }
            } else {
                if (view != null) {
                    view.setVisibility(0);
                }
                if (view2 != null) {
                    view2.setVisibility(0);
                }
                if (view3 != null) {
                    view3.setText(this.trackYear);
                    view3.setVisibility(0);
                }
            }
            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            view3 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                if (view != null) {
                    view.setVisibility(8);
                }
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                if (view3 != null) {
                    view3.setVisibility(8);
                }
            } else {
                if (view != null) {
                    view.setVisibility(0);
                }
                if (view2 != null) {
                    view2.setVisibility(0);
                }
                if (view3 != null) {
                    view3.setText(this.trackShoutcast);
                    view3.setVisibility(0);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackDescription);
                    textView2.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio471650.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream status over the network unless the URI equals
                // lastBadHtml, in which case dialog 2 opens with no stream data.
                if (audioItem.source.isLive()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        MetadataTask.Listener streamCallback = new Audio471650_TrackMetadataCallback(this, audioItem);
                        ArtworkTask shoutcastTask = new ArtworkTask(streamCallback);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoCallback trackCallback = new Audio471650_TrackInfoLoadedCallback(this, audioItem);
                // Bundled assets are opened as a file descriptor at folder/uri, or at uri alone
                // when the playlist has no folder; other items are read from their URI by
                // FileMetadataTask.
                if (audioItem.isAsset()) {
                    AssetMetadataTask mediaTask = new AssetMetadataTask(trackCallback);
                    this.metadataTask = mediaTask;
                    try {
                        String str2 = audioItem.uri;
                        String str3 = this.playlist != null ? this.playlist.folder : null;
                        String str = str3 != null && !"".equals(str3) ? str3 + "/" + str2 : str2;
                        mediaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio471650.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask artworkTask = new FileMetadataTask(trackCallback);
                this.metadataTask = artworkTask;
                artworkTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, such as dialog 3 restored without a lookup, the progress
            // dialog is removed on the next handler turn.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio471650.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the saved shuffle and repeat modes, with OFF as the
     * default repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        MenuItem menuItem;
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu2.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound codes requestRingtonePermission passed, mapped to sound
     * types 1, 2 and 4. A denied or empty result sets nothing, and the pending state is cleared in
     * every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Back from the background, an expandable playlist is refreshed from the manager's last
        // status: EXPANDED reruns the expansion, SAVED reloads the file with a one-day age limit,
        // and any other status changes nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus statusOf = Audio471650_PlaylistManager.readStatus(this);
            if (statusOf == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (statusOf == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves what onCreate reads back: the pending lookup item, the track info fields and
        // whether the dialog was showing, the spinner and refresh flags, and the title text. The
        // dialog scroll offset is read from the live view only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with BIND_AUTO_CREATE (1) unless a binding exists or is pending.
        // The cache flag takes bindService's return value and is set true again on connect. A new
        // CacheSyncTask starts each time, and each receiver is created and registered only after
        // onStop has cleared it, so registrations pair with unregistrations.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471650.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever state is known now; onServiceConnected redraws once the
        // service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: stops the blink, saves an expandable playlist unless the manager is
        // already saving or expanding, cancels the sync task, unbinds both services and
        // unregisters every receiver. The cached title and seek bar references are dropped so the
        // next start looks them up again.
        super.onStop();
        this.resetTrackTitleBlink();
        if (this.playlistExpandable && !Audio471650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * i is the toolbar colour, applied to the controls bar background unless it is -1; i2 goes to
     * applyThemeColors, where -1 again means take the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position is ignored; any other starts that track.
     */
    @Override
    public void onItemClick(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE (0); a missing
     * TelephonyManager also counts as true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * accentColor comes from the argument, or from the toolbar theme's primary colour when the
     * argument is -1 and the theme resolves. secondaryColor is a blend of the toolbar theme with
     * the accent, or the accent itself without a theme. Transport buttons and time texts take the
     * accent, and the shuffle and repeat icons the secondary colour until their update methods
     * retint them.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeRes));
            }
        } else {
            this.accentColor = i;
        }
        this.secondaryColor = this.accentColor;
        int resolveThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolveThemeRes != 0) {
            this.secondaryColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, resolveThemeRes), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Last step of setting a sound: external storage must be mounted, the index must be valid and
     * the track must not be a live stream, and a ringtone (type 1) also needs telephony.
     * SetRingtoneService then gets the item, the playlist folder and the type; each failed check
     * shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent putExtra = new Intent(this, SetRingtoneService.class);
                        putExtra.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", audioItem);
                        putExtra.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        putExtra.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(putExtra);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(i);
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept even when the
     * title view cannot be found.
     */
    private void setTrackTitleText(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker toggles this same cached view.
     */
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Seeds the playlist manager with an empty playlist carrying this screen's key, saved modes
     * and id, then asks it to fill the tracks from the four resource arrays and save the result to
     * the playlist file. The refresh spinner opens now; PlaylistManagerReceiver collapses it.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471650_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio471650/playlist_901146_532887_471650";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.playbackOrder = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio471650_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471650_track_files);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471650_track_titles);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471650_track_descriptions);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471650_track_types);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471650_playlist.json");
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager saves whichever playlist is set as its current one, so this screen's playlist is
     * installed there first.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471650.PlaylistManager.action.SAVE", null, this, Audio471650_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471650_playlist.json");
        Audio471650_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, turning -1 (none fully visible) into 0, and, when a
     * playlist exists, its playback state and current index.
     */
    private void savePlaylistScroll() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved row. Once both playlist and service exist, pending autoplay runs: the track starts
     * only if the service is loading or is paused on another playlist, so a service that is
     * already playing is left alone.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio471650));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean isSameAs;
            // Example: launched with AutoPlayTrack 3 while the service is paused on a different
            // playlist, track 3 starts; either way autoPlayTrack returns to -1.
            if (this.autoPlayTrack >= 0) {
                isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending autoplay there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at i and the service is
     * bound, hands the service this playlist and a PLAY intent for index i. titleView is dropped
     * so the next title update looks the view up again. If the binding has not connected, the same
     * intent is used to bind and onServiceConnected redraws.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", i);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playerConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Makes a newly loaded playlist agree with the service and then installs it there. Example:
     * the service is on index 3 and its item there is its current item, so index 3 is set on the
     * new list; if index 3 held something else, the current item's position in the new list, found
     * by item and then by URI, say 5, is used instead.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A service busy with an unrelated playlist keeps it; nothing is replaced.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with the cache service bound, a non-empty name, and an existing file at the path
     * the service resolves for it.
     */
    private boolean isCacheFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * The mode keys live in this named preferences file, separate from the activity-private
     * preferences that hold the list scroll and current track.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; the stored string must name a RepeatMode
     * constant, since valueOf throws otherwise. The playlist and service fallbacks apply only when
     * getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = playerPreferences != null ? Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.PlaybackOrder shuffleMode = playerPreferences != null ? Playlist.PlaybackOrder.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Redraws the transport area from the service. Without a bound service holding this playlist,
     * everything resets to zero, the no-track title and the play button. Otherwise the seek bar's
     * max becomes the track duration, a title is filled when none is showing, position and total
     * times are formatted, and progressUpdater starts while playing. The listener seeks only for
     * user drags and only while this playlist is in the service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTrackTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            int position;
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // An existing real title is kept, so a now-playing text already on screen is not
                // overwritten.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getTitle());
                }
                String format;
                position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    format = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    format = "0:00";
                }
                setCurrentTimeText(format);
                position = this.audioService.getDuration();
                setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    if (z && Audio471650.this.audioService != null) {
                        if (Audio471650.this.isPlayingThisPlaylist()) {
                            Audio471650.this.audioService.seekTo(i);
                        }
                        Audio471650.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Gate for most playback UI: true only when both the service and the playlist exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stops the blinker and forces the time text visible, so stopping mid-blink never leaves it
     * hidden.
     */
    private void resetTrackTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean z = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * Also clears startProgressWhenReady, so a later menu creation does not reopen the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * messages.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step when write-settings access is missing: the sound code and track are kept, and OK
     * (-1) opens the system screen for this package with request code 50, which onActivityResult
     * checks; Cancel (-2), other buttons and dismissal drop the pending request.
     */
    @TargetApi(23)
    private void showWriteSettingsDialog(final int i, final int i2) {
        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @TargetApi(23)
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                        Audio471650.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        break;
                    default:
                        Audio471650.this.pendingRequestCode = -1;
                        Audio471650.this.pendingTrackIndex = -1;
                        return;
                }
                Audio471650.this.pendingRequestCode = -1;
                Audio471650.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio471650.this.pendingRequestCode = -1;
                Audio471650.this.pendingTrackIndex = -1;
            }
        });
    }
}
