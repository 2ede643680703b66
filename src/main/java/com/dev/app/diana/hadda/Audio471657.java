/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives a bound playback service and
 * a bound download-cache service, and mirrors playback in a control bar with seek bar, times,
 * title and play/pause buttons. onStart binds both services, starts a cache-sync task and
 * registers three local receivers; onStop undoes all of it, so service references and receivers
 * are live only between those two calls. The playlist is either built here from resource arrays or
 * arrives later through the playlist manager's LOADED and EXPANDED broadcasts, which replace the
 * field, reconcile it with the service through inlinePlaylistSync and refresh the adapter.
 * Context-menu groups route to a track-info lookup, to ringtone setting through a write-settings
 * then storage permission chain, and to sharing, download, delete, play, pause, stop and restart
 * actions. Shuffle and repeat modes are stored in shared preferences, and getShuffleMode and
 * getRepeatMode read them back from there first.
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

public class Audio471657 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // Constants
    //
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the indeterminate progress dialog shown while track metadata is looked up;
     * TRACK_INFO_DIALOG above is the dialog that shows the result. Both ids go through showDialog,
     * onCreateDialog, onPrepareDialog and removeDialog, so the values must stay distinct from any
     * id the superclass handles in its own onCreateDialog.
     */
    private static final int FIND_TRACK_INFO_DIALOG = 3;
    /**
     * This key and the ones after it, down to PLAYLIST_KEY, name entries in the saved-instance
     * Bundle. onSaveInstanceState writes them and onCreate reads them back, so a key renamed in
     * one place must be renamed in the other, or the value silently comes back as null, false or
     * 0.
     */
    private static final String LAST_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_KEY = "PlaylistIsExpandable";
    /**
     * Unlike the Bundle keys above, this one lives in the activity's own getPreferences file:
     * savePlaybackState stores the first fully visible row here and refreshAdapter scrolls back to
     * it, so the list position survives the process being killed.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Stored in the named SHARED_PREFS_NAME file as a PlaybackOrder constant name; getShuffleMode
     * feeds it straight to valueOf, so only enum names may ever be written under this key.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Same scheme as the shuffle key: setRepeatMode writes a RepeatMode constant name and
     * getRepeatMode passes it to valueOf, which throws on any other text.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * This key and CURRENT_TRACK_KEY are written by savePlaybackState into the activity's
     * getPreferences file, alongside LIST_INDEX_KEY, and only when a playlist exists.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Name of the preferences file holding the shuffle and repeat modes; it is separate from the
     * file returned by getPreferences, which holds the list scroll position and playback state.
     */
    private static final String SHARED_PREFS_NAME = "com.dev.app.diana.hadda.AudioActivity";
    /**
     * Playlist file name passed to the playlist manager with every LOAD, SAVE and EXPAND request
     * and to createLoadIntent, so all of them read and write the same stored playlist.
     */
    private static final String Audio471657_PLAYLIST_FILE_NAME = "Audio471657_playlist.json";
    /**
     * Handed to cacheService.preload as soon as the cache service connects, just after
     * AUDIO_CACHE_FILE_NAME is set as its current file.
     */
    private static final String CACHE_STATUS_FILE_NAME = "Audio471657_cache.dat";
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    private static boolean featureEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper reachability = new AndromoActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady, and only when it receives a color other than 0xffffffff;
     * it then becomes the background of the inflated music controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle, and several places compare it with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Nearly every use
     * null-checks it first, because clicks, menus and broadcasts can arrive before the connection
     * completes.
     */
    private AudioService audioService;

    // Receiver for service notifications.
    // This isn't final so it can be instantiated/destroyed
    // in onStart()/onStop().
    //
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the return value of bindService in onStart rather than from the connection
     * callback, so it is true as soon as a bind is accepted; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Many context-menu actions call it directly when it is
     * non-null and otherwise fall back to sending the same request to AudioCacheService as a
     * startService intent.
     */
    private AudioCacheService cacheService;

    // Receiver for ringtone notifications.
    // This isn't final so it can be instantiated/destroyed
    // in onStart()/onStop().
    //
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for playlist load/save notifications.
    // This isn't final so it can be instantiated/destroyed
    // in onStart()/onStop().
    //
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager for the service and playlist receivers.
    //
    private LocalBroadcastManager broadcastManager;

    // Task used to check/clear flags for media in
    // the playlist after cached files have expired
    // or been deleted outside of the app.
    //
    private CacheSyncTask cacheSyncTask;

    // Track info dialog views.
    //
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, showTrackInfo resets it to 0, and fillTrackInfoDialog posts a scroll to
     * it once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track fields hold the text of TRACK_INFO_DIALOG. showTrackInfo fills them and the Bundle
     * preserves them across recreation; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item waiting for a metadata lookup. Context-menu group 6 sets it before showing
     * FIND_TRACK_INFO_DIALOG, onPrepareDialog starts the lookup from it, and showTrackInfo, a
     * failed asset open or the progress dialog's cancel clears it. It is stored as a Parcelable so
     * a lookup still pending when the activity is recreated is started again.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently running, if any. The progress dialog's cancel listener and onDestroy
     * call cancel(true) on it; showTrackInfo only drops the reference.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a stream URI by isNewHtml to decide whether a live stream's metadata needs
     * fetching; it is saved and restored through the Bundle. Declared volatile, so a write on one
     * thread is seen by reads on others.
     */
    volatile String lastHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager instead of being
     * built directly. It picks the loading path in onCreate, triggers a re-expand or reload in
     * onRestart and a save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment a playlist and a service are both available starts track 0;
     * onServiceConnected and refreshAdapter clear it once it has been acted on.
     */
    private boolean autoPlayOnLoad;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, whose action view is expanded to show progress. It is
     * null whenever the menu has not been created yet or needsRefresh dropped the entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown while refreshItem did not exist yet;
     * onCreateOptionsMenu replays it, and hideRefreshItem clears it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and restored from the Bundle.
     */
    private boolean needsRefresh;
    /**
     * True while TRACK_INFO_DIALOG is meant to be visible. fillTrackInfoDialog does nothing unless
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the track list. It can be swapped for the service's own instance when
     * the two match, so later changes to the current index or order made by the service show in
     * this list too.
     */
    private Playlist playlist;
    private AudioCacheApi cacheStatus;

    // Controls for displaying playback status.
    //
    private SeekBar seekBar;
    /**
     * The control-bar views are looked up lazily with findViewById and cached. playTrack clears
     * trackTitleView and onStop clears seekBar so that they are looked up again against the
     * current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds -1 until onCreate resolves it through AppLabels.resolveId; the share actions pass it
     * to AppLabels.getLabel to build their fallback text.
     */
    int themeColor = -1;

    /**
     * Ringtone kind waiting on a permission round trip: 1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups. permissionSettingCode below holds the playlist position of
     * the chosen track. Both return to -1 whenever the flow ends, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionSettingCode = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for pop-up messages.
    //
    private Toast toast = null;

    // Colors (depends on app theme).
    //
    private int accentColor = 0xdfffffff;

    // Colors (depends on toolbar theme).
    //
    private int tintColor = 0xdfffffff;

    // True if the activity is bound to the playback service,
    // false otherwise.
    //
    private boolean serviceBound = false;

    // Indicates whether playback service binding has been requested.
    //
    private boolean bindingRequested = false;

    /**
     * Feature switches, all set to true here; they gate the context-menu entries for ringtone,
     * notification, alarm and share, and whether the options-menu share entry is shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Visibility state of the blinking current time display.
    //
    private boolean blinkOn = false;

    // Handler used to post dialog updates to the UI thread.
    //
    private final Handler uiHandler = new Handler();

    // Last rotation
    //
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1
     * for none. onServiceConnected or refreshAdapter plays it at most once and then resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it takes the service reference, redraws the
     * control bar and reconciles the playlists; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is expected to be a ServiceBinder; service.get() may yield null, which
            // the null checks that follow allow for.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Redraws the controls before the playlists are reconciled, so the bar reflects
            // whatever the service is already doing.
            refreshPlaybackUi();

            // A service connected while paused on this playlist resumes the blinking time display,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. If the service holds a non-empty playlist that isSameAs ours, the
            // activity adopts the service's instance and points the adapter at it, so both sides
            // share one object. If the service holds nothing or an empty list, ours is handed
            // over. If it holds a different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // The same pair of settings, startIndex 0 and setAutoStart(false), is
                        // applied everywhere this class hands the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launching intent takes priority over autoPlayOnLoad.
                // Both flags are cleared here so that a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The icons are drawn from the modes stored in preferences, not from the service's
            // playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value. onStop still unbinds,
            // as bindingRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache file and preloads the
     * status file; on disconnect it clears the bound flag and cacheStatus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The current file is set before the status file is preloaded.
            cacheService.setCurrentFile(AUDIO_CACHE_FILE_NAME);
            cacheService.preload(CACHE_STATUS_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService itself keeps its last value here; only the flag and cacheStatus are
            // cleared.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Timer used to blink the current time while paused.
    //
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then reschedules itself one second
     * later on the seek bar while the service is playing; once playback stops it stops
     * rescheduling. refreshPlaybackUi posts the first run.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // A position of -1 means no position is available; the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Returns a "listening to ..." message for the specified item.
    //
    private String describeItem(AudioItem item) {
        // Builds the text wrapped by the listening_to string. With a title: the title, then the
        // non-empty artist, album and year in parentheses joined by ", ", then a space and the URI
        // if the item is shareable. Example: title Song, artist A, empty album, year 1999 gives
        // "Song (A, 1999)". Without a title, the URI alone is used and the shareable URI is not
        // appended. A null item leaves desc empty, and the format string is still applied.
        String desc = "";

        if (item != null) {

            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
            else {

                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean showArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean showAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean showYear = (itemYear != null && itemYear.length() > 0);

                desc = itemTitle;

                if (showArtist || showAlbum || showYear) {
                    desc = desc + " (";
                    if (showArtist) {
                        desc = desc + itemArtist;
                        if (showAlbum) {
                            desc = desc + ", " + itemAlbum;
                        }
                        if (showYear) {
                            desc = desc + ", " + itemYear;
                        }
                    }
                    else if (showAlbum) {
                        desc = desc + itemAlbum;
                        if (showYear) {
                            desc = desc + ", " + itemYear;
                        }
                    }
                    else if (showYear) {
                        desc = desc + itemYear;
                    }

                    desc = desc + ")";
                }

                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * First of two permission steps for setting a ringtone. The kind and the position are stored
     * in fields first, because the answer arrives later in onRequestPermissionsResult or a dialog
     * callback, which read them back from there.
     */
    private void requestStoragePermission(final int requestCode, final int index) {

        permissionRequestCode = requestCode;
        permissionSettingCode = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Three outcomes: not granted and a rationale is due, so a confirm dialog is shown first;
        // not granted with no rationale, so the system request is made at once; already granted,
        // so the ringtone is set immediately.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If we should give explanation of requesting the permission...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously* - don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, request the permission.
                //
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {

                        // Only OK leads to a system request; any other button resets both fields,
                        // so stale values cannot drive a later permission result.
                        boolean requested = false;

                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requested = true;
                                // Passes the stored field rather than the parameter; the two are
                                // equal here because the field was set at the top of the method.
                                ActivityCompat.requestPermissions(Audio471657.this,
                                        new String[]{permission}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }

                        if (!requested) {
                            permissionRequestCode = -1;
                            permissionSettingCode = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionSettingCode = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else {
            // Permission has already been granted, so create the ringtone.
            switch (requestCode) {
                // Codes 1 to 3 map to ringtone, notification and alarm, the same mapping used by
                // onRequestPermissionsResult and by the context-menu groups.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The flow ends here, so the pending kind and position are cleared.
            permissionRequestCode = -1;
            permissionSettingCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing maxAge through
     * unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver; onCreate passes 0 when track info is involved and one day
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.dev.app.diana.hadda.Audio471657.PlaylistManager.action.LOAD", null,
                this, Audio471657_PlaylistManager.class);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", Audio471657_PLAYLIST_FILE_NAME);
        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

    /**
     * Clears the pending lookup, as showTrackInfo does first.
     */
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Scrolls the next track info back to its top, as showTrackInfo does before showing it.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup at once, then posts all dialog work to uiHandler. That Handler was
     * created on the thread that constructed the activity, so the work runs there whichever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    // Dismiss progress dialog.
                    //
                    removeDialog(FIND_TRACK_INFO_DIALOG);

                    // The empty metadata is recognised by reference: only the exact instance
                    // returned by TrackMetadata.empty() counts as no data, and it gets the plain
                    // title with no status block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        // With a description, the title becomes title, two line separators, then
                        // the description, for example "Song" followed by a blank line and "Live
                        // from studio".
                        if (metadata.getDescription().length() > 0) {
                            trackTitle = item.title + eol + eol + metadata.getDescription();
                        }
                        else {
                            trackTitle = item.title;
                        }

                        // A nonzero status picks the online text. The block then lists current and
                        // unique listeners, peak, maximum and bitrate, each on its own line, and
                        // is stored in trackShoutcast.
                        String ss = (metadata.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        ss = ss + eol +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                        trackShoutcast = ss;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always emptied on this path, so those three
                    // sections are hidden; the description comes from the item and the dialog
                    // opens scrolled to the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which calls fillTrackInfoDialog on the
                    // fields set above, so they must be assigned before this call.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button with the accent color and keeps its current drawable;
     * SEQUENTIAL and any other value restore the shuffle drawable with the tint color.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton shuffleButton =
                (ImageButton) Audio471657.this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turning shuffle on, then to
     * the service's queue, redraws the icon, stores the mode and optionally shows a toast. The
     * stored value is what getShuffleMode returns afterwards, so skipping the write would make the
     * change last only until the next read.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String statusMsg) {

        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist queue = (audioService != null) ? audioService.getPlaylist() : null;
        if (queue != null) {
            queue.playbackOrder = mode;
            // Shuffle the service queue unless it matches this playlist's order.
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !queue.hasSameTracks(playlist) : true)) {
                queue.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                // commit writes synchronously, so a getShuffleMode call straight after this
                // already sees the new name.
                e.putString(PLAYLIST_MODE_KEY, mode.name());
                e.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the tint color; ONE_TRACK switches to the repeat-one icon
     * in the accent color; ALL_TRACKS keeps the plain icon but in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the icon and stores the
     * enum name where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_KEY, mode.name());
                e.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this
     * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever
     * both views exist.
     */
    private void updatePlaybackButtons(boolean playing) {

        boolean activePlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastHtml; a null URI always gives false.
     * Example: lastHtml null and uri "x" gives true, and lastHtml "x" with uri "x" gives false.
     */
    private boolean isNewHtml(String uri) {

        String html = uri;

        boolean isNew = false;

        if (html != null && !html.equals(lastHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * First step on devices where canWriteSettings is false: after the user agrees, the system
     * write-settings screen opens with request code 50. onActivityResult then picks up the stored
     * kind and position and continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        permissionRequestCode = permissionRequest;
        permissionSettingCode = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {

                boolean requested = false;

                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Ask the user to allow granting the permission.
                        // When permissions have been granted the ringtone
                        // will be set.
                        //
                        requested = true;

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app; it has to match
                        // the application's package name.
                        intent.setData(Uri.parse("package:com.dev.app.diana.hadda"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                }

                if (!requested) {
                    permissionRequestCode = -1;
                    permissionSettingCode = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionSettingCode = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Resolves the accent and tint colors and paints the control bar. Passing 0xffffffff takes the
     * accent from the toolbar theme's primary color; if that theme does not resolve, accentColor
     * keeps its previous value. Any other value becomes the accent directly.
     */
    private void applyThemeColors(int color) {

        if (color == 0xffffffff) {
            int resid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resid));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        // tint starts equal to the accent and is replaced by a blend with the toolbar theme when
        // that theme resolves.
        tintColor = accentColor;

        int resid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resid != 0) {
            tintColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, resid), accentColor);
        }

        // Transport buttons, title and both times get the accent color; the shuffle and repeat
        // indicators get the tint color, which updateShuffleIcon and updateRepeatIcon may later
        // override depending on the mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    // Sets a ringtone for the specified item. Called either by the context menu
    // callbacks or when a permission request is granted.
    //
    private void setRingtone(int position, int ringtoneType) {

        // Checks run in order: external storage mounted, playlist present, valid position, item
        // not a live stream, and device able to make calls when the type is a ringtone. The first
        // failing check shows a long toast naming the problem.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = (playlist != null && playlist.
                        isValidIndex(position)) ? playlist.getItem(position) : null;

                if (item != null) {

                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work itself goes to SetRingtoneService with the item, the playlist
                        // folder and the ringtone type; the outcome comes back as a RINGTONE_SET
                        // or ERROR broadcast to SetRingtoneReceiver.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String ts) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(ts);
        }
    }

    /**
     * The current index moves even if nothing plays. The item comes from the adapter, not from the
     * playlist, and without an item or a service the method stops after moving the index.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {

                Playlist p = playlist;

                // The whole activity playlist is handed over on every play, so the service always
                // plays from this screen's order and index.
                audioService.setPlaylist(p);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                i.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", position);

                startService(i);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When not yet bound, the play intent is reused for binding and onServiceConnected
                // redraws the controls; when bound, they are redrawn right away.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String ts) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(ts);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers in this class pass only those three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resid = -1;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resid);
    }

    /**
     * statusText is updated even when no title view is found, so the saved state and later
     * comparisons still see the new text.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio471657.this.
                    findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Returns true if a cached copy of the file exists.
    //
    private boolean cachedFileExists(String path) {
        // Null or empty paths, or an unbound cache service, give false without touching the file
        // system; otherwise the path is resolved through getCachePath before the existence check.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachePath(path)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the
    // service's current track and player state.
    //
    private void inlinePlaylistSync(Playlist loaded) {
        // If the service has no playlist, the loaded one is handed over directly. If the service's
        // playlist is the activity's own, only the state is copied. If it is neither identical nor
        // isSameAs the loaded one, the method returns and the service keeps its other playlist
        // untouched.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is searched in the loaded list,
                    // first as an item and then by URI. Example: service at index 3, but the
                    // playing track now sits at 5 in the loaded list, so indexOf gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps the loaded list marked as playing or paused
                // once it replaces the service's list.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns the bar to 0 and the label to 0:00, looking the seek bar up first if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * These overrides are fixed answers to the base activity: no custom window color, not a detail
     * screen, analytics type Audio, the audio_main layout, and the toolbar always on.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String name = "Audio";
        return name;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen's class names come from a string-array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471657_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances, passing the literal "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change while the activity is being torn down for recreation;
        // onPause resets the flag to false.
        boolean retaining = true;
        configChanging = retaining;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called when the toolbar background color is available.
    // Use the color to override the default theme color.
    //
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {

        // The 0xffffffff value skips the background change; the theme colors are applied with
        // defaultColor in either case.
        if (color != 0xffffffff) {

            toolbarColor = color;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Attaches the ad view after the superclass has done its own delayed ad handling.
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.attach(this, adLayout);
    }

    // Click handlers
    //
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {

                // Does nothing until the service is connected. Each press hands the activity
                // playlist to the service, then sends the play action with the playlist's current
                // index, or 0 when there is no playlist, and player type 0.
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        eventName();

                        Audio471657.this.
                            getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.prev:

                    // If the service plays this playlist, the previous action goes to the service;
                    // otherwise only the activity playlist's cursor moves and the rows redraw.
                    // isPlayingThisPlaylist being true guarantees audioService is non-null here.
                    if (isPlayingThisPlaylist()) {

                        Intent i = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());

                        startService(i);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:

                    // Same split as previous: delegate to the service when it plays this list,
                    // otherwise advance locally with reason MANUAL and redraw the rows.
                    if (isPlayingThisPlaylist()) {

                        Intent i = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());

                        startService(i);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:

                    // Two states: anything other than SEQUENTIAL counts as shuffle on, so a press
                    // switches it off.
                    if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (getRepeatMode()) {

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Audio471657.eventName();
        Audio471657.this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share entry always shows in the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry survives only when needsRefresh is set. Progress requested while the
        // menu did not exist, remembered in progressPending, is shown now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Entries are added with the playlist position as item id and the action as group id, so
        // the group selects the action and the id says which track. An id of -1 is left to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent i;
        String msg;

        switch (item.getGroupId()) {

            // Track info.
            //
            case 6:
                // Sets pendingItem and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.source.isLive();
                        pendingItem = ai;
                        showDialog(FIND_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Ringtone.
            //
            case 1:
                // The ringtone, notification and alarm groups share a chain: without
                // write-settings access (API 23 and later) the user is sent to settings first,
                // otherwise straight to the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            // Notification sound.
            //
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            // Alarm sound.
            //
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Share.
            //
            case 4:
                // Shares the item's description through ACTION_SEND as plain text; no chooser is
                // used, so the system picks how to show the targets. Missing playlist or item only
                // shows a toast.
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            msg = describeItem(ai);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, themeColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;

            // Download the track and play it when done.
            //
            case 11:
                // Downloads a streamable, non-live track and plays it once the download completes.
                // The play request is wrapped in a PendingIntent with a fresh request code from
                // IdGenerator, so it does not coincide with an earlier one that has an equal
                // intent.
                if (playlist != null) {

                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isStreamable() && !ai.source.isLive()) {

                        int playRequestCode = IdGenerator.next();
                        Playlist q = playlist;
                        String title = ai.title;

                        // Create intent to play the item using the service.
                        //
                        Intent playIntent = new Intent("com.dev.app.diana.hadda.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.dev.app.diana.hadda.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

                        if (q != null) {
                            playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_ID", q.id);
                        }

                        playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio471657_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.diana.hadda.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio471657_PlaylistManager.createLoadIntent(this,
                                Audio471657_PLAYLIST_FILE_NAME);

                        // The play intent also carries a PendingIntent for the manager's load
                        // intent for this playlist file, with its own fresh request code.
                        playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                playRequestCode, playIntent, 0);

                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service receives the pending play intent directly;
                        // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                        // intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(ai.uri, false, true, pendingPlayIntent);
                        }
                        else {
                            // Send download request to the cache service.
                            //
                            i = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            i.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", ai.uri);
                            i.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", true);
                            i.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                            startService(i);
                        }

                        // Analytics:
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download the track.
            //
            case 12:
                // Download only: same streamable and non-live checks, with a direct call when
                // bound and a DOWNLOAD intent with AUTOPLAY false otherwise.
                if (playlist != null) {

                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isStreamable() && !ai.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(ai.uri);
                            return true;
                        }

                        i = new Intent("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", ai.uri);
                        i.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                return true;

            // Cancel download.
            //
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback, so with the
                // service unbound nothing happens.
                if (playlist != null && cacheService != null) {

                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                return true;

            // Play.
            //
            case 14:
            case 15:
                playTrack(position);

                // Analytics:
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause.
            //
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; any other row does nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        i = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(i);
                    }
                }
                return true;

            // Stop.
            //
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        i = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(i);
                    }
                }
                return true;

            // Restart from the beginning.
            //
            case 18:
                // For the current track, playback seeks to 0 and the stored progress is reset; for
                // any other track only the stored progress is reset, which needs the cache
                // service. Rows redraw only if one of these ran.
                if (audioService != null && playlist != null) {

                    boolean didRestart = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        didRestart = true;
                    }
                    else if (cacheService != null) {
                        // Just reset tracked position.
                        //
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        didRestart = true;
                    }

                    if (didRestart) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete downloaded track.
            //
            case 19:
                // Deletes the cached copy, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                if (playlist != null) {

                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(ai.uri);
                            return true;
                        }

                        i = new Intent("com.dev.app.diana.hadda.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", ai.uri);
                        startService(i);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;
        Intent i;

        Playlist.PlaybackOrder shuffle;
        Playlist.RepeatMode repeat;
        String subject;

        switch (item.getItemId()) {

            // Share the currently playing track.
            //
            case R.id.share:

                subject = "";

                // Prefers the service's current track: its title, unless it is the no_track text,
                // plus its URI when shareable. Without a track, the activity playlist's current
                // item is described; with neither, the app label is used.
                if (audioService != null && audioService.hasTrack()) {

                    String desc = audioService.getTitle();
                    if (desc != null && desc.length() > 0 &&
                            !desc.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, desc);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + ai.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        subject = describeItem(playlist.getCurrentItem());
                    }
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeColor));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(i);

                processed = true;
                break;

            // Saves the scroll position and state, then rebuilds the playlist through the manager.
            case R.id.refresh:
                processed = true;
                savePlaybackState();
                expandPlaylist();

                // Analytics:
                eventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            // For the shuffle entries processed stays false, so the superclass still receives the
            // item after the mode has been applied.
            case R.id.shuffle_mode_off:
                processed = false;
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            case R.id.shuffle_mode_on:
                processed = false;
                shuffle = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are handled here only when a playlist exists; without one,
                // processed stays false and the item goes to the superclass unchanged.
                processed = false;

                repeat = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(repeat, null);
                }
                break;

            case R.id.repeat_mode_all:
                processed = false;

                repeat = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(repeat, null);
                }
                break;

            case R.id.repeat_mode_single:
                processed = false;

                repeat = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(repeat, null);
                }
                break;

            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio471657_activity_title);

        // Inflate the music controls.
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id given in its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // There is no null check: the layout must contain the recycler view, as refreshAdapter and
        // the click handlers use it too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.resolveId(this);
        }

        // Restore saved settings and status.
        // Do this before verifying the playlist is loaded.
        //
        boolean gettingTrackInfo = false;
        // A recreated activity restores the dialog and status fields first, so the playlist
        // decision below can see whether track info was showing or being fetched.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // gettingTrackInfo also becomes true when a pending lookup item was saved.
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);

            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_KEY);
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not replay a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist if needed.
        //
        autoPlayOnLoad = false;
        // There are three cases. With no stored playlist and expandable tracks, it is loaded
        // through the playlist manager. With no stored playlist and plain tracks, it is built here
        // from the resource arrays. Otherwise playlist stays null until a playlist manager
        // broadcast supplies it. A busy status counts only while the manager holds a playlist, so
        // one left behind by an earlier process still gets a load.
        boolean hasPlaylist = Audio471657_PlaylistManager.isLoadingOrExpanding(this) && Audio471657_PlaylistManager.getLoadedPlaylist() != null;

        // See the three cases above.
        if (!hasPlaylist) {

            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio471657_track_types,
                            R.array.Audio471657_track_files);

            if (playlistExpandable) {
                // Reload a saved playlist older than one day,
                // or immediately while track info is being shown.
                //
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
                // showing or being fetched.
                needsRefresh = true;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Built in place from the resource arrays, with modes from preferences and the
                // class name as id; refreshAdapter runs at once, since no broadcast will deliver
                // this list.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio471657/playlist_901146_532887_471657";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                                R.array.Audio471657_track_files,
                                R.array.Audio471657_track_titles,
                                R.array.Audio471657_track_descriptions,
                                R.array.Audio471657_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability and the refresh flag; a recreated
            // activity keeps the values restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio471657_track_types,
                        R.array.Audio471657_track_files);
                needsRefresh = playlistExpandable;
            }

            // If the manager is mid-expansion, progress is shown or queued until the menu exists.
            if (Audio471657_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Allow audio to control volume.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        // The display rotation is stored when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing 0xffffffff makes the accent come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog d = null;

        switch (id) {
            // The inflated view is kept in trackInfoView so fillTrackInfoDialog and
            // onSaveInstanceState can reach its children; OK and cancel both clear
            // showingTrackInfo.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case FIND_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling acts only while a task is running: it cancels the task, forgets the
                // item and removes the dialog, so the next showDialog creates a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(FIND_TRACK_INFO_DIALOG);
                        }
                    }
                });
                d = pd;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is now granted and a kind and position are still stored, the storage step follows; if
        // access is still missing, the stored values are cleared. super is called in every case.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {

                    if (permissionRequestCode == -1 ||
                            permissionSettingCode == -1) {
                        break;
                    }

                    requestStoragePermission(permissionRequestCode, permissionSettingCode);
                }
                else {
                    permissionRequestCode = -1;
                    permissionSettingCode = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled with interrupt and the references dropped, so the destroyed
        // activity no longer holds them.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Fills dialog 2's views from the track fields, as onPrepareDialog does each time the dialog
     * is shown.
     */
    void fillTrackInfoDialog() {
        // Fills the title and then five sections in turn: artist, album, year, status block and
        // description. Each shows its heading, divider and text when its field is non-empty and
        // hides all three otherwise; a missing title falls back to the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    tv.setText(trackTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            View tvLabel = trackInfoView.findViewById(R.id.artist_heading);
            View tvLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.VISIBLE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.GONE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            tvLabel = trackInfoView.findViewById(R.id.album_heading);
            tvLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.VISIBLE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.GONE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            tvLabel = trackInfoView.findViewById(R.id.year_heading);
            tvLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.VISIBLE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.GONE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            tvLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.VISIBLE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.GONE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            tvLabel = trackInfoView.findViewById(R.id.description_heading);
            tvLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.VISIBLE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Scroll to the last position.
                    //
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the newly set description has
                        // been laid out; it only happens when there is a description.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (tvLabel != null) {
                    tvLabel.setVisibility(View.GONE);
                }
                if (tvLine != null) {
                    tvLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, the lookup is picked by item kind: live streams, assets and
        // plain files each use their own task, and each task keeps its reference in metadataTask
        // so cancelling can reach it.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            fillTrackInfoDialog();
        }
        else if (id == FIND_TRACK_INFO_DIALOG) {
            if (pendingItem != null) {

                if (pendingItem.source.isLive()) {
                    String html = pendingItem.uri;

                    // A stream whose URI is new starts an ArtworkTask on it; otherwise the info
                    // dialog opens at once with empty metadata, showing only the title and
                    // description.
                    if (isNewHtml(html)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        MetadataTask.Listener resultHandler = new Audio471657_TrackMetadataCallback(this, item);

                        ArtworkTask task = new ArtworkTask(resultHandler);
                        metadataTask = task;
                        task.execute(new String[]{html});
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }

                // Local files and assets are read by metadata tasks.
                //
                else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;

                    TrackInfoCallback resultHandler = new Audio471657_TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(resultHandler);
                        metadataTask = task;

                        // Asset paths are relative to the playlist folder, if any.
                        //
                        try {
                            // Asset paths are prefixed with the playlist folder when there is one;
                            // example: folder music and URI a.mp3 open music/a.mp3.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor d = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{d});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio471657_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        // Anything neither live nor an asset is read as a file path taken straight
                        // from the item's URI.
                        FileMetadataTask task = new FileMetadataTask(resultHandler);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                // With no pending item, for example after a restore that saved none, the progress
                // dialog is removed; the removal is posted so it runs after this prepare call
                // returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(FIND_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem parent;
        SubMenu submenu;
        MenuItem checkable;

        // Check the current shuffle mode.
        //
        checkable = null;
        parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {
                checkable = submenu.findItem((getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        //
        checkable = null;
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            submenu = parent.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }

                checkable = submenu.findItem(resourceId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission, and the position is taken from
        // permissionSettingCode. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, whether granted, denied or handled by
        // the superclass.
        permissionRequestCode = -1;
        permissionSettingCode = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists act here: an EXPANDED status triggers a fresh expansion, a
        // SAVED one a load with a one-day age limit, and any other status does nothing.
        super.onRestart();

        // Expand or reload the playlist if it is expandable.
        //
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio471657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate reads the default of 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(LAST_HTML, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_KEY, needsRefresh);
        outState.putBoolean(PLAYLIST_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // bindingRequested stops a second bind while the first is still pending, and the START
        // action with player type 0 both binds and creates the service.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start service
        //
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent playIntent = new Intent("com.dev.app.diana.hadda.audio.action.START", null,
                    this, AudioService.class);

            playIntent.putExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A new sync task runs on each start; owner must be set before execute, because
        // doInBackground reads it straight away.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();

        // Create audio status change receiver.
        //
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dev.app.diana.hadda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.diana.hadda.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create ringtone event receiver.
        //
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dev.app.diana.hadda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create playlist status change receiver.
        //
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the bar from whatever service reference still exists; once the connection
        // completes, it is drawn again.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and state are written on every pause, so they survive even if the
        // process is killed before onStop.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        // Teardown order: stop blinking, save an expandable playlist, cancel the sync task, unbind
        // both services, unregister the receivers, drop cached views and collapse the refresh
        // progress.
        super.onStop();
        hidePlaybackLabel();

        // An expandable playlist is written unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio471657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the playback service.
        //
        if (serviceBound || bindingRequested) {
            // A bind that was requested but never connected is still unbound, since bindService
            // was already called for it.
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Dispose of audio status change receiver.
        //
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Dispose of ringtone event receiver.
        //
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Dispose of playlist status change receiver.
        //
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    private void expandPlaylist() {

        // Before asking the manager to expand, a playlist built from only the key, source, modes
        // and id is placed in the manager's shared slot. The intent carries the four resource
        // array ids, the file name and SAVE_AFTER_EXPANDING true; the result comes back as
        // PLAYLIST_EXPANDED.
        Intent i = new Intent("com.dev.app.diana.hadda.Audio471657.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio471657_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio471657/playlist_901146_532887_471657";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio471657_PlaylistManager.setLoadedPlaylist(builder.build());

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio471657_track_files);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio471657_track_titles);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio471657_track_descriptions);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio471657_track_types);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", Audio471657_PLAYLIST_FILE_NAME);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        showRefreshItem();
    }

    private void refreshAdapter() {

        // The first call creates the adapter, passing this as context, click listener and
        // context-menu listener; later calls only swap its playlist. The list then scrolls to the
        // saved row.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter a = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio471657);

            recyclerView.setAdapter(a);
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(MODE_PRIVATE);

        if (p != null) {

            int savedIndex = p.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Autoplay only starts when the service is loading or paused on another playlist, so a
            // different playlist already playing is not interrupted. autoPlayTrack is cleared even
            // when it did not play.
            if (autoPlayTrack >= 0) {
                boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnLoad) {
                boolean fromSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !fromSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Without a service neither flag is cleared here, so onServiceConnected can still act
            // on them.
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Preferences come first, defaulting to OFF. valueOf throws instead of returning null, so
        // the fallback chain of playlist, then service, then OFF only runs when getPrefs returns
        // null.
        Playlist.RepeatMode r = null;

        SharedPreferences p = getPrefs();
        if (p != null) {
            String name = p.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            r = Playlist.RepeatMode.valueOf(name);
        }

        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            }
            else if (audioService != null) {
                r = audioService.getRepeatMode();
            }
            else {
                r = Playlist.RepeatMode.OFF;
            }
        }

        return r;
    }

    /**
     * Same fallback order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {

        Playlist.PlaybackOrder s = null;

        SharedPreferences p = getPrefs();

        if (p != null) {
            // The stored name must be a PlaybackOrder constant, since valueOf throws otherwise. With
            // no stored value, SEQUENTIAL is used.
            String name = p.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackOrder.SEQUENTIAL.name());
            s = Playlist.PlaybackOrder.valueOf(name);
        }

        if (s == null) {
            if (playlist != null) {
                s = playlist.playbackOrder;
            }
            else if (audioService != null) {
                s = audioService.getPlaybackOrder();
            }
            else {
                s = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return s;
    }

    private void savePlaybackState() {

        // Saves the first fully visible row; -1, meaning no row is fully visible, becomes 0.
        // Nothing is written without a layout manager, and the player state and index only with a
        // playlist.
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {

                    ed.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY,
                                playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs, not identity. A true result also guarantees audioService is
     * non-null, which several callers rely on before using it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis =
                (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));

        return playingThis;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) this is always true; from 23 on it asks Settings.System.canWrite.
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                has = false;
            }
        }
        return has;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        boolean has = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return has;
    }

    /**
     * Receives playback broadcasts and updates the control bar, but only while the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Only update the UI if the service is playing this playlist.
            //
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dev.app.diana.hadda.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.dev.app.diana.hadda.extra.STATE");

                intent.getIntExtra("com.dev.app.diana.hadda.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the clock and seek bar to 0.
                    case Preparing:
                        // Set the title bar.
                        //
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Stop showing play button.
                        //
                        updatePlaybackButtons(true);

                        // Stop blinking the time.
                        //
                        hidePlaybackLabel();

                        // Set the clock and the seekbar to initial state.
                        //
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        resetSeekBar();

                        // Display play button.
                        //
                        updatePlaybackButtons(false);

                        // Stop blinking the time.
                        //
                        hidePlaybackLabel();

                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // progress updates.
                    case Playing:
                        // Set the title bar.
                        //
                        refreshPlaybackUi();

                        // Stop showing play button.
                        //
                        updatePlaybackButtons(true);

                        // Stop blinking the time.
                        //
                        hidePlaybackLabel();

                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so each row's playing mark follows the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }

            else if ("com.dev.app.diana.hadda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing, and the label is formatted
                    // from the same value as the bar.
                    int position = intent.getIntExtra("com.dev.app.diana.hadda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.dev.app.diana.hadda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.diana.hadda.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track, in which case the incoming
                // text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                // If the service is stopped don't show any status text.
                //
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.dev.app.diana.hadda.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.dev.app.diana.hadda.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one changes nothing.
                String message = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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

            if (!"com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.diana.hadda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded lists replace the activity
     * playlist, a missing saved list triggers expansion, and errors may hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service gets the new playlist if it has none or plays this one.
                //
                boolean needToSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist q = Audio471657_PlaylistManager.getLoadedPlaylist();
                if (q != null) {
                    playlist = q;

                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    inlinePlaylistSync(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // The reloaded list is saved again right away through the manager.
                    savePlaylist();

                    if (needToSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so one is built by expanding the resource arrays.
                expandPlaylist();
            }

            else if ("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without saving, since the expand request asked the manager
                // to save afterwards. Progress is hidden even when no list was delivered.
                boolean needToSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist q = Audio471657_PlaylistManager.getLoadedPlaylist();
                if (q != null) {
                    playlist = q;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    inlinePlaylistSync(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (needToSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }

            else if ("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dev.app.diana.hadda.Audio471657.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.dev.app.diana.hadda.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {

        Intent i = new Intent("com.dev.app.diana.hadda.Audio471657.PlaylistManager.action.SAVE", null,
                this, Audio471657_PlaylistManager.class);

        i.putExtra("com.dev.app.diana.hadda.PlaylistManager.extra.FILENAME", Audio471657_PLAYLIST_FILE_NAME);
        // The playlist is put in the manager's shared slot before the SAVE intent is sent.
        Audio471657_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    // Stops blinking the current time and leaves it visible.
    //
    private void hidePlaybackLabel() {

        // Acts only once the time view has been looked up; before that, nothing can be blinking.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // If the timer gets canceled while the time
            // is not visible we must force it to show so
            // the user can at least see the time.
            //
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows refresh progress on the refresh item, or remembers
    // to do so once the item exists.
    //
    private void showRefreshItem() {

        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * The pending flag is cleared too, so a menu recreated later does not show stale progress.
     */
    private void hideRefreshItem() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void refreshPlaybackUi() {

        // The seek bar is always looked up again; a layout without one leaves the whole bar
        // untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service plays this playlist, the bar is enabled, its maximum set to the
        // duration, and the title, position and total time refreshed. Progress updates are queued
        // while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Update track title ...
                // ... unless it's already set by the track changed receiver.
                //
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call. A user drag seeks the service only while it
            // still plays this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar,
                                                    int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlaybackButtons(audioService.isPlaying());
        }
        else {
            // Otherwise the bar is disabled and reset, the title shows no_track, blinking stops,
            // and the rows redraw without a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlaybackButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            hidePlaybackLabel();

            // Notify the adapter that the data set changed so rows
            // are no longer marked as playing.
            //
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    // Task used to query status of cached or cacheable
    // media files asynchronously. If files have been
    // deleted from the cache outside the app they are
    // flagged accordingly.
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity this task reads from; it must be set before execute.
         */
        Audio471657 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;

            if (ownerPlaylist != null && owner.cacheService != null) {

                boolean allowCaching = NetworkState.isCachingEnabled();
                boolean doAutoCache = NetworkState.isDownloadQueueEnabled();

                if (owner.audioService != null) {

                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem currentItem = (isPlayingThisPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (owner.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A track flagged as cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED track without the flag gains it
                                // if the file exists and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(allowCaching && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemCached(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState s = cacheItem.state;

                                // Start downloading the queued track.
                                //
                                if (doAutoCache && s == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        owner.cacheService.requestDownload(item.uri);
                                    }
                                }

                                else if ((s == CacheItem.CacheState.PLAYING ||
                                        s == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state skips
                            // the track without counting a change.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemStatus(uri,
                                            (owner.audioService.isStreaming()) ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags are corrected; playback
                    // states are left unchanged.
                    int count = owner.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (owner.cacheService.isTracked(uri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (allowCaching && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            Boolean b = new Boolean(result);
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the task was not cancelled, something changed and the list
            // still exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Group ids here must match the cases in onContextItemSelected, and the item id carries
        // the position. Invalid positions get no menu entries. Track info is offered only for an
        // existing item, and ringtone only when the device has telephony and the feature is on.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

}
