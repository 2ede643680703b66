package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio471657Test {

    @Test
    public void playsTheFirstRowShowsTrackTagsAndTogglesShuffle() throws Exception {
        Host host = new Host();
        ActivityController<Audio471657> controller = Robolectric.buildActivity(Audio471657.class).setup();
        Audio471657 activity = controller.get();
        host.pump(500);

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        assertEquals("Lectures", activity.getTitle().toString());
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

    /** A busy status left behind by a process that died during a load does not keep the list empty. */
    @Test
    public void aBusyStatusLeftByAnEarlierProcessStillLoads() throws Exception {
        Host host = new Host();
        ReflectionHelpers.setStaticField(Audio471657_PlaylistManager.class, "loadedPlaylist", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dev.app.diana.hadda.Audio471657.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        ActivityController<Audio471657> controller = Robolectric.buildActivity(Audio471657.class).setup();
        host.pump(500);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertEquals(6, recycler.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }
}
