package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio471655Test {

    @Test
    public void startPlaysTheFirstRowShowsItsTagsAndShuffles() throws Exception {
        Host host = new Host();
        Audio471655 activity = Robolectric.buildActivity(Audio471655.class).setup().get();
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Four tracks from the section's arrays, the feed replaced by its two episodes.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Morning Light", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("Lessons", activity.getTitle().toString());

        recycler.getChildAt(0).performClick();
        host.pump(300);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Morning Light", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // Track info (context group 6) of the bundled first row shows the artist of its ID3 tags.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        host.pump(500);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Hadda Ensemble", artist.getText().toString());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());

        // Download (context group 12) of the remote row: the cache service the screen binds records it.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        activity.onContextItemSelected(download);
        host.pump(500);
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(((AudioItem) adapter.getItem(2)).uri));
    }
}
