/*
 * Runs playback as a started and bound service: onStartCommand routes the control intents,
 * playTrack opens the chosen source and prepares it asynchronously, and the MediaPlayer callbacks
 * move the state on. Every state change goes through setState, which copies it into the held
 * playlist, broadcasts it and switches the foreground notification. Playlists come in from worker
 * threads through static hand-offs posted to the main looper, so the player and the playlist are
 * only touched there. A PLAY for a playlist the service does not hold waits in autoStart,
 * pendingPlaylistId and startIndex until takePlaylist sees that playlist or the manager's failure
 * broadcast clears the wait.
 */
package com.dev.app.diana.hadda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player shared by every section. It holds one playlist at a time (the screen's own object,
 * so both share the current index) and plays its tracks with a MediaPlayer: a bundled asset from
 * the APK's assets (playlist folder + "/" + file), a track cached by AudioCacheService from its
 * cache file, any other track and a live stream from its URL.
 *
 * The screens send it the intents whose actions its getters return and follow it through local
 * broadcasts: STATE_CHANGED (STATE = a PlaybackState name), POSITION_CHANGED (SEEK_POSITION),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT, "" when nothing is loaded), TRACK_CHANGED
 * (TRACK_INDEX) and ERROR (ERROR_MESSAGE). A bound screen reaches the service itself through
 * {@code ((ServiceBinder) binder).service.get()}.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The player's state. Its name() travels in the STATE extra of STATE_CHANGED, and the screens
     * turn it back with valueOf, so a renamed constant breaks them.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Actions, broadcasts and extras are these prefixes plus a name; the screens and the playlist
     * managers build the same strings, so changing a prefix changes the protocol.
     */
    private static final String ACTION_PREFIX = "com.dev.app.diana.hadda.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dev.app.diana.hadda.broadcast.";
    private static final String EXTRA_PREFIX = "com.dev.app.diana.hadda.extra.";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * The one foreground id used by every setState(Playing), so each start replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static hand-offs. Null while none runs: a
     * playlist loaded then has no player to reach.
     */
    private static AudioService instance;

    /**
     * The managers call the static hand-offs on their worker threads; the work is posted here so
     * the playlist and the player are only touched on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Index of the track to play once the playlist named by a PLAY intent is loaded (see
     * setAutoStart). Screens reset it to 0 whenever they hand the service a playlist.
     */
    public int startIndex;

    /**
     * True while a PLAY intent waits for its playlist (pendingPlaylistId) to be loaded; its track
     * startIndex then plays. A screen that hands over its own playlist clears it, so a late load
     * does not replace what the screen asked for.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Starts as Stopped, so isLoading is true before any track.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** True when the current track plays from its URL rather than from an asset or the cache. */
    private boolean streaming;
    private String nowPlayingText = "";
    /** The PLAYER_TYPE of the last PLAY intent; STATE_CHANGED carries it back. */
    private int playerType;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service hands itself over through the same ServiceBinder wrapper this
            // service returns from onBind.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Hears the playlist manager of a pending PLAY report that its playlist could not be loaded;
     * the pending play is then dropped.
     */
    private BroadcastReceiver managerReceiver;

    //
    // region Actions
    //
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
    //
    // endregion
    //

    //
    // region Service
    //
    @Override
    public void onCreate() {
        super.onCreate();
        // From here on postPlaylist can deliver loaded playlists to this service.
        instance = this;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel class is new in API 26 and not in the support library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the playback notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache service answers which tracks have a cached file.
        bindService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            // STOP also ends the service; onDestroy then releases the player and the cache
            // binding.
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // The playlist chooses the next index; an index outside the list makes playTrack
                // stop.
                playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        }
        // START, the screens' bind intent, has nothing to do.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player goes first, then the notification, the cache binding and the receiver, so
        // nothing keeps playing or listening once the service is gone.
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        unregisterManagerReceiver();
        // Cleared only if no newer instance has replaced it, so a late destroy does not cut off
        // the running service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    //
    // endregion
    //

    //
    // region Playlist hand-offs
    //
    /**
     * A playlist manager loaded a playlist. See takePlaylist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        postPlaylist(loaded);
    }

    /**
     * A playlist manager expanded a playlist. See takePlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist newer) {
        // instance is read when the runnable runs, not when it is posted, so a playlist delivered
        // after the service is destroyed is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(newer);
                }
            }
        });
    }

    /**
     * The playlist a pending PLAY waits for is taken and its track startIndex plays. Otherwise a
     * newer copy of the playlist the service holds replaces it, with the playing track kept
     * current in the copy and the repeat and shuffle modes kept. Any other playlist is left alone.
     */
    private void takePlaylist(Playlist newer) {
        if (newer == null) {
            return;
        }
        // A pending PLAY takes priority over the refresh branch: the loaded playlist replaces
        // whatever is held, and the receiver for load failures is no longer needed.
        if (autoStart && newer.id.equals(pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(newer);
            playTrack(startIndex);
        } else if (playlist != null && playlist != newer && playlist.isSameAs(newer)) {
            // The playing track is looked up with matches (kind, uri, title), so it is found even
            // if its position moved; when it is gone, the copy keeps its own current index.
            int index = currentItem != null ? newer.indexOf(currentItem) : -1;
            if (index != -1) {
                newer.setCurrentIndex(index);
            }
            // The copy takes over the live state and the repeat and order choices, so its rows and
            // the next advance behave as they did before the refresh.
            newer.playbackState = state;
            newer.repeatMode = playlist.repeatMode;
            newer.playbackOrder = playlist.playbackOrder;
            playlist = newer;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }
    //
    // endregion
    //

    //
    // region Playback
    //
    /**
     * PLAY plays TRACK_INDEX (default: the playlist's current index) of the held playlist, and
     * resumes instead when that track is the paused one. A PLAY naming in PLAYLIST_ID a playlist
     * the service does not hold (sent after a download) asks that playlist's manager to load it
     * through PLAYLIST_LOAD_INTENT; the track plays once the manager hands the playlist over.
     */
    private void onPlay(Intent intent) {
        // Kept from the last PLAY when the extra is missing, so STATE_CHANGED keeps naming the
        // same player type.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Example: with no TRACK_INDEX and the held playlist at index 3, track 3 resumes or
        // restarts; with no playlist held, the index is 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

        // A null PLAYLIST_ID always means the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The index waits until takePlaylist receives the playlist with this id; it counts
            // within that playlist, not the held one.
            startIndex = index;
            autoStart = true;
            pendingPlaylistId = playlistId;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null) {
                // The title shows at once, so the screens are not blank while the playlist loads.
                setNowPlayingText(title);
            }
            // Registered before the load is sent, so the manager's failure broadcast always finds
            // a listener.
            registerManagerReceiver(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"));
            PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing autoStart alone is enough for takePlaylist to ignore a later load of
                // this playlist.
                autoStart = false;
                sendError(getString(R.string.error_no_playlist));
            }
        } else if (state == PlaybackState.Paused && playlist != null && playlist.isValidIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Makes index the playlist's current track and starts preparing it. A track that cannot be
     * opened ends in Stopped and an ERROR broadcast. An index of -1 (past the last track with
     * repeat off) stops the player.
     */
    private void playTrack(int index) {
        // The previous player is released first, so only one MediaPlayer exists and its callbacks
        // cannot act on the new track.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            // Stopped is broadcast even when nothing was playing, and currentItem keeps the last
            // track.
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(changed);
        // An untitled track shows its uri instead.
        setNowPlayingText(currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset is a byte range inside the APK, so the offset and length must go along
                // with the descriptor; the descriptor can be closed once setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cacheService != null && cacheService.isCached(currentItem.uri)) {
                player.setDataSource(cacheService.getCachePath(currentItem.uri));
                streaming = false;
            } else {
                // A remote file or a live stream, played as it arrives.
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        // Asynchronous: onPrepared or onError follows later on the main looper, and isLoading
        // stays true until then.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the track is ready; there is no prepared-but-paused state.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's repeat and order decide: ONE_TRACK plays it again,
     * ALL_TRACKS wraps after the last, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, -1 is passed, which playTrack treats as a stop.
        playTrack(playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * Stopped goes out before ERROR: a screen blanks its title on Stopped, and the error text
     * must be what stays shown.
     */
    private void fail() {
        // The message names the track by its title, or by its uri when it has no title.
        String name = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_playing_track, name));
    }

    private void pause() {
        // Ignored while preparing or stopped, so a PAUSE sent during Preparing lets the track
        // start anyway.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Also drops a PLAY still waiting for its playlist, so a later load does not start
        // playback after STOP.
        autoStart = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so a released player is never used again.
            player = null;
        }
    }

    public void seekTo(int ms) {
        // Seeking needs a prepared track; the broadcast lets every screen move its seek bar,
        // including screens that did not ask for the seek.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }
    //
    // endregion
    //

    //
    // region State queries
    //
    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while no track is under way (stopped, or still preparing), so a screen may start one.
     */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    /**
     * True when a track is prepared (playing or paused): position and duration are then known.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current track plays from its URL (a remote file that is not cached, or a live
     * stream).
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The track the player has loaded last; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the track's title, or its uri when it has none; "" before any.
     */
    public String getTitle() {
        return nowPlayingText;
    }

    /**
     * Milliseconds played, or -1 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 without a prepared track or for a live stream.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }
    //
    // endregion
    //

    //
    // region Broadcasts and notification
    //
    /**
     * Every state change is mirrored in the playlist (its rows show it), sent as STATE_CHANGED
     * and shown as an ongoing notification while playing.
     */
    private void setState(PlaybackState newState) {
        // The field is set before the broadcast, so a screen that queries the service on
        // STATE_CHANGED reads the new value.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        // Only Playing keeps the service in the foreground; Preparing, Paused and Stopped all
        // remove the notification.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        // The title is the now-playing text at build time; the notification is rebuilt on each
        // change to Playing, not on later text changes.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private void registerManagerReceiver(String prefix) {
        // Only one pending PLAY is tracked, so an older receiver is removed before the new one is
        // made.
        unregisterManagerReceiver();
        // Either a failed load or a general manager error drops the pending play.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The player is left as it was; only the wait for the playlist ends.
                autoStart = false;
                pendingPlaylistId = null;
                unregisterManagerReceiver();
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
    //
    // endregion
    //
}
