/*
 * Tests the offline cache of the Audio471659 screen. The covered cases are downloading,
 * cancelling, playing from cache, deleting, persistence across a simulated restart, merging an old
 * per-section cache file, loader errors, download errors, and resyncing records with files when
 * the screen comes back to the front. Actions are chosen as context-menu items whose group is the
 * action and whose item id is the row. In the groups used here, 11 downloads and plays, 12
 * downloads, 13 cancels and 19 deletes. Each test builds its own Host through start, so static
 * cache maps and local broadcasts begin empty.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    // Rows of Audio471659: the two remote files of its track arrays.
    private static final int MELODY = 2;
    private static final int BALLAD = 3;
    /**
     * The downloaded length is compared with stubs/www/audio/remote1.mp3, so the local server on
     * port 18765 must serve that file at this path.
     */
    private static final String MELODY_URI = "http://localhost:18765/audio/remote1.mp3";
    private static final String BALLAD_URI = "http://localhost:18765/audio/remote2.mp3";

    private Host host;
    private ActivityController<Audio471659> controller;
    private Audio471659 activity;

    @Test
    public void downloadPlayCancelDeleteAndRestart() throws Exception {
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service derives cache paths from the URI, so these File objects point where
        // downloads will land before anything is downloaded.
        File melody = new File(cache.getCachePath(MELODY_URI));
        File ballad = new File(cache.getCachePath(BALLAD_URI));

        // Download: the file comes into the cache directory and the row shows it saved offline.
        select(12, MELODY);
        host.pump(300);
        // Equal lengths show the whole file arrived, not just part of it.
        assertEquals(new File("stubs/www/audio/remote1.mp3").length(), melody.length());
        assertEquals("Saved offline", rowState(MELODY));
        // Asked again with the file in the cache, nothing is queued and the notification goes.
        assertTrue(cache.download(MELODY_URI, false, false, null));
        // With nothing left to fetch, the service leaves the foreground, and its shadow records
        // that.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Cancel: on Android the CANCEL is taken at once, while the queued download waits for the
        // downloader's worker; no file is left. (Only this test downloads BALLAD: FileDownloader
        // keeps cancel times for the process, and the host's clock starts again for each test.)
        select(12, BALLAD);
        // The cancel is chosen straight after the download, so neither has run yet; both are only
        // queued as started intents.
        select(13, BALLAD);
        // The cache service starts itself too, so that it outlives the screen's binding.
        assertEquals("com.dev.app.diana.hadda.AudioCache.action.START", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // Run in the reverse of their queued order, so the download must find the cancel already
        // recorded and write nothing.
        host.run(cancel);
        host.run(download);
        host.pump(300);
        assertFalse(ballad.exists());
        assertFalse(new File(ballad.getPath() + ".part").exists());
        // The record is kept with state CANCELLED rather than being dropped.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(BALLAD_URI).state);

        // Download and play: the autoplay intent plays the track from its cache file.
        select(11, BALLAD);
        host.pump(300);
        AudioService player = host.service(AudioService.class);
        assertTrue(ballad.exists());
        assertEquals(BALLAD_URI, player.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // Not streaming shows the player opened the cached file rather than the URL.
        assertFalse(player.isStreaming());

        // Delete: the file goes and the record is no longer cached.
        select(19, MELODY);
        // The screen deletes on a background thread, so the test polls for the file to go instead
        // of pumping a fixed time.
        pumpUntil(() -> !melody.exists());
        assertFalse(cache.isCached(MELODY_URI));
        assertEquals("", rowState(MELODY));

        // Restart: a new cache service reads the saved cache file back.
        restart();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        // start made a new Host and so a new service instance; its cached states can only come
        // from the saved cache file.
        assertTrue(restarted != cache);
        assertTrue(restarted.isCached(BALLAD_URI));
        assertFalse(restarted.isCached(MELODY_URI));
        assertEquals("Saved offline", rowState(BALLAD));

        // A delete that ends after the service is gone leaves it be.
        select(19, BALLAD);
        // The service is destroyed while the delete may still be running; the file must still
        // disappear.
        restarted.onDestroy();
        pumpUntil(() -> !ballad.exists());
    }

    @Test
    public void cacheFiles() throws Exception {
        // A section's old cache file is merged into the current one, then deleted and not asked
        // for again.
        Application app = RuntimeEnvironment.getApplication();
        // A map with a single record, BALLAD in ERROR, written under the section's own file name
        // before the screen starts.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(BALLAD_URI, CacheItem.CacheState.ERROR);
        write(old, "Audio471659_cache.dat");
        start();
        // Nothing else in this test wrote BALLAD's state, so ERROR here was read from the old
        // file.
        assertEquals(CacheItem.CacheState.ERROR, host.service(AudioCacheService.class).getItem(BALLAD_URI).state);
        assertEquals("Download failed", rowState(BALLAD));
        assertFalse(app.getFileStreamPath("Audio471659_cache.dat").exists());
        // This preference flag keeps the service from looking for the old file again after it is
        // deleted.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio471659_cache.dat", false));

        // The loader answers a missing file with FILE_NOT_FOUND and a damaged one with ERROR.
        assertEquals("FILE_NOT_FOUND", load("missing.dat"));
        try (OutputStream out = app.openFileOutput("damaged.dat", 0)) {
            // A few bytes that the loader cannot read back as a whole map.
            out.write(new byte[] {0, 0, 0, 5, 0});
        }
        assertEquals("ERROR", load("damaged.dat"));
    }

    @Test
    public void downloadErrors() throws Exception {
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A file the server does not have, and an HTML page in place of audio, end in ERROR and
        // leave nothing in the cache directory.
        String missing = "http://localhost:18765/audio/missing.mp3";
        String page = "http://localhost:18765/radio/7.html";
        // Both downloads are requested from the service directly, not through the screen.
        cache.requestDownload(missing);
        cache.requestDownload(page);
        host.pump(300);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(missing));
        // The parent of a cache path is the cache directory; an empty listing shows neither failed
        // download left a file or .part file behind.
        assertEquals(0, new File(cache.getCachePath(missing)).getParentFile().list().length);
    }

    @Test
    public void screenSyncsRecordsWithFiles() throws Exception {
        // Saved while downloading, and saved cached whose file has gone since.
        AudioCacheMap saved = new AudioCacheMap(null);
        // A DOWNLOADING record is saved for MELODY, as a process that died mid-download would
        // leave it.
        saved.setState(MELODY_URI, CacheItem.CacheState.DOWNLOADING);
        saved.setCached(BALLAD_URI, true);
        write(saved, "audio_cache.dat");
        // NOTE: a download cut short is read back as QUEUED, to be requested again
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("audio_cache.dat")) {
            assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(in).getState(MELODY_URI));
        }

        // The screen's cache sync, run as the screen comes to the front, requests the queued
        // download again and no longer shows the lost file as saved.
        start();
        // Stop then start brings the screen to the front again, which runs its cache sync.
        controller.stop();
        controller.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        File melody = new File(cache.getCachePath(MELODY_URI));
        // The re-requested download runs in the background, so the test waits for the file.
        pumpUntil(melody::exists);
        assertEquals("Saved offline", rowState(MELODY));
        assertFalse(cache.isCached(BALLAD_URI));
        assertEquals("", rowState(BALLAD));
    }

    private void start() throws Exception {
        // Each call makes a new Host, which resets static state as a new process would, so start
        // must come before any activity is built.
        host = new Host();
        controller = Robolectric.buildActivity(Audio471659.class).setup();
        activity = controller.get();
        host.pump(500);
    }

    /**
     * The screen and the services end (the cache service saves its changes), then the app starts
     * again as a new process: a new host, whose cache maps in memory start empty.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        host.service(AudioCacheService.class).onDestroy();
        host.service(AudioService.class).onDestroy();
        host.pump(300);
        start();
    }

    /** Pumps until the condition holds, for work the screen does on a background thread. */
    private void pumpUntil(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of at least 100 ms each, so about ten seconds before the assertion
        // fails. The extra pump lets follow-up work posted after the condition turned true finish
        // first.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.pump(100);
        }
        host.pump(100);
        assertTrue(condition.getAsBoolean());
    }

    private static void write(AudioCacheMap map, String fileName) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(fileName, 0)) {
            map.write(out);
        }
    }

    /** Runs AudioCacheLoader on a file and returns the last part of its answer's action. */
    private String load(String fileName) throws Exception {
        // Held in an array so the anonymous receiver can set it.
        final String[] answer = {""};
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
            filter.addAction("com.dev.app.diana.hadda.AudioCacheLoader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Application app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot; for example, an action ending in
                // broadcast.ERROR gives ERROR.
                answer[0] = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host.run(new Intent(app, AudioCacheLoader.class).putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName));
        // LocalBroadcastManager delivers on the main looper, so this single idle hands the answer
        // to the receiver before it is unregistered.
        host.pump(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return answer[0];
    }

    /** Chooses a context-menu entry of a row: the group picks the action, the item id the row. */
    private void select(int group, int row) {
        // NOTE: the host's clock stands still unless moved; a user acts a second apart
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The item id is the row the screen acts on.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** The state line of a row as the list draws it ("" when hidden). */
    private String rowState(int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // A fresh holder is bound for the row, so the result does not depend on which rows the
        // RecyclerView has laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        TextView state = holder.itemView.findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }
}
