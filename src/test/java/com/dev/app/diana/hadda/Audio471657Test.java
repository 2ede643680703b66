/*
 * Checks under Robolectric that the Audio471657 screen still fills its list when shared
 * preferences hold a LOADING status from an earlier run. A fresh Host and a cleared static
 * loadedPlaylist make the run behave like a new process. The status is committed before the
 * activity is built, so the playlist manager finds it at start.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio471657Test {

    /** A busy status left behind by a process that died during a load does not keep the list empty. */
    @Test
    public void aBusyStatusLeftByAnEarlierProcessStillLoads() throws Exception {
        Host host = new Host();
        // Without this reset, a playlist loaded by an earlier test in the same JVM could fill the
        // list, and the stale status would go untested.
        ReflectionHelpers.setStaticField(Audio471657_PlaylistManager.class, "loadedPlaylist", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dev.app.diana.hadda.Audio471657.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        ActivityController<Audio471657> controller = Robolectric.buildActivity(Audio471657.class).setup();
        host.pump(500);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Six rows show the load ran to completion despite the stored LOADING status.
        assertEquals(6, recycler.getAdapter().getItemCount());
        controller.pause().stop().destroy();
    }
}
