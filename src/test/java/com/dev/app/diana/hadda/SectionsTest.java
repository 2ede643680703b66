/*
 * Each test hands one section's activity class and expected title to a single shared routine that
 * plays the same script on it. That routine pumps a Host after each step that involves the service
 * or the manager, then reads state both from the views and from AudioService. The last step checks
 * the process-wide audio cache, which the screen reaches through the cache service it binds. The
 * routine destroys its own screen at the end, since the class has no @After method.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The whole screens other than 59 and 68, which have their own tests: each starts with its
 * tracks, plays its first row, shows a row's tags, shuffles and downloads a remote row.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    @Test
    public void audio471650() throws Exception {
        playShowTagsShuffleAndDownload(Audio471650.class, "Favourites");
    }

    @Test
    public void audio471652() throws Exception {
        playShowTagsShuffleAndDownload(Audio471652.class, "Classics");
    }

    @Test
    public void audio471655() throws Exception {
        playShowTagsShuffleAndDownload(Audio471655.class, "Lessons");
    }

    @Test
    public void audio471656() throws Exception {
        playShowTagsShuffleAndDownload(Audio471656.class, "Stories");
    }

    @Test
    public void audio471657() throws Exception {
        playShowTagsShuffleAndDownload(Audio471657.class, "Lectures");
    }

    @Test
    public void audio471667() throws Exception {
        playShowTagsShuffleAndDownload(Audio471667.class, "Live Sessions");
    }

    /**
     * Builds and pumps the screen, checks the title and rows, plays row 0, opens track info, turns
     * shuffle on and downloads row 2, asserting after each step.
     */
    private static void playShowTagsShuffleAndDownload(Class<? extends Activity> section, String title) throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(section).setup();
        Activity activity = controller.get();
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        assertEquals(title, activity.getTitle().toString());
        // Four tracks from the section's arrays, the feed replaced by its two episodes.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Morning Light", ((AudioItem) adapter.getItem(0)).title);

        // Row 0 is clicked through its view holder; setup() laid the screen out, so the holder
        // exists.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump(500);
        // The service is looked up after the pump, once the click has started it.
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Light", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        TextView rowState = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state);
        // The clicked row's state label reads as playing.
        assertEquals(activity.getString(R.string.audio_row_playing), rowState.getText().toString());

        // Track info (context group 6) on the second bundled row shows the tags read from its file.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        // The menu item id carries the adapter position, 1 here, as 2 below picks the remote row
        // read back with getItem(2).
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        host.pump(500);
        // The track info appears as the most recent dialog, filled with the tags read from the
        // file.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Hadda Ensemble", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());

        // No pump follows; both the shuffle mode and the toast are checked right after the click.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Download (context group 12) of the remote row: the cache service the screen binds records it.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        activity.onContextItemSelected(download);
        host.pump(500);
        // Looks the cache up by the same file name PlaybackTest registers and checks the row 2 uri
        // was recorded.
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(((AudioItem) adapter.getItem(2)).uri));
        // Destroyed here so its receivers leave the shared broadcast manager before the next test.
        controller.pause().stop().destroy();
    }
}
