package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio471667Test {

    @Test
    public void playsTheFirstRowShowsTrackTagsAndTogglesShuffle() throws Exception {
        Host host = new Host();
        ActivityController<Audio471667> controller = Robolectric.buildActivity(Audio471667.class).setup();
        Audio471667 activity = controller.get();
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        assertEquals("Live Sessions", activity.getTitle().toString());
        // Four tracks from the arrays, the feed replaced by its two episodes.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Morning Light", ((AudioItem) adapter.getItem(0)).title);

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump(500);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        TextView rowState = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state);
        assertEquals(activity.getString(R.string.audio_row_playing), rowState.getText().toString());

        // Track info (group 6) on the second bundled row shows the tags read from its file.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        host.pump(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Hadda Ensemble", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.service(AudioService.class).getPlaybackOrder());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Download (context group 12) of the remote row: the cache service the screen binds records it.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        activity.onContextItemSelected(download);
        host.pump(500);
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isCached(((AudioItem) adapter.getItem(2)).uri));
        controller.pause().stop().destroy();
    }

    /**
     * A screen started to play a track does not play it again when it is recreated after a stop,
     * and a paused screen stops blinking the time when it stops.
     */
    @Test
    public void aRecreatedScreenDoesNotPlayItsTrackAgainAndAStoppedOneStopsBlinking() throws Exception {
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio471667.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio471667> controller = Robolectric.buildActivity(Audio471667.class, intent).setup();
        host.pump(500);
        AudioService player = host.service(AudioService.class);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump(300);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        controller.recreate();
        host.pump(500);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());

        controller.get().findViewById(R.id.play).performClick();
        host.pump(300);
        controller.get().findViewById(R.id.pause).performClick();
        host.pump(100);
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.destroy();
    }
}
