/*
 * Exercises the Audio471668 screen end to end: the list contents, playback of a tapped row, and
 * track-info dialogs for a bundled file, a remote file and a live stream. It also covers the
 * shuffle toggle and a download from the context menu. Context-menu actions use RoboMenuItems
 * whose group id picks the action and whose item id is the row. The helpers open a track-info
 * dialog, close it with its positive button and read a text view from it.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio471668Test {

    @Test
    public void screenPlaysShowsTrackInfoAndTogglesShuffle() throws Exception {
        Host host = new Host();
        Audio471668 activity = Robolectric.buildActivity(Audio471668.class).setup().get();
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Four tracks from the arrays, the feed replaced by its two episodes.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Morning Light", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("Hadda Radio", ((AudioItem) adapter.getItem(3)).title);
        assertEquals("Sounds of Nature", activity.getTitle().toString());

        // Tapping row 0 starts playback through the shared AudioService; the pause button then
        // shows as visible.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump(300);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Track info on the bundled track, the remote file and the live stream.
        Dialog dialog = trackInfo(activity, host, 0);
        assertEquals("Hadda Ensemble", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        close(dialog);
        dialog = trackInfo(activity, host, 2);
        assertEquals("Online Sessions", text(dialog, R.id.album_text));
        // For a file that is not a stream, the status block stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        close(dialog);
        dialog = trackInfo(activity, host, 3);
        // For a stream, the title view holds the item's title, a blank line and then the title the
        // server reports. The shoutcast view spreads the status figures over five lines, with the
        // bitrate in kbps.
        assertEquals("Hadda Radio\n\nHadda Radio - Live Radio", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // An asset that cannot be opened shows its own title alone in the same dialog.
        close(dialog);
        // Runs the runnable directly on the test thread instead of through the context menu and
        // pumping.
        new AudioItemDisplayRunnable(activity, (AudioItem) adapter.getItem(0)).run();
        assertEquals("Morning Light", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Each click flips the shared service's order between SHUFFLE and SEQUENTIAL, and the
        // first click shows the shuffle-on toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.service(AudioService.class).getPlaybackOrder());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.service(AudioService.class).getPlaybackOrder());

        // Download (context group 12) of the remote row: the cache service the screen binds records it.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        activity.onContextItemSelected(download);
        host.pump(500);
        // The cache is found by the file name the screen's cache service uses; pumping let the
        // download's started intents run through the Host.
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(((AudioItem) adapter.getItem(2)).uri));
    }

    /** Selects the row's track-info entry of the context menu and returns the dialog it ends in. */
    private static Dialog trackInfo(Audio471668 activity, Host host, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // A second and a half of pumping gives the lookup time to post its result back and show
        // the dialog.
        host.pump(1500);
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
