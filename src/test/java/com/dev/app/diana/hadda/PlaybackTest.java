/*
 * Drives the Audio471659 screen under Robolectric and checks after each step that AudioService's
 * state and the screen's views agree. Every test first calls start(), which clears the static
 * cache registry, builds a Host, sets up the activity and pumps until the service can be looked
 * up. The fields host, controller, activity and service are shared by the helpers and set only
 * there. click() and the explicit pumps give the service and its broadcasts time to reach the
 * screen before asserting. finishTrack() runs the main looper clock past the shadow track's end so
 * that the completion handling decides what plays next.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback on section Audio471659: the screen's controls drive AudioService, which plays the
 * rows with MediaPlayer (Robolectric's shadow: two seconds a track) and the screen follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the PLAY intent's extra keys; each key is EXTRA joined with a name such as
     * TRACK_INDEX or TITLE.
     */
    private static final String EXTRA = "com.dev.app.diana.hadda.extra.";

    /**
     * Set by start(); closeScreen reads activity without a null check, so every test must call
     * start() before anything that can fail.
     */
    private Host host;
    private ActivityController<Audio471659> controller;
    private Audio471659 activity;
    private AudioService service;

    @After
    public void closeScreen() {
        // Its receivers stay in the process-wide LocalBroadcastManager otherwise.
        if (!activity.isDestroyed()) {
            // Lifecycle order pause, stop, destroy; the isDestroyed check skips this for the test
            // that destroys its own screen partway through.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playNextPreviousPauseAndStopFollowTheService() throws Exception {
        start();

        // One click starts playback of the first row, index 0, so the title, the m:ss times (0:00
        // of the shadow's two seconds, shown as 0:02) and the foreground notification all name
        // that row.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Light", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertShown(R.id.pause, R.id.play);
        assertEquals("Morning Light", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Next moves from index 0 to 1 and prev back to 0; the title view follows each change
        // after click's pump.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Light", text(R.id.track_title));

        // Pausing swaps the buttons: play becomes VISIBLE and pause GONE, the reverse of the
        // playing layout.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertShown(R.id.play, R.id.pause);

        click(R.id.play);
        assertShown(R.id.pause, R.id.play);
        // Stop is an options-menu entry rather than a view, so it goes through
        // onOptionsItemSelected, and the pump that click() would do is done by hand.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump(50);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() throws Exception {
        start();
        // Previous from the first row plays the last.
        click(R.id.prev);
        // The playlist holds at least eight rows, so prev from index 0 wraps to 7.
        assertEquals(7, service.getPlaylist().getCurrentIndex());

        // With the default repeat mode, finishing the last row stops playback instead of wrapping
        // to row 0.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertShown(R.id.play, R.id.pause);

        // Each tap of the repeat indicator moves one mode on; the asserts show ONE_TRACK after the
        // first tap and ALL_TRACKS after the second.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.play);
        // Under ONE_TRACK, completion replays the same row, so the index stays at 7 and playback
        // goes on.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(7, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, the end of the last row, index 7, wraps to index 0 and its title.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Light", text(R.id.track_title));
    }

    @Test
    public void shuffleTakesTheShuffledOrder() throws Exception {
        start();
        // Shuffle is switched on before play, so playback starts inside the shuffled order.
        click(R.id.indicator_shuffle);
        click(R.id.play);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());

        // A copy advanced alongside the service predicts each next index; this only works because
        // the copy keeps the service's shuffled order.
        Playlist order = service.getPlaylist().copy();
        // Runs size - 1 completions, one for every row after the starting one; eight rows mean
        // seven finished tracks.
        for (int i = 1; i < order.size(); i++) {
            int expected = order.advance(Playlist.AdvanceReason.COMPLETED);
            finishTrack();
            assertEquals(expected, service.getPlaylist().getCurrentIndex());
            assertEquals(order.getItem(expected).title, service.getCurrentItem().title);
        }
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheErrorText() throws Exception {
        // Registered before start() so that the shadow player fails when row 2's remote source is
        // prepared, as if the server had returned 404.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18765/audio/remote1.mp3"), new IOException("404 Not Found"));
        start();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it has been measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.pump(50);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // On the failure the title view shows the error string formatted with the row's title, and
        // playback ends Stopped.
        assertEquals(activity.getString(R.string.error_playing_track, "Remote Melody"), text(R.id.track_title));
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItAndThenPlays() throws Exception {
        // The first start saves the playlist file; the screen then goes away and a new player
        // service, holding no playlist, gets the PLAY the download-then-play entry sends.
        start();
        // Destroying the first screen and pumping lets it let go of its service before a second
        // Host is built.
        controller.pause().stop().destroy();
        host.pump(50);
        // A new Host gives a new AudioService instance that holds no playlist, which is the case
        // under test.
        Host fresh = new Host();
        AudioService player = fresh.service(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();

        // The load request is wrapped in a PendingIntent so that the player can start the manager
        // itself when it finds no playlist.
        Intent load = Audio471659_PlaylistManager.createLoadIntent(app, "Audio471659_playlist.json");
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
        // TRACK_INDEX 3 picks the row to play once the playlist has loaded.
        play.putExtra(EXTRA + "TRACK_INDEX", 3);
        play.putExtra(EXTRA + "PLAYLIST_ID", Audio471659.class.getName());
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio471659_PlaylistManager.getPackagePrefix());
        play.putExtra(EXTRA + "TITLE", "Remote Ballad");
        // A new request code from IdGenerator stops this PendingIntent from matching an earlier
        // one with the same intent and being reused.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        fresh.run(play);
        // Right after the PLAY the playlist is still absent, yet the title already comes from the
        // TITLE extra.
        assertNull(player.getPlaylist());
        assertEquals("Remote Ballad", player.getTitle());

        // The longer pump gives the manager time to load the saved file and the player time to
        // start track 3.
        fresh.pump(300);
        assertEquals(Audio471659.class.getName(), player.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Remote Ballad", player.getCurrentItem().title);
    }

    private void start() throws Exception {
        // A new process, with no cache map of an earlier one in the static registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(Audio471659.class).setup();
        activity = controller.get();
        // The service is fetched only after this pump, once the screen has had time to start and
        // bind it.
        host.pump(500);
        service = host.service(AudioService.class);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // 50 ms lets the service's state change travel back to the screen's views before the
        // caller asserts.
        host.pump(50);
    }

    /** Lets the shadow player's clock run past the end of the two-second track. */
    private void finishTrack() {
        // 2100 ms is the two-second track plus 100 ms, so completion has certainly fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The hidden control must be GONE and not INVISIBLE, so a screen that only made it invisible
     * fails here.
     */
    private void assertShown(int shown, int hidden) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
    }
}
