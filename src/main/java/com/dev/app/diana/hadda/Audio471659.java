/*
 * Lists one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps a record of downloaded copies. onCreate either builds the
 * playlist straight from resource arrays or asks Audio471659_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then adopts that result, merges it with what the service is already
 * playing and redraws the list. onStart binds both services, starts CacheUpdateTask and registers
 * three local receivers, and onStop undoes each step, so the binding flags and receiver fields
 * must stay in step across those two callbacks. Player controls follow service broadcasts only
 * while isPlayingThisPlaylist holds.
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
 * The activity is at once the click listener for the player buttons and the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio471659 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable is its only user in this class, and it always
     * passes the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * Id of the managed dialog that shows a track's metadata; onCreateDialog builds it and
     * onPrepareDialog fills it through fillTrackInfoDialog each time showDialog runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog shown while metadata is fetched; its onPrepareDialog
     * branch is what actually starts the fetch for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO_BUSY = 3;

    /**
     * Request code for the system write-settings screen, matched only in onActivityResult; it is
     * handled separately from the permission request codes 1 to 3, which arrive in
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Key for the first fully visible row, stored through getPreferences by savePlaybackPosition
     * and read back by refreshList to restore the scroll position.
     */
    private static final String STATE_PREF_TRACK_INDEX = "listIndex";

    /**
     * The current-track and player-state keys are also written to getPreferences, while the repeat
     * and playlist-mode keys below are kept in the separate named file returned by getPrefs.
     */
    private static final String STATE_PREF_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_PREF_PLAYER_STATE = "playerState";

    /**
     * These keys are used only with the instance-state Bundle, written in onSaveInstanceState and
     * read in onCreate when the activity is recreated.
     */
    private static final String STATE_PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PREF_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PREF_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PREF_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PREF_STATUS_TEXT = "StatusText";

    /**
     * Track index that the launching intent may carry; onCreate reads it only on a fresh start, so
     * a recreated activity does not auto-play the same track again.
     */
    private static final String INTENT_EXTRA_TRACK_INDEX = "AutoPlayTrack";
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.dev.app.diana.hadda.extra.PLAYER_TYPE";

    /**
     * Value sent with the player-type extra on every start and play intent built in this class.
     */
    private static final int INTENT_EXTRA_PLAYER_TYPE_STREAM = 0;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * serviceBound is set by onServiceConnected, whereas serviceBindRequested is set just before
     * bindService. The second flag lets onStart skip a repeat bind and lets onStop unbind even
     * when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * applyToolbarColors recomputes both colors. The shuffle and repeat indicators use
     * activeIconColor for their sequential and OFF states and iconColor once shuffle or a repeat
     * mode is on, so the two colors tell the states apart.
     */
    private int activeIconColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Set when the cache service connects and read both by CacheUpdateTask in the background and
     * by the cache actions of the context menu; when it is null, those actions fall back to
     * sending intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheConnection;
    /**
     * One-shot auto-play requests, where -1 means no track. onServiceConnected and refreshList
     * both consume them, and each clears them once acted on, so a later bind or refresh does not
     * start the track again.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * refreshInProgress remembers a refresh started before the options menu exists, so
     * onCreateOptionsMenu can replay it. needRefresh decides whether the refresh item stays in
     * that menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    private String statusText;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Track whose metadata is being fetched. It must be set before
     * showDialog(DIALOG_TRACK_INFO_BUSY), because onPrepareDialog reads it. It is saved in
     * instance state so that a recreated activity restarts the fetch.
     */
    private AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the busy dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it once a result is delivered.
     */
    private MetadataTask pendingTask;
    /**
     * True while the metadata dialog is meant to be visible. fillTrackInfoDialog fills nothing
     * while it is false, and both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared against in isNewBadHtml: a live item whose uri equals this value gets empty
     * metadata at once instead of a fetch. It is carried across recreation through the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Text sections for the metadata dialog: fillTrackInfo writes them, fillTrackInfoDialog reads
     * them, and onSaveInstanceState saves them so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated afresh each time onCreateDialog builds the metadata dialog; fillTrackInfoDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheUpdateTask cacheTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Menu group (1 to 3) and track position remembered across the asynchronous permission
     * prompts, with -1 meaning none. Every path that ends a request, whether by grant, refusal or
     * cancel, resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused through setText, so a new message replaces the one already showing
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.resolveId, and the share actions
     * pass it to AppLabels.getLabel for their fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * View references looked up lazily by their setters. onStop clears titleView and seekBar, and
     * playTrack clears titleView, so those two are looked up again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Gates for the context-menu entries and the share action; all start true here, and
     * onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Visibility that the next blinker tick applies to the elapsed-time view; each tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from metadata
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured once in onCreate, or -1 when no display is returned.
     */
    int displayRotation = -1;

    /**
     * Connection for AudioService. It is bound from onStart, and from playTrack when not yet
     * bound, and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so binding to anything else would throw here;
            // the result may still be null, which is why every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            serviceBound = true;

            // Refreshing the player first makes the seek bar, times and buttons show the service's
            // state before the playlists are compared.
            updatePlayerUi();

            // A service paused on this same playlist makes the elapsed time blink, just as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist with different tracks, neither
            // side changes. When it holds none, or an empty one, it receives ours. Both handover
            // paths reset startIndex and turn auto-start off, so binding alone never starts
            // playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist when it holds the same tracks as ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's instance means index and state changes on either
                        // side are seen by both, and the adapter is switched to that same
                        // instance.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent takes priority over the generic pending
                // flag; either request is cleared once played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are read back from the stored preferences rather than from the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset here; onStop unbinds whenever either binding flag is set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            cacheBound = true;

            // The service is handed two fixed file names as soon as it connects, first through
            // setCurrentFile and then through preload.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio471659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick of the BlinkTimer runnable toggles the elapsed-time view between visible and
     * invisible; stopBlinking ends the toggling and forces the view back to visible so it never
     * stays hidden.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable() {
                        public void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                                blinkState = !blinkState;
                            }
                        }
                    }
            );

    /**
     * Repeats itself every 1000 ms only while the service reports that it is playing, so the loop
     * ends by itself after a pause or stop. updatePlayerUi starts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        // The service reports -1 when it has no position; the text then reads
                        // 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The check comes after the update, so one last position is shown even on
                        // the tick where playback has just stopped.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            };

    /**
     * Builds share text from an item's title, album, artist and year, adding the uri for shareable
     * items. For example, title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
     * 1999)". Without a title only the uri is used, and a null item leaves the text empty.
     * Whatever the text, it is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail is present. With album "A" and
                // year "Y" but no artist, the text is "Song (A, Y)".
                if (showAlbum || showArtist || showYear) {
                    trackInfo += title + " (";
                    if (showAlbum) {
                        trackInfo += album;
                        if (showArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (showYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (showArtist) {
                        trackInfo += artist;
                        if (showYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (showYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                else
                {
                    trackInfo = title;
                }

                // With title "Song" and no details on a shareable item whose uri is u, the text is
                // "Song u".
                if (item.isShareable())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }

            } else {
                // In this no-title branch the uri is used even for items that are not shareable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // The result always carries the listening_to wording, so callers that test its length are
        // testing the formatted string, not trackInfo.
        return getString(R.string.listening_to, trackInfo);

    }

    /**
     * Applies AudioService broadcasts to the player controls; it is registered with
     * LocalBroadcastManager in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so playback started from another
            // screen never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {

                String stateValue = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");
                intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);

                // The state extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {

                    // A new track is starting: its title is shown, the pause button replaces play,
                    // and progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the title line is cleared unless it already shows the no_track
                    // text, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // For example, after an error message was set as the status text, a stop
                        // clears it, but a no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing triggers a full refresh so the seek bar gets the new duration and
                    // the progress loop starts.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position shown but makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position uses the same units as the seek bar's maximum, since both pass
                // through TimeFormatter.format.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackInfo = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track instead of a blank line.
                if (trackInfo == null || trackInfo.length() == 0) {
                    trackInfo = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While the service is stopped, text updates are not shown.
                    trackInfo = "";
                }
                setTrackTitle(trackInfo);

            } else if ("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {

                // A service error message replaces the title line; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * type is the context-menu group: 1 ringtone, 2 notification, 3 alarm. It is also used as the
     * permission request code, so onRequestPermissionsResult can map the answer back to the same
     * action.
     */
    private void requestSetSound(int type, int item)
    {
        // Ask for storage permission first, explaining why if it was denied before.

        pendingRequestType = type;
        pendingRequestItem = item;

        // Both dialog buttons share one listener, which tells them apart by which; the separate
        // cancel listener covers Back and taps outside the dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining clears the pending request, so a later permission result
                        // cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio471659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Group 3 becomes sound type 4 here, matching the alarm label in getSoundTypeLabel;
            // the same 1, 2, 3 to 1, 2, 4 mapping appears in onRequestPermissionsResult.
            switch (type)
            {
                case 1: setSound(item, 1); break;
                case 2: setSound(item, 2); break;
                case 3: setSound(item, 4); break;
                default: break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the given
     * maximum age. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts of that manager, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent load = new Intent("com.dev.app.diana.hadda.Audio471659.PlaylistManager.action.LOAD", null, this, Audio471659_PlaylistManager.class);
        load.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471659_playlist.json");
        load.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Turns fetched metadata into the dialog text fields. Artist, album and year are always
     * emptied here, so fillTrackInfoDialog hides those three sections for every track shown this
     * way.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcast;
        // TrackMetadata.empty() is compared by identity, so only that very instance counts as no
        // metadata.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Song" with description "Jazz" gives "Song", two line separators,
            // then "Jazz"; an empty description leaves just "Song".
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
            // The station block has five lines: online or offline status (status 0 means offline),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch state, as showTrackInfo does first.
     */
    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Delivers fetched metadata. The work is posted to the main-thread handler, so the busy dialog
     * is removed and the result dialog shown where dialogs may be touched.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The busy dialog is removed, not just dismissed, so the next showDialog
                    // rebuilds it and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_TRACK_INFO_BUSY);

                    fillTrackInfo(item, info);

                    // A new track's text always opens scrolled to the top; only a recreated dialog
                    // restores a saved scroll position.
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: sequential order uses the blended activeIconColor, and SHUFFLE
     * keeps the current image and recolors it with iconColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order)
    {
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            switch (order)
            {
                case SEQUENTIAL: {
                    buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    buttonShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a playback order to the activity's playlist and to the service's playlist, updates
     * the icon, stores the order and shows the message. The menu items pass null to change the
     * mode silently.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reshuffles the activity's list each time it is applied.
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist temp;

        temp = (audioService != null ? audioService.getPlaylist() : null);
        if (temp != null)
        {
            temp.playbackOrder = order;
            // Only reshuffle the service playlist when it does not hold the same tracks as ours.
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                if (playlist != null ? !temp.hasSameTracks(playlist) : true)
                {
                    temp.shuffle();
                }
            }
        }

        // getShuffleMode reads the stored key back, so onClick's toggle and onPrepareOptionsMenu's
        // checkmarks follow the value committed below.
        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        // A null or empty message means no toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat image in activeIconColor, ONE_TRACK uses
     * the repeat-one image, and ALL_TRACKS uses the plain repeat image, both in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            switch (mode)
            {
                case OFF: {
                    buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    buttonRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    buttonRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon,
     * stores the mode for getRepeatMode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told first, so playback already running follows the new mode even when no
        // playlist is loaded here.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored under a constant name, which getRepeatMode turns back into an enum through
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds an OK/Cancel dialog whose two buttons share one click listener; a dialog cancelled
     * without a button reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps exactly one of the play and pause buttons visible. The caller's playing flag is
     * overridden to false unless the service holds this playlist, so a track playing from another
     * playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used from CacheUpdateTask's background thread. It answers false when the cache service is
     * unbound or the name is null or empty; otherwise it checks whether the file exists at the
     * service's cache path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new and gets a metadata fetch.
     */
    private boolean isNewBadHtml(String newHtml) {

        return newHtml != null && !newHtml.equals(lastBadHtml);

    }

    /**
     * Remembers the request, then offers the system settings screen for this package.
     * onActivityResult checks canWriteSettings again and resumes the remembered request through
     * requestSetSound, which still has to pass the storage permission.
     */
    private void requestWriteSettings(int type, int item)
    {
        pendingRequestType = type;
        pendingRequestItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri names this application, so the settings screen
                                // opens on its own write-settings toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Hands target to the service while keeping the service's current track selected. A service
     * with no playlist simply receives target. A service on a different set of tracks keeps its
     * playlist and target is not handed over.
     */
    private void merge(Playlist target)
    {
        if (audioService != null && target != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            // When the service's playlist is identical to the activity's playlist, no index search
            // is needed; only the playback state is copied.
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isIdenticalTo(playlist)) {
                    // For example, a service on another screen's playlist returns here untouched.
                    if (!existingPlaylist.isSameAs(target)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int currentPosition = existingPlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise the item is looked up in target, first by
                    // item and then by uri.
                    if (currentPosition == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem compareItem = audioService.getCurrentItem();
                        if (compareItem != null) {
                            currentPosition = target.indexOf(compareItem);
                            if (currentPosition == -1) {
                                currentPosition = target.indexOfUri(compareItem.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index of -1, or any invalid index, leaves target's current index
                    // unchanged.
                    if (target.isValidIndex(currentPosition)) {
                        target.setCurrentIndex(currentPosition);
                    }
                }
                // target takes over the service's playback state so its rows show playing or
                // paused correctly.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise it shows message through the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast starts with empty text; the text is set just before each show.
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
     * Colors the player controls. -1 means no explicit color, so the primary color of the toolbar
     * theme is used. When no toolbar theme resolves, iconColor keeps its previous value, at first
     * the field's initial value.
     */
    private void applyToolbarColors(int defaultAccentColor) {

        // Without an explicit color, take it from the toolbar theme; the shuffle and repeat
        // indicators get a blended variant.

        if (defaultAccentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarThemeResId));
                this.iconColor = iconColor;
            }
        } else {
            iconColor = defaultAccentColor;
        }

        // Without a toolbar theme, the indicators use the same color as the other controls.
        activeIconColor = iconColor;

        // The blended variant marks the indicators' sequential and OFF states, so they differ from
        // the active states drawn in iconColor.
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            activeIconColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, toolbarThemeResId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackInfo = (TextView) findViewById(R.id.track_title);
        if (trackInfo != null) {
            trackInfo.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a ringtone is not requested on a device without
     * telephony. Any failed check shows a toast; only if all pass does SetRingtoneService get the
     * item, folder and type.
     */
    private void setSound(int item, int type)
    {
        // "mounted" is the value Environment.getExternalStorageState returns when storage is
        // mounted with read and write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem audioItem = null;

                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }

                if (audioItem != null) {
                    // Live streams are refused, with the sound type named in the message; type
                    // must therefore be 1, 2 or 4, or getSoundTypeLabel throws.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is the ringtone; devices that report no phone type cannot take
                        // one.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item itself, the playlist's folder and the
                            // numeric sound type 1, 2 or 4.
                            Intent setSound = new Intent(this, SetRingtoneService.class);
                            setSound.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setSound.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setSound.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setSound);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view on first use; a layout without it makes this a no-op.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays a track of the activity's playlist. The index is moved even when nothing can play, but
     * the service is started only when the adapter has an item at that position and the service is
     * bound. recyclerView must already exist.
     */
    private void playTrack(int track)
    {
        // Moving the index first means the list highlights the chosen row even when the service is
        // still unbound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // The item is read through the adapter, so before refreshList has set an adapter nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        // The service receives the whole playlist first, so the track index in the play intent
        // refers to this list.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The intent targets the service's own class and play action.
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", track);

            // startService, unlike binding alone, keeps the service running after onStop unbinds.
            startService(play);

            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            titleView = null;

            // When not yet bound, the connection callback refreshes the player; when already
            // bound, the refresh happens right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * "Audio" lowercased plus the suffix gives "audio_event".
     */
    static private String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the sound types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException, so callers must not pass the menu group 3.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case 1: return getString(R.string.ringtone);
            case 2: return getString(R.string.notification_sound);
            case 4: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is kept even when no title view exists yet, because onSaveInstanceState saves it
     * and other methods compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. An empty shell playlist, carrying the key, the stored shuffle and repeat
     * modes and this class name as id, is put into the manager's shared slot before the request
     * starts.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.dev.app.diana.hadda.Audio471659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471659_PlaylistManager.class);

        // The shell takes its modes from the preferences, so a rebuilt list keeps the user's
        // shuffle and repeat settings.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio471659/playlist_901146_532887_471659";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell is stored before startService so it is already in place when the EXPAND
        // request is sent.
        Audio471659_PlaylistManager.setSharedPlaylist(expander.build());

        // The manager receives resource ids, not strings, for files, titles, descriptions and
        // track types.
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471659_track_files);
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471659_track_titles);
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471659_track_descriptions);
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471659_track_types);
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471659_playlist.json");
        expand.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // The refresh spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshAction();

    }

    /**
     * Shows the activity's playlist and handles pending auto-play. It does nothing before onCreate
     * has found the RecyclerView.
     */
    private void refreshList()
    {

        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471659));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row that savePlaybackPosition stored, or 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_PREF_TRACK_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits until both a playlist and a bound service exist; otherwise
        // onServiceConnected handles the request later.
        if (playlist != null && audioService != null) {

            boolean autoPlayAllowed;

            // Auto-play runs only when the service is loading or is paused on a different
            // playlist. A service paused on this same list keeps its paused track rather than
            // restarting it.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                autoPlayAllowed = audioService.isLoading() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayAllowed) {
                    playTrack(autoPlayTrack);
                }
                // The track request is dropped even when playback was not allowed, so a refresh
                // never replays it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                autoPlayAllowed = audioService.isLoading() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayAllowed) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named file, separate from getPreferences, that holds the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.diana.hadda.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode. Because the stored lookup defaults to OFF, the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        // valueOf throws on a stored string that is not a constant name; setRepeatMode writes only
        // name() values.
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the activity's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the stored playback order in the same way, defaulting to SEQUENTIAL; the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder order = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString(STATE_PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the list's scroll row plus the playlist's playback state and current index. onPause
     * calls it, and the refresh action calls it before rebuilding the list, so refreshList can
     * scroll back.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_PREF_TRACK_INDEX, index);
                    // Without a playlist only the scroll row is stored.
                    if (playlist != null) {
                        editor.putString(STATE_PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate of this screen: true only when the service is bound, a playlist exists
     * here, and the service's playlist is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the app may change system settings, which is needed to set ringtones and other
     * sounds.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android M (API 23) the permission comes from the manifest, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the device reports a phone type other than none; a missing TelephonyManager is
     * also treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // For example, a tablet that reports PHONE_TYPE_NONE gets false, so the ringtone menu item
        // is hidden and setSound refuses type 1.
        return telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh animation by expanding the refresh item's action view. Without the menu
     * item, the request is remembered in refreshInProgress and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Puts the seek bar and the elapsed time back to 0 and 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so onCreateOptionsMenu does
     * not restart it.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on every call, and a layout without one leaves everything else untouched as
     * well.
     */
    private void updatePlayerUi()
    {
        int position;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Controls stay disabled unless the service holds this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                // Without a loaded track only the progress is zeroed; the times and title stay as
                // they were.
                if (audioService.hasTrack()) {

                    // The bar's maximum is the track duration, so progress and position share the
                    // same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it is the no_track text, so
                    // now-playing text and error messages stay on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    String time;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    // Starts the progress loop; it keeps rescheduling itself only while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh; only user drags count.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag always updates the time text, but it seeks the service only
                        // while this playlist is the one playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The button state follows the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: disabled bar, zero times, the no_track title, no blinking, and a
                // redrawn list so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // recyclerView is dereferenced directly here, so this path needs onCreate to have
                // found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's shared slot and asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.dev.app.diana.hadda.Audio471659.PlaylistManager.action.SAVE", null, this, Audio471659_PlaylistManager.class);
        save.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", "Audio471659_playlist.json");
        // The playlist is stored before startService so it is in place when the save request is
        // sent.
        Audio471659_PlaylistManager.setSharedPlaylist(playlist);
        startService(save);
    }

    /**
     * Starts the blinking of the elapsed-time view used in the paused state.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinking and forces the time view visible, but only once that view has been looked
     * up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are set from the stored preferences, not from the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Plays the tapped row; negative positions, such as a row no longer attached, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the track position. For example, a long press on row 4 adds a
     * ringtone entry with group 1 and id 4, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471659_activity_title);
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

    /**
     * Delegates to the shared helper with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. The grant is read back from canWriteSettings
     * rather than resultCode, and every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Granted: the remembered request moves on to the storage permission step. Refused:
            // the request is dropped.
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestItem != -1) {
                        requestSetSound(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons. Play starts the service on the playlist's current index; prev
     * and next drive the service only when it plays this list and otherwise just move the
     * highlighted row. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play needs a bound service; the whole playlist is handed over before the start intent so
        // the index refers to it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                start.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                start.putExtra(INTENT_EXTRA_PLAYER_TYPE, INTENT_EXTRA_PLAYER_TYPE_STREAM);
                startService(start);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When another playlist is playing, the buttons move only this list's selection, so
            // the next play starts from there.
            if (isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips whatever mode was last saved.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the context menu: the group picks the action and the item id is the track position.
     * Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 drive the cache and
     * playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos = item.getItemId();

        // Items without a position go straight to the superclass.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId = item.getGroupId();

        // Track info only stores the item and shows the busy dialog; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_BUSY);
                }
            }
            return true;
        }

        // Handled groups end with true even when nothing could be done, such as with a missing
        // item or a disabled flag.
        switch (groupId)
        {
            case 1: {
                if (showRingtoneMenu) {
                    // The settings check comes first; requestWriteSettings later resumes through
                    // requestSetSound, which then asks for storage access.
                    if (canWriteSettings()) {
                        requestSetSound(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSetSound(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSetSound(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                    return true;
                }
                break;
            }

            // Share sends the item's text through a chooser-less ACTION_SEND; errors show a toast
            // and fall through to the final return.
            case 4: {
                if (showShareMenu) {
                    Intent share = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // buildNowPlayingText always wraps its text in listening_to.
                            String trackInfo = buildNowPlayingText(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            }

            // Group 11 downloads a streamable, non-live track and plays it when the download is
            // done. The PLAY intent for AudioService is wrapped in a PendingIntent that goes to
            // the cache service, either directly or inside a DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // separate requests do not match and replace one another.
                        int requestId = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager prefix, an optional title and a PendingIntent that reloads the
                        // playlist file.
                        Intent audioPlaybackIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null, this, AudioService.class);
                        audioPlaybackIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", pos);
                        audioPlaybackIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, INTENT_EXTRA_PLAYER_TYPE_STREAM);
                        if (tempPlaylist != null) {
                            audioPlaybackIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        audioPlaybackIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX", Audio471659_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioPlaybackIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", trackTitle);
                        }
                        // The reload intent is wrapped with its own request code as well, so it
                        // stays apart from the play intent.
                        Intent restoreIntent = Audio471659_PlaylistManager.createLoadIntent(this, "Audio471659_playlist.json");
                        audioPlaybackIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), restoreIntent, 0));
                        // A null PendingIntent ends in the error toast below.
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, audioPlaybackIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay turned on.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                // Built on the application context, so the request does not hold
                                // on to this activity.
                                Intent cache = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                                cache.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                                cache.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cache);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 queues a download without autoplay for streamable, non-live tracks.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            // Group 18 resets a track's stored progress. For the service's current track it also
            // seeks to 0, and for any other track it needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        // A reset of another track's progress only changes the cache record, then
                        // the list is redrawn.
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19: {

                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }

                break;
            }

            // Unknown groups go to the superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached by every handled group after break.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and then picks where
     * the playlist comes from. The colors are applied with -1 until onToolbarSwatchReady supplies
     * real ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio471659_activity_title);

        // The music controls are inflated from a ViewStub when the layout has one.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsStub.inflate();
            if (inflatedMusicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // recyclerView is used without null checks later, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved only once per instance.
        if (accentColor == -1) {
            accentColor = AppLabels.resolveId(this);
        }

        // The local flag also turns true when a metadata fetch was pending, while the field keeps
        // only the saved dialog state.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_PREF_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_PREF_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PREF_GETTING_TRACK_INFO);
            // A pending fetch counts as showing, so the playlist is loaded with a maximum age of 0
            // below.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_PREF_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_PREF_REFRESH_IN_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_PREF_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PREF_PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        // Intent extras are read only on a fresh start, so rotation does not trigger auto-play
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic auto-play request always starts off.
        autoPlayPending = false;

        // The playlist source is chosen here unless the manager is already busy and holds a shared
        // playlist; in that case this screen waits for the manager's broadcast instead.
        if (!Audio471659_PlaylistManager.isLoadingOrExpanding(this) || Audio471659_PlaylistManager.getSharedPlaylist() == null) {

            // An expandable playlist is loaded from the saved file. Any other playlist is built
            // synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471659_track_types, R.array.Audio471659_track_files);

            if (playlistExpandable) {

                needRefresh = true;

                // A maximum age of 0 replaces the usual value whenever the track-info dialog was
                // open or a fetch was pending.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);

            } else {

                // Built with the same key, modes and id that expandPlaylist uses for its shell.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.key = "Audio471659/playlist_901146_532887_471659";
                Playlist.Builder resourceExpander = expander.fromResources(this, R.array.Audio471659_track_files, R.array.Audio471659_track_titles, R.array.Audio471659_track_descriptions, R.array.Audio471659_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // The service may not be bound yet, so refreshList only shows the list; auto-play
                // waits for the connection.
                refreshList();

            }
        } else {
            // Only a fresh start computes the expandable flag here; a recreated activity has it
            // from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio471659_track_types, R.array.Audio471659_track_files);
            }

            // A manager that is still expanding gets the spinner shown, so the user sees that work
            // is in progress.
            if (Audio471659_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme and are applied again once the swatch is ready.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The track-info view is inflated again for each new dialog, and the field keeps
                // the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both OK and cancel clear the flag, so the dialog is not
                                        // reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
            }
            case DIALOG_TRACK_INFO_BUSY: {
                // The busy dialog can be cancelled, which also cancels the fetch.
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running; the dialog is removed so the
                        // next showDialog rebuilds it and fetches again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_BUSY);
                        }
                    }
                });
                return busyDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows share as a permanent action or removes it, and keeps the
     * refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the flag is off, the share item is removed rather than hidden.
        if (showShareButton) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh started before the menu existed is replayed here through showRefreshAction.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the item and service references; the unbind and
     * receiver cleanup already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave result false, including both shuffle items, are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Refresh first stores the scroll row, so refreshList can return to it after the list
            // is rebuilt.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            // Share prefers the service's current track, from whichever playlist is playing;
            // otherwise it uses this playlist's current item; otherwise it falls back to the app
            // label text.
            case R.id.share: {
                String trackInfo = "";
                // The service title is skipped when it is the no_track text; a shareable item then
                // adds its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable())
                    {
                        if (trackInfo.length() > 0){trackInfo += " ";}
                        trackInfo += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached only when the service has no track and this playlist has a current
                    // index.
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                // A fallback keeps the shared text from ever being empty.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(share);
                result = true;
                break;
            }

            // The shuffle items change the mode silently and leave result false.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                result = true;
                break;
            }

            default:
                break;
        }

        // The superclass gets any item not handled above.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll row and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    /**
     * Fills dialog 2's view from the track-info fields. Each section, with its heading, divider
     * and text, is shown only when its field is non-empty and is hidden otherwise. A reused dialog
     * therefore never shows values from a previous track.
     */
    void fillTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description has its
                    // height; trackInfoScrollY is 0 for a new track and the saved value after
                    // recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it refills the text; for the busy dialog it
     * starts the metadata fetch for pendingItem, so a busy dialog restored after recreation
     * fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled each time it is shown, so a reused dialog never keeps older
        // text.
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfoDialog();
        } else if (id == DIALOG_TRACK_INFO_BUSY) {

            // pendingItem was set just before showDialog, or restored from the saved state.
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live items use ArtworkTask with the metadata callback. A live uri equal to
                // lastBadHtml skips the fetch and shows empty metadata straight away.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Listener listener = new Audio471659_TrackMetadataCallback(this, item);
                        ArtworkTask task = new ArtworkTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // showTrackInfo posts its work, so the busy dialog is removed after this
                        // method returns.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio471659_TrackInfoLoadedCallback(this, item);
                    // Items stored in the app's assets are read through an asset file descriptor;
                    // all other items go to FileMetadataTask with their uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String itemUri = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String uri = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + itemUri : itemUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // fallback runnable is posted instead of a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio471659_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // The task receives the uri as its only argument.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, removing the dialog is posted so it happens after this prepare
                // callback has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_BUSY);
                            Toast.makeText(Audio471659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuShuffle = shuffleItem.getSubMenu();
            if (menuShuffle != null) {
                MenuItem item = null;
                // Any stored order other than SEQUENTIAL checks the shuffle-on entry.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    item = menuShuffle.findItem(R.id.shuffle_mode_off);
                } else {
                    item = menuShuffle.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menuRepeat = repeatItem.getSubMenu();
            if (menuRepeat != null) {
                // OFF, or any value not listed below, checks the repeat-off entry.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = menuRepeat.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestSetSound. A grant sets the sound
     * for the remembered track, with group 3 becoming sound type 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal or an empty result array does nothing except clear the pending request below.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends on every result, granted or not.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * When an expandable playlist screen returns from the background, the manager's stored status
     * decides whether to expand the playlist again or reload the saved file with the usual maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // Any status other than EXPANDED or SAVED leaves the current playlist as it is.
            PlaylistStatus plstatus = Audio471659_PlaylistManager.readStatus(this);
            if (plstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (plstatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration change is in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate restores; a live scroll position is
     * read from the open dialog first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a fetch is running; its presence tells onCreate to
        // treat the dialog as showing.
        if (pendingItem != null) {
            outState.putParcelable(STATE_PREF_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_PREF_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll value is read from the view only while the dialog shows; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_PREF_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_PREF_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PREF_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(STATE_PREF_REFRESH_NEEDED, needRefresh);
        outState.putBoolean(STATE_PREF_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_PREF_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, starts the cache pass and registers the receivers, each guarded so that
     * repeated starts do not duplicate work. It ends with a player refresh, since the service may
     * already be bound.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The preference is read on each start, so changes made elsewhere apply when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is requested once per start cycle; the connection callback then adopts or hands
        // over the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent start = new Intent("com.dev.app.diana.hadda.audio.action.START", null, this, AudioService.class);
            start.putExtra(INTENT_EXTRA_PLAYER_TYPE, INTENT_EXTRA_PLAYER_TYPE_STREAM);
            bindService(start, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // cacheBound holds bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache records are brought in line with the files each time the screen comes back;
        // onStop cancels the task.
        cacheTask = new CacheUpdateTask();
        // The activity must be set before execute, because doInBackground reads its fields. The
        // cache service may still be unbound at this point, and the pass then changes nothing.
        cacheTask.activity = this;
        cacheTask.execute();

        // Each receiver is created only when its field is null, and onStop clears the fields, so
        // registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
            f.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
            f.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
            f.addAction("com.dev.app.diana.hadda.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Refreshes the player with whatever is bound so far, so the screen does not keep stale
        // controls after returning.
        updatePlayerUi();
    }

    /**
     * Undoes onStart in reverse roles: saves an expandable playlist, cancels the cache pass,
     * unbinds both services and unregisters the receivers. View references are dropped and the
     * refresh spinner is hidden.
     */
    @Override
    protected void onStop() {

        super.onStop();
        stopBlinking();

        // The playlist is not saved while the manager is still saving or expanding.
        if (playlistExpandable && !Audio471659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the background loop at its next isCancelled check and stops
        // onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are looked up again after a restart.
        titleView = null;

        seekBar = null;

        // Hiding the spinner also clears refreshInProgress, so it is not replayed after a restart.
        hideRefreshAction();
    }

    /**
     * Called when the toolbar swatch is found or timed out.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbarColor, int defaultAccentColor) {
        // -1 means no toolbar color; the controls' background then stays as it was.
        if (defaultToolbarColor != -1) {
            toolbarColor = defaultToolbarColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent color, or -1, decides the icon colors.
        applyToolbarColors(defaultAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the playlist manager's broadcasts: loaded and expanded playlists replace the
     * activity's playlist, a missing file triggers an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is computed before the playlist is replaced, so it compares the
            // service against the old list. A null service gives false, a service without a
            // playlist gives true, and a service on the same or on different tracks gives true or
            // false.
            if ("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the new playlist only when it has none or already plays ours.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's shared slot.
                Playlist loadedPlaylist = Audio471659_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // The merge runs before the list is refreshed, so the service's current track
                    // is already selected when the rows are drawn.
                    merge(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // Only a service that had no playlist or played the old list is given the new
                    // one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for a loaded playlist, but the expanded list is not saved again
                // here.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio471659_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    merge(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();

            } else if ("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dev.app.diana.hadda.Audio471659.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status must be a PlaylistStatus constant name; a missing status is ignored.
                String statusCode = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");

                if (statusCode != null) {

                    switch (PlaylistStatus.valueOf(statusCode)) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        // Only a failed expansion changes the UI, by hiding the spinner; save and
                        // load errors are ignored.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state, off the main thread. It then redraws the list on the main thread when any record
     * changed and the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by onStart before execute; all state is read through this reference.
         */
        Audio471659 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The redraw is skipped after cancellation, because onStop may already have torn down
            // the screen.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Does work only when a playlist and a bound cache service both exist. With a bound audio
         * service, playing states are updated too; without one, only the cached flags are checked.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.cacheService != null) {

                boolean cacheAllowed = NetworkState.isCachingEnabled();
                boolean downloadAllowed = NetworkState.isDownloadQueueEnabled();

                // The loop stops early once the task is cancelled.
                if (activity.audioService != null) {

                    // Items of another playlist can never match the service's current item.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {

                            String itemUri = item.uri;
                            // For other playlists currentItem is the empty placeholder, so no item
                            // here counts as current.
                            boolean currentTrack = item.matches(currentItem);

                            // Untracked items are skipped for the file checks but can still get a
                            // playing state below.
                            if (activity.cacheService.isTracked(itemUri)) {

                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                // A record marked cached loses that mark when caching is disabled
                                // or its file is missing. A DOWNLOADED record that is not yet
                                // marked gets the mark when its file exists and falls back to NONE
                                // otherwise.
                                if (cachedItem.cached) {
                                    // A cached item whose file is gone is marked as not cached.
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cachedItem.fileName))) {
                                        activity.cacheService.setItemCached(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For example, with caching enabled and the file present, the
                                    // record becomes cached; with caching disabled, it becomes
                                    // NONE.
                                    if (cacheAllowed && activity.isCachedFilePresent(cachedItem.fileName)) {
                                        activity.cacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // Queued downloads resume only when the download queue is enabled,
                                // and only for streamable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    // A record still marked playing or streaming for an item that
                                    // is not the service's current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it as it is.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without an audio service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {

                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {

                            String itemUri = item.uri;

                            if (activity.cacheService.isTracked(itemUri)) {

                                CacheItem cachedItem = activity.cacheService.getItem(itemUri);
                                if (cachedItem.cached) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cachedItem.fileName))) {
                                        activity.cacheService.setItemCached(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cachedItem.fileName)) {
                                        activity.cacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService fakeCacheService = activity.cacheService;
            }
            // The Boolean result is read by onPostExecute to decide whether to redraw.
            return new Boolean(cacheChanged);
        }
    }
}
