/*
 * Starts the Audio471659 screen with a fresh Host and pumps so the background playlist load can
 * finish. It then checks the list's size, its first and last rows, and the screen's title.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio471659Test {

    @Test
    public void startShowsTheTrackRowsWithTheFeedExpanded() throws Exception {
        Host host = new Host();
        ActivityController<Audio471659> controller = Robolectric.buildActivity(Audio471659.class).setup();
        Audio471659 activity = controller.get();
        // Half a second of pumping lets the load, feed episodes included, post its rows back to
        // the main looper before the list is read.
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Six tracks from the arrays, the feed replaced by its two episodes.
        assertEquals(8, adapter.getItemCount());
        assertEquals("Morning Light", ((AudioItem) adapter.getItem(0)).title);
        // Index 7 is the last of the eight rows, so it belongs to the feed's episodes and not to
        // the array tracks.
        assertEquals("Episode One", ((AudioItem) adapter.getItem(7)).title);
        assertEquals("Radio and Podcasts", activity.getTitle().toString());
        controller.pause().stop().destroy();
    }
}
