/*
 * Shows a list of audio tracks above a player bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of the tracks.
 * The playlist is built straight from string-array resources, or, when Playlist.isExpandable says
 * so, Audio471667_PlaylistManager loads, expands and saves it; that service is started with
 * intents and answers through local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist field. onStart binds both services, starts a CacheSyncTask and registers three
 * receivers, and onStop undoes each of these, so callbacks check audioService, the cache service
 * and cached views for null. Repeat and shuffle modes are stored in a shared preferences file and
 * copied into both the activity's playlist and the service's playlist. Context-menu groups carry
 * an action while item ids carry a track index; groups 1 to 3 set a track as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps.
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
 * This activity creates a playable list of audio items.
 */
public class Audio471667 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sessionFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it, with the "material" key, whether a
     * parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and it is swapped for the service's own instance when both describe
     * the same list, so that both sides share one current index.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    /**
     * Set by onToolbarSwatchReady whenever it gets a color other than -1, and painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in audioConnection. It is null until the first connection and again
     * after onDestroy, so each use checks it or goes through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * The text last passed to setTrackTitle. Comparing it with the no_track string tells whether a
     * message such as an error is showing, which a Stopped state or an empty now-playing text then
     * clears.
     */
    private String statusText;
    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Taken from the binder in cacheConnection. While it is null, download and delete requests go
     * to AudioCacheService as started-service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a bind the system refuses is tried again on the
     * next onStart; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * A new task is created on each onStart, because an AsyncTask can run only once, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate, before onStart first runs, and used to register and unregister all
     * three receivers in-process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. fillTrackInfoDialog writes into it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info ScrollView. It is saved with the instance state while
     * dialog 2 is showing and reapplied after the description is filled in; showTrackInfo resets
     * it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track-info dialog. A null or empty value hides that section's
     * heading, divider line and text, except for the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 means not yet resolved; onCreate resolves it once through AppLabels. Share messages use
     * the label it names when no track text is available.
     */
    int fallbackTitleResId = -1;
    /**
     * The item whose details dialog 3 is fetching. It is saved as a parcelable, and on restore a
     * non-null value marks the state as stale so the playlist is loaded with a zero maximum age.
     */
    AudioItem pendingInfoItem;
    /**
     * The metadata lookup that is running, or null. It is cancelled when dialog 3 is cancelled and
     * when the activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Saved and restored under the "LastBad7Html" key. isDifferentFromLastHtml compares a live
     * item's uri with it, and a match skips the network lookup for that stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager or builds the list itself, and whether onStop and
     * onRestart save, reload or expand the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are available.
     * onCreate sets it to false, and onServiceConnected and refreshPlaylistView clear it after
     * acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) whose permission
     * steps are under way, or -1. It survives the trip to the system write-settings screen, so
     * onActivityResult can carry on.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track to set, or -1. It is passed to setRingtoneForItem as
     * the track index once a permission arrives.
     */
    private int pendingRingtoneType = -1;
    /**
     * The refresh menu item, or null while the menu is not yet built or has no refresh action.
     * startRefreshSpinner records a pending start in progressStartPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts the spinner and clears the flag; it is saved with the instance state.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh action. It is set when the playlist is
     * expandable, and saved with the instance state so the menu looks the same after a restore.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing. Its OK button and its cancel listener clear it.
     * It is saved with the instance state and, on restore, marks the state as stale.
     */
    boolean showingTrackInfo;

    /**
     * Views looked up lazily by id. onStop clears seekBar and trackTitleView so the next refresh
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast: each message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and for the time and title text, until
     * applyThemeColors replaces it.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors blends it
     * from the toolbar theme and controlColor.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Switches for the context-menu entries. Each starts true and no code in this class changes
     * them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived. Together with
     * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a binding that
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Posts work to the main thread, so that dialog 3 can be removed and track info shown after
     * the current dialog call returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once the
     * service connects or the playlist view refreshes, and then set back to -1 so it plays only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receiver for audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is unbound or holds another playlist, so the
         * player bar only reflects this activity's list. The do-while(false) lets break act as an
         * early return, as in the other methods of this class.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            do {
                String stateStr;
                AudioService.PlaybackState state;
                int progress;
                String nowPlayingText;
                String message;
                String action = intent.getAction();
                if (!isPlayingCurrentPlaylist()) {
                    break;
                }

                // A state change updates the buttons and blinking, then redraws the rows so each
                // row's playing indicator follows the service.
                if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {
                    stateStr = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
                    intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the extra is missing or names no PlaybackState constant,
                    // so the service must send the constant's exact name.
                    state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Playing:
                            // refreshPlaybackUi resets the seek bar's maximum to the track
                            // duration and restarts the once-a-second progress polling, which
                            // stops whenever playback is not running.
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // A paused track is shown by blinking the current time until a later
                            // state stops it.
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A message such as an error stays visible until playback stops. When
                            // the title already reads no_track it is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");  // clear message
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            // Passing true shows the pause button, but only if this activity's
                            // playlist is the service's; otherwise the play button stays visible.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                // A track that is being prepared starts from zero, so the seek bar
                                // and time text are reset before any position broadcast arrives.
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // refreshPlaybackUi takes from the service's duration; a missing extra
                        // reads as 0.
                        progress = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. Otherwise, if the
                    // service is stopped and a message is on screen, the new text is dropped and
                    // the title is cleared; for example, a stopped service sending a track title
                    // while an error shows leaves an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";  // clear message
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else {
                    // The error text stays in the title bar until a Stopped state or new
                    // now-playing text replaces it; a missing message changes nothing.
                    if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            } while (false);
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
            if (!"com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED replace the playlist with the
     * manager's current one, NOT_LOADED falls back to expanding from resources, SAVED needs
     * nothing, and ERROR stops the spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            do {
                if ("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    Playlist loadedPlaylist;
                    // Computed before the playlist field is replaced, so isSameAs compares the
                    // service's list with the old list; true means the service has no list or was
                    // using this activity's list and should take the new one.
                    boolean restartNeeded = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                    // The stored modes are read first and written onto the loaded list, so the
                    // user's choice wins over whatever modes the saved list carried.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();

                    // The manager hands its result over through this static field instead of
                    // through the broadcast's extras.
                    loadedPlaylist = Audio471667_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = shuffleMode;
                        // Syncs before the rows are redrawn, so the new list's current index
                        // already points at the track the service is playing.
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateIndicators();
                        // Writes the loaded list back through the manager, which also registers it
                        // again as the manager's current playlist.
                        savePlaylist();
                        if (restartNeeded) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        refreshPlaybackUi();

                        // If the service was left paused on this list, the time display blinks
                        // straight away, as it does after a fresh bind.
                        if (audioService != null &&
                                isPlayingCurrentPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start the time display blinking.
                            startBlinking();
                        }
                    }
                    break;
                }
                if ("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With nothing stored to load, the list is rebuilt from resources;
                    // expandPlaylist starts the spinner, and the EXPANDED or ERROR broadcast stops
                    // it.
                    expandPlaylist();
                    break;
                }
                if ("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as for a loaded list, except that the view is not refreshed from
                    // the service here and the spinner is stopped even when the manager has no
                    // playlist.
                    Playlist loadedPlaylist;
                    boolean restartNeeded = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();

                    loadedPlaylist = Audio471667_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateIndicators();
                        if (restartNeeded) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    stopRefreshSpinner();
                    break;
                }
                if ("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    break;
                }
                if ("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
                    // A broadcast without a status is ignored; otherwise valueOf needs the exact
                    // name of a PlaylistStatus constant.
                    if (statusStr == null) {
                        break;
                    }
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_SAVING:  // intentional fall-through
                        case ERROR_LOADING:
                            break;
                        // Only an expansion started the refresh spinner, so only its failure stops
                        // it; save and load errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            } while (false);
        }
    }

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's list and runs any pending automatic play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Both service connections expect their binder to be a ServiceBinder, whose service
            // reference is read through get().
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A service left paused on this list makes the time display blink as soon as the
            // activity binds again.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the time display blinking.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                do {
                    // A service with no tracks takes this activity's list, with autostart off so
                    // it waits for a play command.
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        break;
                    }
                    // When both describe the same list, the activity adopts the service's instance
                    // and hands it to the adapter, so the current index and playback state the
                    // service keeps are what the rows show.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } while (false);
                // A track index from the launching intent wins over autoPlayPending; both are
                // cleared afterwards, so automatic play happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, direct calls replace the started-service
     * intents used for downloads and deletes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio471667_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while playback is paused; stopBlinking leaves it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second and moves the seek bar and time text. It posts
     * itself again only while the service is playing, so a pause or stop ends the loop until
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            // -1 means the service has no position, which is shown as 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent activity can be reached, with "material" as its
        // key.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this one's parent, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471667_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Overridden with an empty body, so the base class's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        do {
            final View contentView;
            // The base class must set up the window before any view below is looked up.
            super.onCreate(savedInstanceState);

            // Created here so that onStart, which always runs after onCreate, can register
            // receivers with it.
            broadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audio471667_activity_title);

            ViewStub musicControlsStub;
            // The stub is replaced with the music_controls layout; with NO_ID the inflated root
            // keeps whatever id that layout gives it.
            musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (musicControlsStub != null) {
                musicControlsStub.setLayoutResource(R.layout.music_controls);
                musicControlsStub.setInflatedId(View.NO_ID);
                contentView = musicControlsStub.inflate();
                if (contentView == null) {
                    musicControlsStub.setVisibility(View.GONE);
                }
            }
            // Each button is routed to onClick, which dispatches on the view id; a button missing
            // from the layout is skipped.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
            ImageButton imageButton;
            imageButton = (ImageButton) findViewById(R.id.prev);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
            imageButton = (ImageButton) findViewById(R.id.next);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
            imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
            imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }

            // The layout must contain the recycler view, since it is used without a null check
            // here and in later methods.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            // Resolved only once; after a restore the field already holds the id.
            if (fallbackTitleResId == -1) {
                fallbackTitleResId = AppLabels.resolveId(this);
            }
            // See if this is a new instance of an existing activity or one that was destroyed
            // due to memory requirements or a configuration change.
            boolean stale;
            if (savedInstanceState != null) {
                // The state counts as stale when the track-info dialog was showing or a lookup was
                // pending; a stale state loads the playlist with a maximum age of 0 below.
                stale = savedInstanceState.getBoolean("ShowingTrackInfo");
                showingTrackInfo = stale;
                // Each key read here must match the one written in onSaveInstanceState.
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingInfoItem != null) {
                    stale = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                // Puts the saved status text back in the title bar before the service reconnects.
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            } else {
                stale = false;
            }
            intent = getIntent();
            // The extra is read only on a fresh launch, so recreating the activity after a
            // rotation does not start the track again.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            autoPlayPending = false;

            do {
                // When the manager is already loading and already has a playlist, no second load
                // starts; the playlist field stays null until the manager's broadcast delivers the
                // list.
                if (Audio471667_PlaylistManager.isLoading(this) && Audio471667_PlaylistManager.getCurrentPlaylist() != null) {
                    if (savedInstanceState == null) {
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio471667_track_types,
                                R.array.Audio471667_track_files);
                        needRefreshAction = playlistExpandable;
                    }
                    // An expansion still running in the manager needs the spinner back, which
                    // waits for the menu if the menu does not exist yet.
                    if (Audio471667_PlaylistManager.isExpanding(this)) {
                        startRefreshSpinner();
                    }
                } else {
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio471667_track_types,
                            R.array.Audio471667_track_files);
                    if (playlistExpandable) {
                        needRefreshAction = true;
                        if (!showingTrackInfo && !stale) {
                            // 86400000 ms is 24 hours (86400000 / 1000 / 3600), the maximum age
                            // passed to the manager for a stored playlist on a normal start.
                            loadPlaylist(86400000L);
                        } else {
                            // After a restore that was showing or fetching track info, the load
                            // passes a maximum age of 0.
                            loadPlaylist(0L);
                        }
                    } else {
                        // A non-expandable list is built here, synchronously, from the files,
                        // titles, descriptions and types arrays, with the stored shuffle and
                        // repeat modes and the class name as its id.
                        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                        playlistBuilder.key = "Audio471667/playlist_901146_532887_471667";
                        playlistBuilder = playlistBuilder.fromResources(this,
                                R.array.Audio471667_track_files,
                                R.array.Audio471667_track_titles,
                                R.array.Audio471667_track_descriptions,
                                R.array.Audio471667_track_types);
                        playlistBuilder.source = Playlist.Source.AUTOMATIC;
                        playlistBuilder.playbackOrder = getPlaybackOrder();
                        playlistBuilder.repeatMode = getRepeatMode();
                        playlistBuilder.id = getClass().getName();
                        playlist = playlistBuilder.build();
                        refreshPlaylistView();
                    }
                }
            } while (false);
            // Volume keys control the music stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            Display display = ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                // The rotation at creation time is recorded in lastRotation.
                lastRotation = display.getRotation();
            }

            // Passing -1 makes applyThemeColors take its colors from the toolbar theme, until
            // onToolbarSwatchReady supplies a swatch color.
            applyThemeColors(-1);
        } while (false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuItem item;
        do {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            // The share entry is pinned as an action with its own icon, or removed from the menu
            // entirely.
            if (showShareAction) {
                item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            // The refresh entry exists only for expandable lists. A spinner asked for before the
            // menu existed starts now that the item can be found.
            if (needRefreshAction) {
                refreshItem = menu.findItem(R.id.refresh);
                if (progressStartPending) {
                    startRefreshSpinner();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
            result = super.onCreateOptionsMenu(inflater, menu, false);
        } while (false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        do {
            MenuItem item;
            SubMenu submenu;
            MenuItem submenuItem;
            int itemId;
            Playlist.PlaybackOrder shuffleMode;
            Playlist.RepeatMode repeatMode;
            // Checks the submenu entry that matches the stored mode; any order other than
            // SEQUENTIAL checks "shuffle on".
            item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                submenu = item.getSubMenu();
                if (submenu != null) {
                    shuffleMode = getPlaybackOrder();
                    itemId = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    submenuItem = submenu.findItem(itemId);
                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                submenu = item.getSubMenu();
                if (submenu != null) {
                    // Starts from "repeat off", so a repeat mode with no case of its own still
                    // checks an entry.
                    itemId = R.id.repeat_mode_off;
                    repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            itemId = R.id.repeat_mode_off;
                            break;
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                        default:
                            break;
                    }
                    submenuItem = submenu.findItem(itemId);
                    if (submenuItem != null) {
                        submenuItem.setChecked(true);
                    }
                }
            }
            result = super.onPrepareOptionsMenu(menu);
        } while (false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        do {
            String message;
            String nowPlayingText;
            switch (item.getItemId()) {
                // The share text prefers the service's track: its title in listening_to, then the
                // item's uri if it is shareable. For example, a service playing a title with a
                // shareable uri gives the listening_to text, a space, then the uri. Without a
                // service track it describes the playlist's current item, and with nothing at all
                // it falls back to the app label.
                case R.id.share:
                    message = "";
                    if (audioService == null || !audioService.hasTrack()) {
                        if (playlist != null &&
                                playlist.getCurrentIndex() != -1) {
                            message = buildTrackDescription(playlist.getCurrentItem());
                        }
                    } else {
                        nowPlayingText = audioService.getTitle();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                                !(nowPlayingText.equals(getString(R.string.no_track)))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null &&
                                currentItem.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleResId));
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);

                    result = true;
                    break;
                // result stays false for the shuffle entries, so the item is also passed to the
                // superclass below.
                case R.id.shuffle_mode_off:
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                    break;
                case R.id.shuffle_mode_on:
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                    break;
                case R.id.repeat_mode_off:
                    // Repeat changes are handled only when a playlist exists; otherwise the
                    // superclass gets the item.
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                    break;
                case R.id.stop:
                    // Stopping goes through a started-service intent carrying the service's own
                    // stop action.
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    result = true;
                    break;
                case R.id.refresh:
                    // The scroll position and playback state are saved before the list is rebuilt
                    // from resources.
                    savePlaybackState();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case R.id.goto_current_track:
                    // This entry always shows the no_current_track message.
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                    result = true;
                    break;
                default:
                    break;
            }
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        } while (false);
        return result;
    }

    @Override
    protected void onStart() {
        do {
            super.onStart();
            // Set the player type.

            playerType = PodcastPreferences.getPlayerType(this);

            // Binds only when neither bound nor binding; serviceBinding is set first, so a second
            // onStart before the connection arrives does not bind again.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the audio service if it is not running; the intent
                // carries the START action and player type 0.
                final Intent intent = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            if (!cacheBound) {
                // The flag takes bindService's return value, so a refused bind leaves it false and
                // is tried again on the next onStart.
                cacheBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            // Checks the cache records against the files on disk and against playback, off the
            // main thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
            // The audio receiver listens for the five playback broadcasts in the default category.
            if (audioServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
                filter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
                filter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
                filter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
            }
            if (setRingtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    broadcastManager.registerReceiver(setRingtoneReceiver, filter);
                }
            }
            // Register broadcast receiver for playlist manager.
            if (playlistManagerReceiver == null) {
                IntentFilter filter = new IntentFilter("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_LOADED");

                filter.addAction("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.dev.app.diana.hadda.Audio471667.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    broadcastManager.registerReceiver(playlistManagerReceiver, filter);
                }
            }

            // Refreshes with whatever service is known; before the connection arrives this shows
            // the stopped, no_track state.
            refreshPlaybackUi();
        } while (false);
    }

    @Override
    protected void onStop() {
        do {
            super.onStop();
            // Stops the blinking and leaves the current time visible.
            stopBlinking();
            // The list is saved only when it came from the manager and the manager is not busy
            // with a load, expand or save of its own.
            if (playlistExpandable && !Audio471667_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
            // A binding still pending is unbound as well, so the connection cannot arrive after
            // the activity has stopped.
            if (serviceBound || serviceBinding) {
                unbindService(audioConnection);
                serviceBound = false;
                serviceBinding = false;
            }
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }
            if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
            if (setRingtoneReceiver != null) {
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }
            if (playlistManagerReceiver != null) {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }
            // The cached views are cleared so the next refreshPlaybackUi looks them up again.
            trackTitleView = null;
            seekBar = null;
            // The spinner is collapsed and progressStartPending cleared, so it does not come back
            // on the next menu creation.
            stopRefreshSpinner();
        } while (false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        do {
            super.onSaveInstanceState(outState);
            // A pending lookup item is saved so a restored activity knows a lookup was under way.
            if (pendingInfoItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingInfoItem);
            }
            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // The scroll position is taken from the live view only while the dialog is showing;
            // otherwise the saved value is not updated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
                }
            }

            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
        } while (false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        do {
            super.onRestart();
            // Only manager-backed lists change on restart: an EXPANDED status expands again from
            // resources, a SAVED status reloads with the 24-hour maximum age, and any other status
            // does nothing.
            if (playlistExpandable) {
                AdHelper.refresh();
                PlaylistStatus playlistStatus = Audio471667_PlaylistManager.readStatus(this);

                if (playlistStatus == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else {
                    if (playlistStatus == PlaylistStatus.SAVED) {
                        loadPlaylist(86400000L);
                        break;
                    }
                }
            }
        } while (false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll index, playback state and current track in the activity's
        // preferences each time the activity leaves the foreground.
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its result does not arrive at a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        do {
            switch (requestCode) {
                // 50 is the request code used when the system write-settings screen was opened.
                // With the permission granted, the saved group and index go on to the storage
                // permission step; otherwise both are cleared.
                case 50:
                    if (canWriteSettings()) {
                        if (pendingRequestCode != -1 &&
                                pendingRingtoneType != -1) {
                            applyWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                        }
                    } else {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } while (false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        do {
            switch(requestCode) {
            // Codes 1 to 3 are the context-menu groups passed on as permission request codes, and
            // each maps to a RingtoneManager type here.
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            // The pending values are cleared after every result, including codes the superclass
            // handles.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } while (false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        do {
            if (view == null) {
                break;
            }
            switch (view.getId()) {
                // Play hands this activity's list to the service and starts the list's current
                // index, or index 0 when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this list, the service moves to the previous track.
                    // Otherwise only this list's current index moves back and the rows are
                    // redrawn, with no playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.next:
                    // Same split as prev: the service skips ahead, or the list advances with
                    // reason MANUAL and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(audioIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                    Playlist.PlaybackOrder shuffleMode = getPlaybackOrder();
                    if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves the repeat mode on in the cycle OFF, ONE_TRACK, ALL_TRACKS
                    // and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } while (false);
    }

    /**
     * Builds a track's context menu. The group id carries the action and the item id carries the
     * track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        do {
            AudioItem item;
            if (playlist == null) {
                break;
            }
            // An index outside the list yields no menu entries at all.
            if (!playlist.isValidIndex(index)) {
                break;
            }
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio; isCellularDevice also
            // counts a missing telephony service as cellular.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        } while (false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Stores the item and shows dialog 3; onPrepareDialog then picks the lookup
                    // that matches the item's source.
                    audioItem.source.isLive();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;

        switch (groupId) {
            case 1:
                // When the app may already write system settings it goes on to the storage
                // permission step; otherwise the user is sent to the write-settings screen first.
                // Either way the choice is handled here.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares a text built by buildTrackDescription, or the app-label text when
                    // that comes back empty.
                    do {
                        AudioItem audioItem = null;

                        if (playlist == null) {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }
                        audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }

                        String message = buildTrackDescription(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppLabels.getLabel(this,
                                            fallbackTitleResId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } while (false);
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download, then play when the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStreamable() &&
                            !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // equal intents and a shared code, the system would hand back the existing
                        // PendingIntent instead of a new one.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            audioIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio471667_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the download's receiver reload the playlist
                        // file before playing.
                        Intent loadIntent = Audio471667_PlaylistManager.createLoadIntent(this,
                                "Audio471667_playlist.json");

                        audioIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent intentToSend = PendingIntent.getService(this, requestCode,
                                audioIntent, 0);
                        if (intentToSend == null) {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise the
                        // same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                        // PendingIntent to send.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, intentToSend);
                        } else {
                            intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                            intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT",
                                    intentToSend);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStreamable() &&
                            !audioItem.source.isLive()) {
                        // The cache service is called directly when bound, or else reached through
                        // a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download.
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            case 18:
                // Restart from the beginning.
                if (audioService != null && playlist != null) {
                    boolean isRestarting = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for another track only the stored progress is reset, which needs the
                    // bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        isRestarting = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        isRestarting = true;
                    }
                    if (isRestarting) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service, or else through a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose conditions failed still end here and report the item as handled.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        LinearLayout controlsView;
        // -1 means no swatch color: the controls keep their background and only the text color is
        // applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    static void clearPendingTrackInfo(Audio471667 activity) {
        activity.infoTask = null;
        activity.pendingInfoItem = null;
    }

    /**
     * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
     */
    static void resetTrackInfoScroll(Audio471667 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's view from the track-info fields, as onPrepareDialog does each time the
     * dialog is shown.
     */
    static void fillTrackInfoDialog(Audio471667 activity) {
        // Nothing is filled until dialog 2 has been created and is meant to be showing.
        if (activity.showingTrackInfo) {
            if (activity.trackInfoView != null) {
                TextView text;
                View headingView, lineView;

                text = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    text.setText(activity.trackInfoTitle != null &&
                            activity.trackInfoTitle.length() > 0 ?
                            activity.trackInfoTitle :
                            activity.getString(R.string.track_has_no_title));
                }
                headingView = activity.trackInfoView.findViewById(R.id.artist_heading);
                lineView = activity.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(activity.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = activity.trackInfoView.findViewById(R.id.album_heading);
                lineView = activity.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
                if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(activity.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = activity.trackInfoView.findViewById(R.id.year_heading);
                lineView = activity.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
                if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(activity.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = activity.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text);
                if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(activity.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = activity.trackInfoView.findViewById(R.id.description_heading);
                lineView = activity.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
                if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(activity.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the view's queue so the saved scroll position is applied
                            // after the current pass, once the description text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, activity.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        do {
            super.onPrepareDialog(id, dialog);
            // Dialog 2 is filled from the fields each time it is shown; dialog 3 starts the lookup
            // that will produce those fields.
            if (id == 2) {
                fillTrackInfoDialog(this);
            } else {
                if (id == 3) {
                    final AudioItem currentInfoItem = pendingInfoItem;
                    if (currentInfoItem != null) {
                        // A live stream is queried through ArtworkTask unless this uri failed
                        // the last time. After a failure the dialog shows only the item's own
                        // title and description, with no network call.
                        if (currentInfoItem.source.isLive()) {
                            if (isDifferentFromLastHtml(currentInfoItem.uri)) {
                                pendingInfoItem = currentInfoItem;
                                MetadataTask.Listener callback = new Audio471667_TrackMetadataCallback(this, currentInfoItem);
                                ArtworkTask task = new ArtworkTask(callback);
                                infoTask = task;
                                task.execute(new String[]{currentInfoItem.uri});
                            } else {
                                showTrackInfo(currentInfoItem, TrackMetadata.empty());
                            }
                        } else {
                            // Non-live items are read for tags: assets through an
                            // AssetFileDescriptor, other items by uri through FileMetadataTask.
                            pendingInfoItem = currentInfoItem;
                            TrackInfoCallback callback = new Audio471667_TrackInfoLoadedCallback(this, currentInfoItem);

                            if (currentInfoItem.isAsset()) {
                                AssetMetadataTask task = new AssetMetadataTask(callback);
                                infoTask = task;
                                try {
                                    String asset = currentInfoItem.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // The playlist's folder is prefixed to the asset name; for
                                    // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                    if (folder != null && !"".equals(folder)) {
                                        asset = folder + "/" + asset;
                                    }
                                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(asset);
                                    task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingInfoItem = null;

                                    if (handler != null) {
                                        // Run after dialog is displayed.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast toast = Toast.makeText(Audio471667.this,
                                                        getString(R.string.error_getting_mp3_tags,
                                                                currentInfoItem.title),
                                                        Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                FileMetadataTask task = new FileMetadataTask(callback);
                                infoTask = task;
                                task.execute(new String[]{currentInfoItem.uri});
                            }
                        }
                    } else {
                        // With no item to look up, dialog 3 is dismissed as soon as it has been
                        // shown.
                        if (handler != null) {
                            // Run after dialog is displayed.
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
        } while (false);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        do {
            DialogInterface.OnCancelListener cancelListener;

            switch (id) {
                case 3:
                {
                    // An indeterminate progress dialog shows while the lookup runs.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            do {
                                // Cancelling the dialog cancels the running task and removes the
                                // dialog so it is built fresh next time; with no task running,
                                // nothing is cleared.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                } else {
                                    break;
                                }
                                pendingInfoItem = null;
                                removeDialog(id);
                            } while (false);
                        }
                    };
                    progressDialog.setOnCancelListener(cancelListener);
                    dialog = progressDialog;
                }
                    break;

                case 2:
                    // The inflated view is kept in trackInfoView, where fillTrackInfoDialog and
                    // onSaveInstanceState find it.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so a restore
                            // does not bring it back.
                            showingTrackInfo = false;
                        }
                    };
                    cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };

                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create();

                    break;

                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
        } while (false);
        return dialog;
    }

    @Override
    public final void onItemClick(int position) {
        do {
            // Negative positions, such as the -1 RecyclerView reports for a row with no position,
            // are ignored.
            if (position < 0) {
                break;
            }

            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        } while (false);
    }

    /**
     * Asks the manager to load the saved playlist file; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471667.PlaylistManager.action.LOAD",
                null, this, Audio471667_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                "Audio471667_playlist.json");
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471667.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio471667_PlaylistManager.class);
        // The manager's current playlist is seeded with an empty list carrying the key, stored
        // modes and class-name id; the manager fills it from the four resource arrays and saves it
        // after expanding.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio471667/playlist_901146_532887_471667";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaybackOrder();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio471667_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio471667_track_files);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio471667_track_titles);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio471667_track_descriptions);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio471667_track_types);

        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                "Audio471667_playlist.json");
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without the telephony service, or with any phone type other than NONE, counts
        // as cellular.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshPlaylistView() {
        do {
            if (recyclerView == null) {
                break;
            }
            // The adapter is created once and later only given the new list, which keeps the
            // RecyclerView's existing adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio471667);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the index savePlaybackState stored, or to the top when none was
                // stored.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean alreadyPlaying = playlist.isSameAs(currentPlaylist);

                    // A requested track plays only when the service is loading, or paused on
                    // another list; a service playing something else is left alone. Either way the
                    // request is then dropped.
                    if (audioService.isLoading() ||
                            (audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        break;
                    }
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean alreadyPlaying = playlist.isSameAs(currentPlaylist);
                    if (audioService.isLoading() ||
                            (audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        } while (false);
    }

    private SharedPreferences getAudioPrefs() {
        // A named preferences file, so the repeat and shuffle modes are read from the same place
        // whichever activity instance runs.
        return this.getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // With nothing stored this yields OFF; the fallbacks below are reached only when prefs
            // is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name must match a PlaybackOrder constant, or valueOf throws. The fallbacks
            // below run only when prefs is null.
            shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        do {
            if (layoutManager == null) {
                break;
            }
            // The first fully visible row is stored as the scroll index, or 0 when no row is fully
            // visible.
            final int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstVisibleItemPosition != -1 ? firstVisibleItemPosition : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                break;
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor == null) {
                break;
            }
            prefsEditor.putInt("listIndex", index);
            if (playlist != null) {
                String state = playlist.playbackState.name();
                prefsEditor.putString("playerState", state);
                int currentTrack = playlist.getCurrentIndex();
                prefsEditor.putInt("currentTrack", currentTrack);
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            prefsEditor.commit();
        } while (false);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        // The service, the activity's list, the icon and the stored preference are all updated, so
        // a later getRepeatMode and any new playlist agree with the change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder shuffleMode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list at once; switching back only
            // changes the order flag.
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled on its own only when it is not the activity's
                // list and holds different tracks; otherwise the shuffle above already covers it.
                if (playlist == null ||
                        !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The stored name is what getPlaybackOrder later passes to valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int index) {
        do {
            // The group and index are saved first, so onActivityResult can continue once the user
            // returns from the settings screen.
            pendingRequestCode = requestCode;
            pendingRingtoneType = index;
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The settings screen opens on this app's own package page,
                                    // and its result arrives with request code 50.
                                    intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                                    startActivityForResult(intent, 50);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling the prompt drops the pending
                                    // request.
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
        } while (false);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        do {
            // Before Android M, writing system settings needs no runtime grant, so this stays
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            }
        } while (false);
        return canWrite;
    }

    private void applyWithStoragePermission(int originalRequestcode, int itemIndex) {
        do {
            // Save this so it can be re-applied after the permission request.
            pendingRequestCode = originalRequestcode;
            pendingRingtoneType = itemIndex;

            // Storage permission is the second step; when it is granted the ringtone is set at
            // once and the pending values are cleared.
            int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                int ringtoneType;
                switch (originalRequestcode) {
                    case 1:
                        setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        setRingtoneForItem(itemIndex, ringtoneType);
                        break;

                    case 3:
                        ringtoneType = RingtoneManager.TYPE_ALARM;
                        setRingtoneForItem(itemIndex, ringtoneType);
                        break;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }

            // When Android says an explanation should be shown, the request is made only after the
            // user confirms; otherwise it is made directly. Either way the request code is the
            // group, which onRequestPermissionsResult maps back to a ringtone type.
            boolean shouldShowReason = ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowReason) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio471667.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio471667.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        originalRequestcode);
            }
        } while (false);
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setCurrentTimeText(String timeText) {
        do {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(timeText);
            }
        } while (false);
    }

    private void setTotalTimeText(String timeText) {
        do {
            if (totalTimeView == null) {
                totalTimeView = (TextView) findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(timeText);
            }
        } while (false);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons see the
     * latest message.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        do {
            if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(message);
            }
        } while (false);
    }

    private void playTrackAt(int position) {
        do {
            if (playlist != null) {
                // The list's current index moves even when nothing plays, so the row selection
                // follows the tap.
                playlist.setCurrentIndex(position);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem audioItem = null;
            if (adapter != null) {
                // The adapter must return an item for the position; without it, or without a
                // service, nothing plays.
                audioItem = (AudioItem) adapter.getItem(position);
            }
            if (audioItem == null) {
                break;
            }
            if (audioService == null) {
                break;
            }
            // The service takes this list, with autostart off, and the PLAY intent names the track
            // to start.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Clearing the cached title view makes refreshPlaybackUi write the service's title
            // even when a message is showing.
            trackTitleView = null;
            // When the service is not bound yet, the same intent binds it; the connection callback
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        } while (false);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only once the time view has been looked up, and the view is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the
     * service was already playing from the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service with no list just takes the new one below.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // The comparison is with the activity's playlist field, not the argument. A service
            // list identical to it leaves the index alone; a list that is not the same as the new
            // one makes this return without touching the service.
            if (!currentPlaylist.isIdenticalTo(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int playlistIndex = currentPlaylist.getCurrentIndex();
                // When the service's own index does not point at its current item, that item is
                // looked up in the new list, first as an item and then by uri. For example, a
                // track at index 4 of the old list that sits at index 2 of the new one sets index
                // 2; an index of -1 leaves the new list's index unchanged.
                if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        playlistIndex = newPlaylist.indexOf(currentAudioItem);
                        if (playlistIndex == -1) {
                            playlistIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // The new list takes the service's playback state, so rows show the right state before
            // any broadcast arrives.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private boolean isCachedFileExisting(String fileName) {
        // A missing service, a null name or an empty name all count as not existing, without
        // touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void applyThemeColors(int textColor) {
        do {
            ImageView imageView;

            // A non-negative swatch color is used directly; -1 takes the primary color of the
            // toolbar theme, when one is set.
            if (textColor != -1) {
                controlColor = textColor;
            } else {
                int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
                if (themeId != 0) {
                    textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
                    controlColor = textColor;
                }
            }
            // The shuffle and repeat icons use a blend of the theme and the control color, so an
            // off mode looks different from an on mode, which uses controlColor itself.
            indicatorColor = controlColor;
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                indicatorColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, themeId),
                        controlColor);
            }
            imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(controlColor);
            }
            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(controlColor);
            }
            imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(controlColor);
            }
        } while (false);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        do {
            ImageView imageView;
            int color;
            imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView == null) {
                break;
            }
            switch (repeatMode) {
                // OFF gets the plain icon in the off tint; ONE_TRACK and ALL_TRACKS use the
                // control color, ONE_TRACK with its own icon.
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } while (false);
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        do {
            ImageView imageView;
            int color;
            imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView == null) {
                break;
            }
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                // SHUFFLE keeps whatever drawable the view already has and only takes the control
                // color.
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } while (false);
    }

    private void updatePlayPauseButtons(boolean playVisible) {
        do {
            boolean visible;
            visible = false;
            // true shows the pause button and hides play, but only when the service holds this
            // activity's list; in every other case play is shown.
            if (playVisible) {
                if (isPlayingCurrentPlaylist()) {
                    visible = true;
                }
            }
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (visible) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton == null) {
                break;
            }
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        } while (false);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped.
        boolean result = audioService != null && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private void refreshPlaybackUi() {
        do {
            // The seek bar is looked up again on each refresh, because onStop clears the cached
            // reference.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar == null) {
                break;
            }
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                int playerPosition;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions from the service
                    // and from the user share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written from the service only when no message is showing or the
                    // title view is not yet cached, so an error text is not replaced here.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    playerPosition = audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts only during playback; progressUpdater stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek the service, and
                // only when it holds this list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list, the bar is disabled and reset to the no_track
                // state, and the rows are redrawn without a playing indicator.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } while (false);
    }

    private void startRefreshSpinner() {
        do {
            // Without a refresh menu item the start is recorded in progressStartPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                progressStartPending = false;
            } else {
                progressStartPending = true;
            }
        } while (false);
    }

    private void stopRefreshSpinner() {
        do {
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            progressStartPending = false;
        } while (false);
    }

    /**
     * Called when a live-stream lookup ends, and with TrackMetadata.empty() when a lookup is
     * skipped. It clears the lookup state and, on the main thread, swaps dialog 3 for dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata streamInfo) {

        do {
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
                // Run after dialog is displayed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // The comparison with TrackMetadata.empty() is by reference, as the failure
                        // path above passes that same value.
                        if (streamInfo != null && streamInfo != TrackMetadata.empty()) {
                            String lineEnd = System.getProperty("line.separator");
                            if (streamInfo.getDescription().length() > 0) {
                                // The stream's own description is added under the item title,
                                // separated by two line breaks; with no description the title
                                // stands alone.
                                trackInfoTitle = audioItem.title + lineEnd + lineEnd + streamInfo.getDescription();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Any non-zero status reads as online.
                            int statusStringId =
                                    streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            String statusText = getString(statusStringId);
                            String currentListenersText = getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(streamInfo.currentListeners),
                                    Integer.valueOf(streamInfo.uniqueListeners));
                            String peakListenersText = getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(streamInfo.peakListeners));
                            String maxListenersText = getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(streamInfo.maxListeners));
                            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));

                            // Builds five lines: status, current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            trackInfoShoutcast = statusText + lineEnd + currentListenersText + lineEnd +
                                    peakListenersText + lineEnd +
                                    maxListenersText + lineEnd + bitrate;
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }

                        // Streams carry no tag fields, so artist, album and year are cleared and
                        // their sections stay hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isDifferentFromLastHtml(audioItem.uri);
                    }
                });
            }
        } while (false);
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null uri is never treated as different, so it gets no network lookup.
        boolean result = html != null &&
                !html.equals(lastBadHtml);
        return result;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setRingtoneForItem have labels; any
                // other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Here requestCode is a RingtoneManager type, not a menu group. The checks run in order:
     * mounted external storage, a playlist, a valid index, a non-live item, and for a ringtone a
     * cellular device; the first failure shows a toast and stops.
     */
    private void setRingtoneForItem(int trackIndex, int requestCode) {
        do {
            String state = Environment.getExternalStorageState();
            if (!(Environment.MEDIA_MOUNTED.equals(state))) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(requestCode)), Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            if (playlist == null) {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(requestCode)), Toast.LENGTH_LONG);

                    toast.show();
                } else {
                    if (!isCellularDevice() &&
                            requestCode == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);

                        toast.show();
                        break;
                    }
                    // Start service
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", requestCode);
                    startService(ringtoneIntent);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } while (false);
    }

    private String buildTrackDescription(AudioItem audioItem) {
        String result = "";
        do {
            if (audioItem == null) {
                break;
            }
            // An item without a title is described by its uri alone, or by nothing when the uri is
            // empty too.
            if (audioItem.title == null ||
                    audioItem.title.length() <= 0) {
                if (audioItem.uri != null &&
                        audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
                break;
            }
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present fields are added in parentheses in the order album, artist, year, separated
            // by commas; for example title "T" with album "A" and year "1999" but no artist gives
            // "T (A, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                title += ")";
            }
            // A shareable item's uri follows after a space.
            if (audioItem.isShareable()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            result = title;
        } while (false);
        // The result is always wrapped in the listening_to string, even when it is empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    private void showToast(String message) {
        do {
            // Null and empty messages are ignored without touching the toast.
            if (message == null) {
                break;
            }
            if (message.length() <= 0) {
                break;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        } while (false);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.diana.hadda.Audio471667.PlaylistManager.action.SAVE", null, this,
                Audio471667_PlaylistManager.class);
        intent.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME",
                "Audio471667_playlist.json");
        // The manager saves its static current playlist, so that playlist is set before the SAVE
        // intent is sent.
        Audio471667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the cache records in line with the files on disk and with playback. It returns true
     * when anything changed, and onPostExecute then redraws the rows. activity must be set before
     * execute, and the work runs on a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio471667 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            do {
                int itemIdx, itemCount;
                boolean cacheEnabled, queueEnabled;
                // Nothing is checked until both the playlist and the bound cache service are
                // available.
                if (activity.playlist == null || activity.audioCacheService == null) {
                    if (activity.playlist != null) {
                        AudioCacheService service = activity.audioCacheService;
                    }
                    break;
                }
                // With caching disabled, every cached file counts as missing, so cached records
                // are marked uncached.
                cacheEnabled = NetworkState.isCachingEnabled();
                queueEnabled = NetworkState.isDownloadQueueEnabled();
                do {
                    // Without an audio service only file presence is checked, for each
                    // untracked-item-free index; isCancelled is tested on each pass so onStop can
                    // end the loop.
                    if (activity.audioService == null) {
                        itemCount = activity.playlist.size();
                        for (itemIdx = 0; itemIdx < itemCount && !isCancelled(); itemIdx++) {
                            AudioItem audioItem = activity.playlist.getItem(itemIdx);
                            if (audioItem == null) {
                                continue;
                            }
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached whose file is gone is marked
                                // uncached; a DOWNLOADED record without the flag is flagged when
                                // its file exists, or else reset to NONE.
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                        break;
                    }
                    // audioService != null
                    boolean isRelevant = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isRelevant ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = activity.playlist.size();
                    for (itemIdx = 0; itemIdx < itemCount && !isCancelled(); itemIdx++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIdx);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are asked for again only when the download queue is
                            // enabled and the item is streamable and not live.
                            if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isStreamable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isRelevant || !isCurrent)) {
                                // Only the current track of the current playlist may stay playing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's record takes the service's state: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; a stopped service leaves it
                        // as it is.
                        if (isRelevant && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } while (false);
            } while (false);
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            do {
                // A cancelled task does not touch the views; otherwise the rows are redrawn on the
                // main thread when a record changed.
                if (isCancelled()) {
                    break;
                }
                if (needsRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } while (false);
        }
    }
}
