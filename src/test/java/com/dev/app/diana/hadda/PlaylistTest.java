/*
 * Checks playlist persistence and the manager's broadcasts through the Audio471659 screen, then
 * Playlist, its loader and expander, and AudioItem on their own. listen() registers one receiver
 * that records each manager broadcast in heard as its action suffix plus an optional status.
 * Screens are opened through start(), which records them so that the @After method can close any
 * still open and unregister the listener from the process-wide LocalBroadcastManager. Tests that
 * open screens pump a Host so that the manager's background work and broadcasts have landed before
 * they assert on heard or on the saved file in the app's private storage.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * File name under the app's private files that the screen's manager saves to and loads from;
     * tests check and rewrite it through getFileStreamPath.
     */
    private static final String FILE = "Audio471659_playlist.json";
    /**
     * Every manager broadcast action is PREFIX plus a name such as PLAYLIST_LOADED; the listener
     * strips this prefix.
     */
    private static final String PREFIX = Audio471659_PlaylistManager.getPackagePrefix() + "broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts heard, as "ACTION" or "ACTION:STATUS". */
    private final List<String> heard = new ArrayList<>();
    /**
     * Builds each entry from the action minus PREFIX, adding ":" and the status only when the
     * extra is present; PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
     * "PLAYLIST_NOT_LOADED:NOT_FOUND".
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio471659_PlaylistManager.EXTRA_STATUS);
            heard.add(intent.getAction().substring(PREFIX.length()) + (status != null ? ":" + status : ""));
        }
    };
    /**
     * Screens still open; close() removes them, and whatever remains is closed after the test.
     */
    private final List<ActivityController<Audio471659>> screens = new ArrayList<>();

    /** The broadcast manager outlives a test: screens and the listener leave it. */
    @After
    public void closeScreens() {
        // Iterates a copy because close() removes from screens, and removing from the list being
        // looped over would throw ConcurrentModificationException.
        for (ActivityController<Audio471659> screen : new ArrayList<>(screens)) {
            close(screen);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    @Test
    public void firstStartExpandsAndSavesTheNextStartLoadsTheFile() throws Exception {
        Host host = new Host();
        listen();
        ActivityController<Audio471659> first = start();
        // On the first start no file exists, so the first broadcast is NOT_LOADED with NOT_FOUND,
        // followed by an expand and a save whose order is left open.
        host.pump(500);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", heard.get(0));
        assertTrue(heard.containsAll(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        // The feed's episodes sit at rows 6 and 7, with Episode Two before Episode One.
        assertEquals("Episode Two", row(first.get(), 6).title);
        assertEquals("Episode One", row(first.get(), 7).title);
        close(first);
        host.pump(100);

        heard.clear();
        // The second start finds the saved file, so it reports LOADED first and never expands.
        Audio471659 second = start().get();
        host.pump(300);
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals("Episode One", row(second, 7).title);
    }

    /** A saved file past the one-day maximum age, and a damaged one, are not used: the screen expands. */
    @Test
    public void aStaleOrDamagedFileIsExpandedAgain() throws Exception {
        Host host = new Host();
        listen();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio471659/playlist_901146_532887_471659";
        builder.id = Audio471659.class.getName();
        // Writes a real saved playlist first, so the stale case differs from a good file only in
        // its timestamp.
        new Playlist.PlaylistLoader(builder.build()).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 ms is 90,000,000 ms, 25 hours, one hour past the one-day maximum age.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        String stale = json.toString();

        // The second text is JSON cut off after "items", which cannot be parsed and so gives
        // ERROR_LOADING rather than STALE.
        for (String text : new String[] {stale, "{\"timestamp\": 1, \"items\": "}) {
            Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
            heard.clear();
            ActivityController<Audio471659> screen = start();
            host.pump(500);
            // text == stale compares references, which works because the loop variable is the very
            // String object held in stale.
            assertEquals("PLAYLIST_NOT_LOADED:" + (text == stale ? "STALE" : "ERROR_LOADING"), heard.get(0));
            assertTrue(heard.contains("PLAYLIST_EXPANDED"));
            // Either way the screen expands again and ends with the same rows as a first start.
            assertEquals("Episode One", row(screen.get(), 7).title);
            close(screen);
            host.pump(100);
        }
    }

    @Test
    public void refreshExpandsAgainAndShowsItsProgressMeanwhile() throws Exception {
        Host host = new Host();
        listen();
        Audio471659 activity = start().get();
        host.pump(500);
        // The refresh entry's action view is expanded while a refresh is running and collapsed
        // again when it is done.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();

        // Selection returns true as handled and expands the action view at once, before any pump.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertTrue(refresh.isActionViewExpanded());
        host.pump(300);
        // Once the pump is over exactly two broadcasts came, expand then save in that order, and
        // the action view is collapsed again.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        listen();
        // The manager is built directly, with no screen, and onHandleIntent is called on the test
        // thread so the order of cancel and expand is fixed.
        Audio471659_PlaylistManager manager = Robolectric.buildService(Audio471659_PlaylistManager.class).create().get();
        Playlist.Builder template = new Playlist.Builder(app);
        template.key = "Audio471659/playlist_901146_532887_471659";
        template.id = Audio471659.class.getName();
        // The shared playlist supplies the key and id for the expanded result.
        Audio471659_PlaylistManager.setSharedPlaylist(template.build());
        Intent expand = new Intent(Audio471659_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio471659_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio471659_track_files)
                .putExtra(Audio471659_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio471659_track_titles)
                .putExtra(Audio471659_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio471659_track_descriptions)
                .putExtra(Audio471659_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio471659_track_types)
                .putExtra(Audio471659_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio471659_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        // CANCEL arrives through onStartCommand before the expand is handled, so that expand is
        // the one cancelled.
        manager.onStartCommand(new Intent(Audio471659_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(expand);
        // Idling the main looper delivers the broadcasts that LocalBroadcastManager queued.
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled expand leaves the CANCELLED_EXPANDING status, sends only an ERROR broadcast,
        // and saves no file even though saving after the expand was asked for.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio471659_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /**
     * Every section's manager hands the player the expanded playlist, and reports an expand
     * that follows a cancel once, as cancelled.
     */
    @Test
    public void everyManagerHandsOnTheExpandedPlaylistAndReportsACancelOnce() throws Exception {
        // One player serves every section; setPlaylist(template) before each expand lets the size
        // check tell the new playlist apart.
        AudioService player = new Host().service(AudioService.class);
        for (String section : new String[] {"50", "51", "52", "53", "55", "56", "57", "59", "60", "62", "67", "68"}) {
            String prefix = "com.dev.app.diana.hadda.Audio4716" + section + ".PlaylistManager.";
            // Each section's manager is a separate class, found by name from its number.
            Class<?> cls = Class.forName("com.dev.app.diana.hadda.Audio4716" + section + "_PlaylistManager");
            Playlist template = sectionPlaylist();
            // Puts the template into each Playlist-typed field; field.set(null, ...) assumes these
            // fields are static and throws on an instance field.
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == Playlist.class) {
                    field.setAccessible(true);
                    field.set(null, template);
                }
            }
            player.setPlaylist(template);
            // getDeclaredMethod finds only methods declared on cls itself, so each manager must
            // declare its own onHandleIntent.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // The extra names share one PlaylistManager prefix across sections, unlike the
            // per-section action prefix.
            String extra = "com.dev.app.diana.hadda.PlaylistManager.extra.";
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio471659_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio471659_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio471659_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio471659_track_types);
            handle.invoke(Robolectric.buildService(cls.asSubclass(Service.class)).create().get(), expand);
            shadowOf(Looper.getMainLooper()).idle();
            // Expanding swaps the one feed row for two episodes, so the player's playlist is one
            // longer than the template; the section number labels a failure.
            assertEquals(section, template.size() + 1, player.getPlaylist().size());

            List<String> errors = new ArrayList<>();
            BroadcastReceiver errorListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra(extra + "STATUS"));
                }
            };
            // Listens only for this section's ERROR broadcast.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(errorListener, filter);
            // A fresh instance takes the CANCEL and then the same expand; exactly one
            // CANCELLED_EXPANDING status must arrive.
            Service cancelled = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            cancelled.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle.invoke(cancelled, expand);
            shadowOf(Looper.getMainLooper()).idle();
            // Unregistered before asserting, so a failed section leaves no receiver behind.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(errorListener);
            assertEquals(section, Arrays.asList("CANCELLED_EXPANDING"), errors);
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = sectionPlaylist();
        // Index of the last row of the unexpanded playlist.
        int last = playlist.size() - 1;

        playlist.setCurrentIndex(last);
        // With the repeat mode the tests treat as the default, completion at the last row returns
        // -1 and leaves the index where it was.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        // A manual advance wraps from the last row to 0, and previous from 0 goes back to the last
        // row.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays only on completion; a manual advance still moves on, here from the
        // last row to 0.
        assertEquals(last, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        // ALL_TRACKS makes completion at the last row wrap to 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));

        // Shuffled: the current track first, then every other track once, then the order wraps.
        playlist.setCurrentIndex(2);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>(Arrays.asList(2));
        List<Integer> order = new ArrayList<>(Arrays.asList(2));
        // last advances visit the remaining size - 1 rows; seen reaching the playlist size proves
        // none came twice.
        for (int i = 0; i < last; i++) {
            order.add(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.size(), seen.size());
        // Repeat is still ALL_TRACKS, so one more completion wraps to the shuffle's start, row 2.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        // previous walks the shuffled order backwards from the wrap: its last entry, then the one
        // before.
        assertEquals((int) order.get(last), playlist.previous());
        assertEquals((int) order.get(last - 1), playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(order.get(last));
        // With repeat OFF, completion at the last row of the shuffled order ends with -1.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist playlist = sectionPlaylist();
        AudioItem remote = playlist.getItem(2);
        AudioItem renamed = new AudioItem(remote.uri, "Other title", "", remote.source);
        // indexOf matches uri, title and source, ignoring the description passed as ""; another
        // title or source gives -1.
        assertEquals(2, playlist.indexOf(new AudioItem(remote.uri, remote.title, "", remote.source)));
        assertEquals(-1, playlist.indexOf(renamed));
        assertEquals(-1, playlist.indexOf(new AudioItem(remote.uri, remote.title, "", PlayerType.LIVE)));
        // indexOfUri looks only at the uri.
        assertEquals(2, playlist.indexOfUri(remote.uri));
        assertEquals(-1, playlist.indexOfUri("nothing.mp3"));

        Playlist copy = playlist.copy();
        // A copy counts as the same playlist and has the same tracks, yet isIdenticalTo holds only
        // for the object itself.
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isSameAs(null));
        assertFalse(playlist.isIdenticalTo(copy));
        assertTrue(playlist.isIdenticalTo(playlist));
        assertTrue(playlist.hasSameTracks(copy));
        Playlist.Builder other = new Playlist.Builder(app);
        other.id = playlist.id;
        // key is set to the playlist's name, so a trackless build with the same id still counts as
        // the same playlist but not as having the same tracks.
        other.key = playlist.name;
        assertTrue(playlist.isSameAs(other.build()));
        assertFalse(playlist.hasSameTracks(other.build()));
    }

    @Test
    public void loaderReportsAMissingAndADamagedFileAndKeepsKinds() throws Exception {
        try {
            // A missing file throws FileNotFoundException, which the managers report as NOT_FOUND.
            new Playlist.PlaylistLoader().open(app, FILE);
            fail();
        } catch (FileNotFoundException e) {
            // the managers' NOT_FOUND
        }
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader damaged = new Playlist.PlaylistLoader();
        try {
            damaged.open(app, FILE);
            fail();
        } catch (FileNotFoundException e) {
            // A damaged file must throw a plain IOException, not FileNotFoundException, and mark
            // the loader as failed.
            fail();
        } catch (IOException e) {
            assertTrue(damaged.isFailed());
        }

        Playlist saved = sectionPlaylist();
        // Saved with the current index at 4 so that the read-back current item, a live row, shows
        // the index survived.
        saved.setCurrentIndex(4);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(app, FILE);
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(app, FILE);
        Playlist read = reader.getPlaylist(app);
        // The timestamp the writer stamped is read back unchanged, and each row keeps its kind:
        // asset, live, feed.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(read.getItem(0).isAsset());
        assertTrue(read.getCurrentItem().source.isLive());
        assertEquals(PlayerType.FEED, read.getItem(6).source);
    }

    @Test
    public void expanderPutsTheEpisodesWhereTheFeedWas() {
        String feed = "http://localhost:18765/podcast/feed.xml";
        // Three inputs, with the feed second; the feed's entry is replaced by its two episodes, so
        // the result has 4 rows and the live row moves to index 3.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name").addTracks(
                new String[] {"morning.mp3", feed, "http://localhost:18765/radio/stream.mp3"},
                new String[] {"Morning Light", "The Podcast", "Hadda Radio"},
                new String[] {"", "", ""},
                new String[] {"asset", "podcast", "live"});
        Playlist playlist = expander.build();
        assertEquals(4, playlist.size());
        assertEquals("Morning Light", playlist.getItem(0).title);
        assertEquals("Episode Two", playlist.getItem(1).title);
        assertEquals("How the second album was made.", playlist.getItem(1).description);
        assertEquals("http://localhost:18765/podcast/ep2.mp3", playlist.getUri(1));
        // An episode becomes a STREAM row with the uri and description from the feed.
        assertEquals(PlayerType.STREAM, playlist.getItem(1).source);
        assertEquals("Episode One", playlist.getItem(2).title);
        assertEquals(PlayerType.LIVE, playlist.getItem(3).source);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name").addTracks(
                new String[] {feed}, new String[] {""}, new String[] {""}, new String[] {"podcast"});
        // Cancelled before build, the expander returns null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.build());
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name").addTracks(
                new String[] {"http://localhost:18765/podcast/none.xml"}, new String[] {""}, new String[] {""}, new String[] {"podcast"});
        // A feed that cannot be fetched also makes build return null.
        assertNull(missing.build());
    }

    @Test
    public void audioItemRoundTripsThroughAParcel() {
        AudioItem item = sectionPlaylist().getItem(4);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed so that createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        // matches() covers the item's identity, so description and the three tag fields are
        // compared separately.
        assertTrue(back.matches(item));
        assertEquals(Arrays.asList(item.description, "Artist", "Album", "2001"),
                Arrays.asList(back.description, back.artist, back.album, back.year));
    }

    /** Section Audio471659's playlist built from its arrays, the feed not expanded. */
    private Playlist sectionPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The same key and id the screen's own playlist uses.
        builder.key = "Audio471659/playlist_901146_532887_471659";
        builder.id = Audio471659.class.getName();
        return builder.fromResources(app, R.array.Audio471659_track_files, R.array.Audio471659_track_titles,
                R.array.Audio471659_track_descriptions, R.array.Audio471659_track_types).build();
    }

    private static AudioItem row(Audio471659 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Reads the adapter's item rather than the row view, so no layout is needed.
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(index);
    }

    private ActivityController<Audio471659> start() {
        ActivityController<Audio471659> screen = Robolectric.buildActivity(Audio471659.class).setup();
        screens.add(screen);
        return screen;
    }

    private void close(ActivityController<Audio471659> screen) {
        // Destroying the screen lets it unregister its receivers from the shared broadcast
        // manager.
        screen.pause().stop().destroy();
        screens.remove(screen);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // Manager broadcasts carry CATEGORY_DEFAULT, so the filter lists it as well as the five
        // actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }
}
