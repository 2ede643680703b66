/*
 * Drives the main playlist screen through its context-menu and options-menu entries and checks
 * what reaches the device: files copied to shared storage, media-store rows, default notification
 * and alarm sounds, the share intent, and the shuffle and repeat state held by AudioService. Each
 * test calls start() to mount storage, clear the cache registry and build the screen with a fresh
 * Host. It then uses select() to pick an entry by group and row, and host.pump to let the
 * resulting work finish. closeScreen tears down the screen built last, including the second one
 * the restart test builds.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

/**
 * Section Audio471659's context-menu sounds (notification, alarm), share, and the shuffle and
 * repeat indicators.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundShareModesTest {

    /**
     * The Robolectric application that every shadow call here works on; permissions granted on it
     * are granted before the screen is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Replaced by every start(), so closeScreen always ends the screen built last.
     */
    private ActivityController<Audio471659> controller;
    private Audio471659 activity;

    @After
    public void closeScreen() {
        // Its receivers stay in the process-wide LocalBroadcastManager otherwise.
        controller.pause().stop().destroy();
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSoundAndARemoteOneTheAlarm() throws Exception {
        // Both permissions are granted before the screen starts, since the test writes
        // default-sound settings and copies files to shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two output suppliers, one per expected insert: entry 1 takes the notification copy and
        // entry 2 the alarm copy.
        mediaStoreKeepsFiles(2);
        start();

        // Group 2 on row 0 sets the bundled Morning Light as notification sound; pumping before
        // the alarm entry keeps its insert at statement 0 with id 1.
        select(2, 0);
        host.pump(100);
        // Group 3 on row 3 copies the remote track into the alarms folder; the longer pump gives
        // that copy time to finish before the checks.
        select(3, 3);
        host.pump(300);

        File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "morning.mp3");
        // The copy must have the bundled asset's full byte count, so a partial write fails here.
        assertEquals(app.getAssets().openFd("Audio471659/playlist_901146_532887_471659/morning.mp3").getLength(), notification.length());
        assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(insertedValues(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote2.mp3");
        assertEquals(new File("stubs/www/audio/remote2.mp3").length(), alarm.length());
        assertEquals(entry(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(insertedValues(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        select(2, 4);
        host.pump(50);

        // Row 4 is a live stream; the screen answers with its toast and starts no service, so
        // nothing is copied or set.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void shareSendsTheChosenRowsText() throws Exception {
        start();

        // With no context entry chosen yet, share uses row 0, and a bundled track's text carries
        // only its title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Morning Light", sharedText());

        // Group 4 picks row 3 for sharing; a remote track's text adds its URL after the title.
        select(4, 3);
        assertEquals("Listening to Remote Ballad http://localhost:18765/audio/remote2.mp3", sharedText());
    }

    @Test
    public void shuffleAndRepeatReachThePlaylistAndTheServiceAndSurviveARestart() throws Exception {
        start();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Kept from before the click so the later check proves the indicator's tint changed.
        ColorFilter off = shuffle.getColorFilter();

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Both modes must already be in the service right after the clicks, with no pump between.
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The app's process ends; a new one starts the screen and a new player service.
        controller.pause().stop().destroy();
        // Lets the torn-down screen's pending work run before the new screen starts.
        host.pump(100);
        start();
        service = host.service(AudioService.class);
        // The new service is read through getPlaybackOrder rather than the playlist field read
        // before the restart.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Repeat cycles: from the default one press gave one track, so one press from a restored
        // one-track mode gives all tracks, proving the restart kept ONE_TRACK.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call acts as a new process start; the restart test calls it twice, each time with a new
     * Host and controller.
     */
    private void start() throws Exception {
        // A device's shared storage is mounted; Robolectric's starts without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process, with no cache map of an earlier one in the static registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        controller = Robolectric.buildActivity(Audio471659.class).setup();
        activity = controller.get();
        // Gives the screen's startup work time to finish before a test picks an entry.
        host.pump(500);
    }

    /** Chooses a context-menu entry of a row: the group picks the action, the item id the row. */
    private void select(int group, int row) {
        // The row travels as the item id, set through the RoboMenuItem constructor.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent and shares made
        // in a row are read in order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Robolectric has no media store: the first entries added to it get their files where their
     * RELATIVE_PATH and DISPLAY_NAME put them on shared storage, as the system's media store does.
     */
    private void mediaStoreKeepsFiles(int entries) {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int id = 1; id <= entries; id++) {
            // Entry id n is paired with insert statement n-1; the values are read only when the
            // stream is opened, after the screen's insert, which is why the supplier captures the
            // index and not the values.
            int index = id - 1;
            resolver.registerOutputStreamSupplier(entry(id), () -> {
                ContentValues values = insertedValues(index);
                File folder = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                // Makes the target folder so the first copy into it has somewhere to go.
                file.getParentFile().mkdirs();
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // Wrapped because the supplier cannot throw the checked exception.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private Uri entry(int id) {
        // Matches the URI the shadow resolver returns for the id-th insert into the audio table,
        // as the default-sound checks rely on.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private ContentValues insertedValues(int index) {
        return shadowOf(app.getContentResolver()).getInsertStatements().get(index).getContentValues();
    }
}
