/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and mirrors their
 * download state from a bound AudioCacheService. onCreate either builds the playlist directly from
 * resource arrays or asks Audio471655_PlaylistManager to load or expand it; the manager answers
 * with local broadcasts that PlaylistManagerReceiver turns into the playlist field and the list
 * adapter. onStart binds both services, starts a CacheStateSyncTask and registers the receivers,
 * and onStop undoes all of it, so every binding and registration lasts from one onStart to the
 * next onStop. Button, menu and context-menu actions send intents to the services, and
 * AudioServiceReceiver turns their state, position, title and error broadcasts back into the seek
 * bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in a named
 * preferences file and are pushed into both the local playlist and the service's playlist.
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

public class Audio471655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Seeds the five menu-enable flags in the constructor; being static, one value is shared by
     * every instance of the activity.
     */
    private static boolean defaultEnabled = true;
    /**
     * Consulted only by isParentReachable, with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in instance state and compared against the no_track placeholder before the title is
     * replaced.
     */
    private String statusText;
    /**
     * Toolbar swatch color, set in onToolbarSwatchReady only when the swatch value is not -1, and
     * used as the music controls' background.
     */
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so onStart relies on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Color for icons in their "on" look (play, pause, prev, next, active shuffle or repeat);
     * computed in applyThemeColors.
     */
    private int activeIconColor;
    /**
     * Color for the shuffle and repeat indicators in their "off" look; applyThemeColors blends it
     * from the toolbar theme and the active color.
     */
    private int inactiveIconColor;
    /**
     * Gates both the ringtone context-menu entry and its handling in onContextItemSelected; the
     * entry also needs isCellularDevice to be true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar as an icon; when false,
     * the share item is removed from the menu.
     */
    private boolean shareActionVisible;
    /**
     * True once bindService for the cache service has returned true or the connection has reported
     * in; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private View trackInfoView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheBinding;
    /**
     * Records a request to show the refresh spinner that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner once the item is found, and both spinner methods
     * clear it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across configuration changes.
     */
    private boolean refreshNeeded;
    /**
     * When true and no autoPlayTrack is set, the first track is played as soon as both the service
     * and the playlist are present; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) instead of being
     * built directly from the resource arrays; drives onRestart, onStop and the refresh item.
     */
    private boolean playlistExpandable;
    /**
     * Background reconciliation of cache records, started in onStart and cancelled in onStop.
     */
    private CacheStateSyncTask cacheTask;
    private boolean configChanging;
    /**
     * Preference key under which savePlaybackState stores the first fully visible row and
     * refreshPlaylistView reads it back to restore the scroll position.
     */
    private final static String saveStateKey = "listIndex";

    /**
     * Non-null only while the inflated options menu keeps the refresh item; the spinner methods
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Next visibility the blink timer applies to the current-time label; it flips on every tick.
     */
    private boolean timeBlinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread; used to
     * run dialog changes after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * File the playlist manager loads and saves; also placed in the pending load intent that the
     * cache service passes on after a download.
     */
    private final static String PLAYLIST_FILENAME = "Audio471655_playlist.json";
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to AudioService; its callbacks adopt or hand over the playlist and start any
     * requested autoplay.
     */
    private ServiceConnection playbackConnection;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Playlist shown by the adapter and handed to the service on play; after onServiceConnected it
     * may be the same object as the service's playlist.
     */
    private Playlist playlist;
    /**
     * Resolved once in onCreate; used to fetch the app label for share text when no track text is
     * available.
     */
    int appSourceId = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * consumed once by onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation;
    /**
     * Connection to AudioCacheService; on connect it sets the current cache file and preloads this
     * activity's cache file.
     */
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * True from the moment a bind of the playback service is issued, so a second onStart does not
     * bind again before the connection arrives; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), -1 when nothing is
     * pending; set before any permission prompt and cleared when the flow ends either way.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that goes with pendingRequestType; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queuing a toast each.
     */
    private Toast toast = null;
    /**
     * True while the track info dialog (id 2) is up; saved in instance state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Title text shown by dialog 2; together with the next five fields it is filled by
     * showTrackInfoDialog or the lookup callbacks and saved across configuration changes.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of dialog 2's scroll view, captured in onSaveInstanceState and reapplied by
     * prepareDialog after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being looked up; non-null means dialog 3 must start or continue a
     * lookup, and it is saved as a parcelable so a recreated activity resumes it.
     */
    AudioItem pendingItem;
    private BlinkTimer timeBlinkTimer;
    /**
     * Lookup currently running for pendingItem; cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of a live stream that isNewHtml treats as already seen; a live item with this uri gets
     * an empty-metadata dialog instead of a new lookup. Declared volatile so a write from another
     * thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Sets defaults, builds both service connections and the blink timer; it runs before onCreate,
     * so nothing here touches views.
     */
    public Audio471655() {
        super();
        // Both icon colors start with the same value until applyThemeColors replaces them from the
        // theme.
        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;
        this.ringtoneMenuEnabled = defaultEnabled;
        this.notificationMenuEnabled = defaultEnabled;
        this.alarmMenuEnabled = defaultEnabled;
        this.shareMenuEnabled = defaultEnabled;
        this.shareActionVisible = defaultEnabled;
        this.cacheServiceBound = false;
        this.progressPending = false;
        this.refreshNeeded = false;
        this.startPlaybackPending = false;
        this.playlistExpandable = false;
        this.configChanging = false;
        this.displayRotation = -1;
        this.playerType = PlayerType.STREAM;
        // On connect, the service's playlist and ours are reconciled: an empty service playlist
        // receives ours, an equivalent one replaces ours so both share one object, and then a
        // requested autoplay starts.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference whose get() may yield null, which is why each
                // later step checks audioService before use.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                serviceBound = true;
                // Refreshes the controls before reconciling playlists, so the seek bar and buttons
                // reflect whatever the service is already doing.
                refreshPlayerUi();
                // When the service is paused on our playlist, the current-time label resumes
                // blinking as it does on a Paused broadcast.
                if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (timeBlinkTimer != null) {
                        timeBlinkTimer.start();
                    }
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service playlist takes ours, with start index 0 and
                    // autostart off, so binding does not start playback by itself.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // An equivalent service playlist replaces ours and the adapter, so current
                        // index and playback state shown in the list are the service's own.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adp = (PlaylistAdapter)playlistView.getAdapter();
                            if (adp != null) {
                                adp.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A launch-time autoplay index takes precedence over startPlaybackPending;
                    // both are cleared so playback is started once per launch, e.g.
                    // "AutoPlayTrack" 2 plays position 2 and autoPlayTrack returns to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaybackPending = false;
                    }
                    else {
                        if (startPlaybackPending) {
                            playTrack(0);
                            startPlaybackPending = false;
                        }
                    }
                }
                // Indicators are redrawn from the saved preference values, not from the service's
                // playlist.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference, which is
                // dropped in onDestroy.
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheServiceBound = true;
                // Points the cache service at its shared cache file and preloads this activity's
                // own cache file name.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Audio471655_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Clears cacheBinding as well as the flag; cacheService itself keeps its
                // reference.
                cacheBinding = null;
            }
        };

        // Each tick applies timeBlinkState and then flips it: starting from false the label goes
        // INVISIBLE, next tick VISIBLE, and so on until stopTimeBlink makes it visible again.
        this.timeBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((timeBlinkState) ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkState = !timeBlinkState;
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is reread from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            serviceBindRequested = true;
            Intent i = new Intent("com.dev.app.diana.hadda.audio.action.START", null, Audio471655.this, AudioService.class);
            i.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores bindService's result: false means no binding exists, so onStop will not try
            // to unbind it.
            cacheServiceBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, Audio471655.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A new task is needed on each start because an AsyncTask executes once; its activity
        // field must be set before execute, since doInBackground reads it at once.
        cacheTask = new CacheStateSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        if (audioServiceReceiver == null) {
            // All five service broadcasts go to one receiver, which ignores them unless the
            // service is on our playlist.
            IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Registered for both results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Manager broadcasts carry this activity's name in the action, so another audio
            // activity's playlist results are not received here.
            IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects as well; with no service it shows the idle state with
        // the no_track title.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimeBlink();
        // Saving is skipped while the manager is already saving, so two save requests for the same
        // file are not issued.
        if (playlistExpandable && !Audio471655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) marks the task cancelled; doInBackground checks isCancelled per
            // playlist item and onPostExecute skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound or a bind is pending avoids the IllegalArgumentException that
        // unbindService throws for a connection that is not registered.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes the next setTrackTitle and refreshPlayerUi look the views up again,
        // and a null seekBar ends the once-a-second progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    public void onClick(View view) {
        Intent i;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Our playlist is handed to the service before the play intent, with the track
                    // index taken from the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on our playlist, prev and next go to the service; otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adp = playlistView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adp = playlistView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders using the saved value, not the playlist
                // field, and shows a toast naming the new state.
                Playlist.PlaybackOrder pm = getSavedShuffleMode();
                if (pm == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // its toast.
                Playlist.RepeatMode rm = getSavedRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves of the request must still be set; either being -1 means the request
                // was already cleared.
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio471655_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is captured only while the dialog is showing and its scroll view exists;
        // otherwise the earlier trackInfoScrollY is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorValue, int defaultToolbarColorValue) {
        if (toolbarColorValue != -1) {
            this.toolbarColor = toolbarColorValue;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultToolbarColorValue);
    }

    /**
     * Picks the active color from the argument or, for -1, from the toolbar theme's primary color,
     * derives the inactive color by blending, then tints the control bar; if the theme cannot be
     * resolved the previous active color stays.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResourceId));
            }
        }
        else {
            this.activeIconColor = themeColor;
        }
        // The inactive color starts equal to the active one and stays so when the toolbar theme
        // resource resolves to 0.
        this.inactiveIconColor = this.activeIconColor;
        int themeResourceId2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResourceId2 != 0) {
            this.inactiveIconColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, themeResourceId2), this.activeIconColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ttv = (TextView)findViewById(R.id.track_title);
        if (ttv != null) {
            ttv.setTextColor(this.activeIconColor);
        }
        TextView ctv = (TextView)findViewById(R.id.time_current);
        if (ctv != null) {
            ctv.setTextColor(this.activeIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color for modes that are on.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ttv2 = (TextView)findViewById(R.id.time_total);
        if (ttv2 != null) {
            ttv2.setTextColor(this.activeIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh item refreshMenuItem becomes null, so later spinner requests are
        // only recorded in progressPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleAction = (MenuItem)menu.findItem(R.id.shuffle_mode);
        if (shuffleAction != null) {
            SubMenu ssm = shuffleAction.getSubMenu();
            if (ssm != null) {
                Playlist.PlaybackOrder pm = getSavedShuffleMode();
                int shuffleID = (pm == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = ssm.findItem(shuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatAction = (MenuItem)menu.findItem(R.id.repeat_mode);
        if (repeatAction != null) {
            SubMenu ssm = repeatAction.getSubMenu();
            if (ssm != null) {
                Playlist.RepeatMode rm = getSavedRepeatMode();
                // Defaults to the "off" entry in case the saved mode matches none of the cases.
                int repeatID = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF: repeatID = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatID = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatID = R.id.repeat_mode_all; break;
                }
                MenuItem repeatItem = ssm.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int menuId = item.getItemId();
        Playlist.PlaybackOrder playerMode;
        Playlist.RepeatMode repeatMode;
        Intent i;
        switch (menuId) {
            case R.id.refresh:
                // Refresh saves the scroll position first and then asks the manager for a new
                // expansion, which starts the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave consumed false, so the superclass handler also runs
                // and its result is returned.
                playerMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(playerMode, null);
                break;
            case R.id.shuffle_mode_off:
                playerMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(playerMode, null);
                break;
            // Repeat entries act, and count as consumed, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                // Share text comes from the service's title and shareable uri when it has a track,
                // else from the local current item; e.g. title "Song" with a shareable uri gives
                // listening_to("Song") followed by a space and the uri.
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    boolean hasTitle = (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track));
                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean remote = ((currentItem != null) && currentItem.isShareable());
                    if (hasTitle) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    if (remote) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else {
                    // buildNowPlayingText returns a formatted listening_to string, so the fallback
                    // below mainly applies when the service branch found no title or uri, or when
                    // the playlist has no current index.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to listening_to with the app label resolved from
                // appSourceId.
                if (trackText.length() == 0) {
                    String label = AppLabels.getLabel(this, appSourceId);
                    trackText = getString(R.string.listening_to, label);
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(i);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
        }

        boolean result;
        // A handled item returns true; otherwise the superclass decides.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo so that a recreated activity does not
                // reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one and prepares a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the lookup that dialog 3 waits for.
     */
    private void prepareDialog(int id) {
        if (id == 2) {
            // Views are filled only while showingTrackInfo is set, as showTrackInfoDialog does
            // before showDialog(2).
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title placeholder instead.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View ah = trackInfoView.findViewById(R.id.artist_heading);
                View al = trackInfoView.findViewById(R.id.artist_line);
                TextView atv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows
                // heading, divider line and text together when its field is non-empty, and hides
                // all three with GONE otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }
                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }
                    if (atv != null) {
                        atv.setText(trackInfoArtist);
                        atv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }
                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }
                    if (atv != null) {
                        atv.setVisibility(View.GONE);
                    }
                }
                View lh = trackInfoView.findViewById(R.id.album_heading);
                View ll = trackInfoView.findViewById(R.id.album_line);
                TextView ltv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (lh != null) {
                        lh.setVisibility(View.VISIBLE);
                    }
                    if (ll != null) {
                        ll.setVisibility(View.VISIBLE);
                    }
                    if (ltv != null) {
                        ltv.setText(trackInfoAlbum);
                        ltv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (lh != null) {
                        lh.setVisibility(View.GONE);
                    }
                    if (ll != null) {
                        ll.setVisibility(View.GONE);
                    }
                    if (ltv != null) {
                        ltv.setVisibility(View.GONE);
                    }
                }
                View rh = trackInfoView.findViewById(R.id.year_heading);
                View rl = trackInfoView.findViewById(R.id.year_line);
                TextView rtv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (rh != null) {
                        rh.setVisibility(View.VISIBLE);
                    }
                    if (rl != null) {
                        rl.setVisibility(View.VISIBLE);
                    }
                    if (rtv != null) {
                        rtv.setText(trackInfoYear);
                        rtv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (rh != null) {
                        rh.setVisibility(View.GONE);
                    }
                    if (rl != null) {
                        rl.setVisibility(View.GONE);
                    }
                    if (rtv != null) {
                        rtv.setVisibility(View.GONE);
                    }
                }
                View sch = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scl = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sctv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (sch != null) {
                        sch.setVisibility(View.VISIBLE);
                    }
                    if (scl != null) {
                        scl.setVisibility(View.VISIBLE);
                    }
                    if (sctv != null) {
                        sctv.setText(trackInfoShoutcast);
                        sctv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sch != null) {
                        sch.setVisibility(View.GONE);
                    }
                    if (scl != null) {
                        scl.setVisibility(View.GONE);
                    }
                    if (sctv != null) {
                        sctv.setVisibility(View.GONE);
                    }
                }
                View dh = trackInfoView.findViewById(R.id.description_heading);
                View dl = trackInfoView.findViewById(R.id.description_line);
                TextView dtv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (dh != null) {
                        dh.setVisibility(View.VISIBLE);
                    }
                    if (dl != null) {
                        dl.setVisibility(View.VISIBLE);
                    }
                    if (dtv != null) {
                        dtv.setText(trackInfoDescription);
                        dtv.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out; it restores trackInfoScrollY, which is 0 for a newly
                            // opened dialog.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (dh != null) {
                        dh.setVisibility(View.GONE);
                    }
                    if (dl != null) {
                        dl.setVisibility(View.GONE);
                    }
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == 3) {
                // Dialog 3 starts the lookup for pendingItem: a live stream with a new uri uses
                // ArtworkTask, a live stream matching lastBadHtml shows empty metadata at once, an
                // asset uses AssetMetadataTask and anything else FileMetadataTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Listener listener = new Audio471655_TrackMetadataCallback(this, item);
                            ArtworkTask newTask = new ArtworkTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio471655_TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask newTask = new AssetMetadataTask(listener);
                            trackInfoTask = newTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                newTask.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio471655_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            FileMetadataTask newTask = new FileMetadataTask(listener);
                            trackInfoTask = newTask;
                            newTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so removal of the progress
                    // dialog is posted to run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471655_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showTrackInfo = false;
        // Must be set here because onStart, which follows, registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471655_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (appSourceId == -1) {
            appSourceId = AppLabels.resolveId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when state was saved; showTrackInfo
            // then makes the playlist load below use a max age of 0.
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // A fresh decision is made unless the manager is already loading and holds a last
        // playlist; in that case the result arrives later as a broadcast.
        if (!Audio471655_PlaylistManager.isLoading(this) || Audio471655_PlaylistManager.getLastPlaylist() == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471655_track_types, R.array.Audio471655_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A plain launch accepts a saved playlist up to one day old (86,400,000 ms); with
                // a track info dialog or lookup being restored the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the saved shuffle and repeat modes and the class name as id.
                Playlist.Builder pe = new Playlist.Builder(this);
                pe.key = "Audio471655/playlist_901146_532887_471655";
                Playlist.Builder expander = pe.fromResources(this, R.array.Audio471655_track_files, R.array.Audio471655_track_titles, R.array.Audio471655_track_descriptions, R.array.Audio471655_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.playbackOrder = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh instance arriving while a load runs recomputes expandability, as nothing was
            // restored from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio471655_track_types, R.array.Audio471655_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred through progressPending if the menu
            // is not built yet.
            if (Audio471655_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
        // -1 makes applyThemeColors take the active color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the position yields an item; a null item gets
                // a generic header instead.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with a phone radio, as reported by
            // isCellularDevice.
            if (ringtoneMenuEnabled && isCellularDevice()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem action) {
        Intent intent;
        boolean handled = true;
        boolean fail = true;
        int index = action.getItemId();
        switch (index) {
            case -1:
                handled = super.onContextItemSelected(action);
                break;
            default:
                switch (action.getGroupId()) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Sound actions need WRITE_SETTINGS first; when it is missing the
                            // system settings screen is requested and the action resumes in
                            // onActivityResult.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                            }
                            else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                            }
                            else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                            }
                            else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            // Share builds the same text as the toolbar share for the selected
                            // item, falling back to the app label, and starts an ACTION_SEND
                            // chooser only when the intent was built.
                            intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    String trackText = buildNowPlayingText(item);
                                    if (trackText.length() == 0) {
                                        String label = AppLabels.getLabel(this, appSourceId);
                                        trackText = getString(R.string.listening_to, label);
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 6:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                item.source.isLive();
                                // Setting pendingItem before showDialog(3) is what makes
                                // prepareDialog start the lookup for this item.
                                pendingItem = item;
                                showDialog(3);
                            }
                        }
                        break;
                    // Download-then-play: builds the service play intent for this position and
                    // playlist, wraps it in a PendingIntent, and hands it to the cache service to
                    // fire after the download; live or non-streamable items are ignored.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if ((item != null) && item.isStreamable() && !item.source.isLive()) {
                                // Separate request codes from IdGenerator keep the track and
                                // playlist-load PendingIntents distinct from each other and from
                                // earlier ones.
                                int requestCode = IdGenerator.next();
                                Intent serviceIntent = null;
                                Playlist p = playlist;
                                String title = item.title;
                                Context context = this;
                                serviceIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null, context, AudioService.class);
                                serviceIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", p.id);
                                }
                                serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX", Audio471655_PlaylistManager.getPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
                                }
                                // The pending load intent lets the play request reload this
                                // activity's playlist file when it runs.
                                Intent playlistIntent = Audio471655_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                                serviceIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                PendingIntent trackPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (trackPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with autoplay starts the service with the
                                    // same PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, trackPendingIntent);
                                    }
                                    else {
                                        intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", trackPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        }
                        break;
                    // Download only, with autoplay false; live or non-streamable items are
                    // ignored.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if ((item != null) && item.isStreamable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                            else {
                                break;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause acts only when the service holds an equivalent playlist and this
                        // position is its current index.
                        if ((audioService != null) && (playlist != null)) {
                            boolean matching = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (matching) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            boolean matching = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (matching) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Restart from zero: for the current track the service seeks to 0 and the
                    // stored progress is reset; for any other track only the stored progress is
                    // reset, and the list is redrawn when something changed.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean matching = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (matching) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                fail = false;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(index), 0);
                                    fail = false;
                                }
                            }
                            if (!fail) {
                                RecyclerView.Adapter adp = playlistView.getAdapter();
                                if (adp != null) {
                                    adp.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached copy of the item, directly through the bound service
                        // or through a DELETE intent.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(item.uri);
                                }
                                else {
                                    intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        handled = super.onContextItemSelected(action);
                        break;
                }
        }

        return handled;
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored; others start playback at that position.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE: if missing, a rationale dialog or a
     * direct request follows, using the sound type as request code; if granted, the sound is set
     * now and the request cleared.
     */
    private void setSoundWithPermission(int type, int pos) {
        pendingRequestType = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                Audio471655.this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType (1 to 3) becomes the request code so
                                // onRequestPermissionsResult can map it back to a RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Audio471655.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1: {
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Null or empty messages are ignored; the single Toast is created once and its text replaced
     * on later calls.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request and asks the user to open the system Manage Write Settings screen for
     * this package; the screen's result comes back with request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int pos) {
        pendingRequestType = type;
        pendingTrackIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                        Audio471655.this.startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the seek bar up again, then either shows the service's current track (max, position,
     * times, title, seek listener, 1 s updates) when it is on our playlist, or resets everything
     * to the idle state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = ((audioService != null) && isPlayingCurrentPlaylist());
            if (playing) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists or the status is the placeholder, so now-playing or error text
                    // already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int progress = audioService.getPosition();
                    String time = "0:00";
                    // A position of -1 leaves the bar at 0 and the label at "0:00"; a known
                    // position sets both.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls made by this class report
                        // fromUser false and so do not feed back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio471655.this.isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The pause button is shown only when the service is playing and on our playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service or a different playlist, the controls are disabled and reset and
                // the list is redrawn to clear its playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adp = playlistView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The label is looked up once and cached; until the lookup succeeds the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Runs every 1000 ms while the service reports playing; it stops when the service is gone,
     * playback stops, or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String progressText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(progress);
                    }
                    setCurrentTime(progressText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes the index current, checks the adapter has an item there, hands our playlist to the
     * service and sends a play intent; nothing is sent while the service is not connected.
     */
    private void playTrack(int trackIndex) {
        Intent intent = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem nextTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (nextTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi take the new track's title
                // from the service.
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again and the
                // UI refreshes on connect.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 WRITE_SETTINGS needs a runtime grant checked with Settings.System.canWrite;
        // earlier versions report true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone device; otherwise PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean isCellularDevice() {
        boolean cellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            cellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return cellular;
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value.
     */
    private String getTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Checks external storage, playlist, index, that the item is not a live stream and, for
     * ringtones only, a phone radio; then hands item, folder and type to SetRingtoneService. Each
     * failed check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if ((isCellularDevice() || (type != RingtoneManager.TYPE_RINGTONE))) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String label = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String label = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the manager to load the playlist file; maxAge is in milliseconds and the result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.LOAD", null, this, Audio471655_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a starting playlist with this activity's key, id and saved modes, then
     * asks it to expand the resource arrays and save the result; PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio471655_PlaylistManager.class);
        Playlist.Builder pe = new Playlist.Builder(this);
        pe.key = "Audio471655/playlist_901146_532887_471655";
        pe.source = Playlist.Source.AUTOMATIC;
        pe.playbackOrder = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.id = this.getClass().getName();
        Audio471655_PlaylistManager.setLastPlaylist(pe.build());
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471655_track_files);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471655_track_titles);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471655_track_descriptions);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471655_track_types);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates or updates the adapter, restores the saved scroll position, then handles a pending
     * autoplay once the service is connected.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471655));
            }
            else {
                PlaylistAdapter adp = (PlaylistAdapter)playlistView.getAdapter();
                if (adp != null) {
                    adp.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt(saveStateKey, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean matching = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay starts only if the service is loading, or paused on another
                    // playlist; a service already playing, or paused on this playlist, is left
                    // alone, and the request is cleared either way.
                    if (audioService.isLoading() || (audioService.isPaused() && !matching)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else {
                    if (!startPlaybackPending) {
                        return;
                    }
                    boolean matching = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !matching)) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Named preferences file for shuffle and repeat, separate from getPreferences used for the
     * scroll position and playback state.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved order, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. Without a preferences object it falls back to the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder m = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            m = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.playbackOrder;
            }
            else {
                m = (audioService != null) ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Applies the order to our playlist and the service's, redraws the indicator, persists it with
     * commit and shows the optional message.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // The service playlist is shuffled on its own only when its tracks differ from
                // ours, so a list already shuffled through our playlist, such as one object shared
                // since onServiceConnected, is not shuffled twice.
                if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF, with the same fallbacks and valueOf behavior
     * as getSavedShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode m = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            m = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            }
            else {
                m = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Pushes the mode to the service and our playlist, redraws the indicator, persists it with
     * commit and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
     * track info fields from the item and metadata, and opens dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty marker is compared by reference, so only the object from
                    // TrackMetadata.empty() counts as empty.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String crlf = System.getProperty("line.separator");
                        // A metadata description is appended after a blank line: title "Radio" and
                        // description "Jazz" give "Radio", a blank line, then "Jazz".
                        trackInfoTitle = (metadata.getDescription().length() > 0) ? item.title + crlf + crlf + metadata.getDescription() : item.title;
                        // A non-zero status selects the "online" line; listener counts and bitrate
                        // follow, one per line, in the shoutcast section.
                        String reviews = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        reviews += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf;
                        reviews += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;
                        reviews += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;
                        reviews += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = reviews;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so prepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        } }

    /**
     * Shows the status of a live stream, as the live lookup's result.
     */
    static void showTrackInfo(Audio471655 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    /**
     * Clears the pending lookup, as showTrackInfoDialog does first.
     */
    static void clearPendingTrackInfo(Audio471655 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * Scrolls the next track info back to its top, as showTrackInfoDialog does before showing it.
     */
    static void resetTrackInfoScroll(Audio471655 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's views from the track info fields.
     */
    static void fillTrackInfoDialog(Audio471655 owner) {
        owner.prepareDialog(2);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String webpage) {
        return (webpage != null) && !webpage.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or a file name; otherwise checks the path the service
     * gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service; if the service holds a different but
     * equivalent playlist, its current track is carried over to the new one first, and an
     * unrelated service playlist is left untouched.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, the item is
                    // searched in the new list first as an item, then by uri; e.g. a track moved
                    // from 3 to 5 gives 5, and a track not found leaves the index -1 and the
                    // current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // marks.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Formats "title (album, artist, year)" omitting missing parts, appends the uri for shareable
     * items, uses the bare uri when there is no title, and wraps the result in listening_to; e.g.
     * title "A", artist "B", year "1999" gives "A (B, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumExists = (album != null) && (album.length() > 0);
                boolean artistExists = (artist != null) && (artist.length() > 0);
                boolean yearExists = (year != null) && (year.length() > 0);
                if (albumExists || artistExists || yearExists) {
                    trackText = title + " (";
                    if (albumExists) {
                        trackText += album;
                        if (artistExists) {
                            trackText += ", " + artist;
                        }
                        if (yearExists) {
                            trackText += ", " + year;
                        }
                    }
                    else {
                        if (artistExists) {
                            trackText += artist;
                            if (yearExists) {
                                trackText += ", " + year;
                            }
                        }
                        else {
                            if (yearExists) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                else {
                    trackText = title;
                }
                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else {
                String location = item.uri;
                if ((location != null) && (location.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * SHUFFLE takes the active color; any other order restores the default drawable in the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playbackOrder) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active
     * color, OFF and anything else the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The manager saves whatever its last playlist is, so ours is set there before the save
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471655.PlaylistManager.action.SAVE", null, this, Audio471655_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio471655_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (NO_POSITION stored as 0) and, when a playlist exists,
     * its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(saveStateKey, pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is equivalent to ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the button id; a
     * cancel through back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okClickListener);
        builder.setNegativeButton(android.R.string.cancel, okClickListener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service is on our
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
                intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows the placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole bar, which also restarts the once-a-second
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adp = playlistView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
            else {
                if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                else {
                    if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder; while stopped with a real title
                        // already shown, new text blanks the title instead, e.g. a late "Song"
                        // after Stopped leaves the title empty.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.no_track);
                        }
                        else {
                            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                        setTrackTitle(title);
                    }
                    else {
                        if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                            if (error != null) {
                                setTrackTitle(error);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns playlist manager results into the playlist field, the list and the service's playlist;
     * NOT_LOADED falls back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the playlist to the service is decided before the field is
                // replaced, comparing the service's playlist with the old one; a service without a
                // playlist also qualifies.
                boolean matching = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                Playlist t = Audio471655_PlaylistManager.getLastPlaylist();
                if (t != null) {
                    // Saved modes override those stored in the loaded file before it is reconciled
                    // with the service and shown.
                    playlist = t;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is saved again with the current modes.
                    savePlaylist();
                    if (matching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                    }
                }
            }
            else {
                if ("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                }
                else {
                    if ("com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Same steps as a load but without saving, since the expansion was
                        // requested with SAVE_AFTER_EXPANDING; the spinner stops even when no
                        // playlist came back.
                        boolean matching = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                        Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                        Playlist t = Audio471655_PlaylistManager.getLastPlaylist();
                        if (t != null) {
                            playlist = (t);
                            playlist.repeatMode = repeatMode;
                            playlist.playbackOrder = playbackOrder;
                            applyLoadedPlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getSavedShuffleMode());
                            updateRepeatIndicator(getSavedRepeatMode());
                            if (matching) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        stopRefreshSpinner();
                    }
                    else {
                        // The condition reduces to the action being ERROR; a PLAYLIST_SAVED
                        // broadcast takes no action here.
                        if (!"com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.dev.app.diana.hadda.Audio471655.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                // Only an expansion error needs work here, stopping the spinner;
                                // save and load errors are ignored.
                                PlaylistStatus s = PlaylistStatus.valueOf(status);
                                switch (s) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING: {
                                        break;
                                    }
                                    case ERROR_EXPANDING: {
                                        stopRefreshSpinner();
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the timer and leaves the label visible so it is not stuck hidden mid-blink; nothing
     * happens before the label has been looked up.
     */
    private void stopTimeBlink() {
        if ((timeBlinkTimer != null) && (currentTimeView != null)) {
            timeBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saving state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on our
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else {
                if ("com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action)) {

                }
            }
        }

    }

    /**
     * Reconciles cache records with files on disk and with playback: stale cached flags are
     * cleared, finished downloads marked cached or reset, queued items requested again, and only
     * the service's active track left PLAYING, STREAMING or PAUSED.
     */
    final class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute; the background work reads the activity's fields through
         * it.
         */
        Audio471655 activity;
        @Override
        protected Boolean doInBackground(final Void... v) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = NetworkState.isCachingEnabled();
                boolean queueEnabled = NetworkState.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for its
                    // current item so no row counts as active.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isActiveTrack = item.matches(currentItem);
                            if (activity.cacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                // A cached flag survives only while caching is enabled and the
                                // file still exists.
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemCached(location, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED item not yet flagged becomes cached when its
                                    // file exists, otherwise its state goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.cacheService.setItemCached(location, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With the download queue enabled, queued streamable non-live
                                // items are requested again.
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else {
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // service's active track becomes STOPPED.
                                        if (!isServicePlaylist || !isActiveTrack) {
                                            activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The active track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isServicePlaylist && isActiveTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(location, state);
                                    updated = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; playback states are
                    // left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.cacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemCached(location, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            activity.cacheService.setItemCached(location, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(final Boolean updated) {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && updated) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adp = activity.playlistView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
