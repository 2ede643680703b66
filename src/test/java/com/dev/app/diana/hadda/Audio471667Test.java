/*
 * Drives the Audio471667 screen through an autoplay start, a stop, a recreate and a pause. It
 * checks that playback is not restarted and that the time display stops blinking once the screen
 * is stopped. The AudioService comes from the Host, so state set under one activity instance is
 * seen by the recreated one.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio471667Test {

    /**
     * A screen started to play a track does not play it again when it is recreated after a stop,
     * and a paused screen stops blinking the time when it stops.
     */
    @Test
    public void aRecreatedScreenDoesNotPlayItsTrackAgainAndAStoppedOneStopsBlinking() throws Exception {
        Host host = new Host();
        // AutoPlayTrack asks the screen to start track index 1 once it is set up. recreate()
        // rebuilds the activity with this same intent, which the Stopped check after it relies on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio471667.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio471667> controller = Robolectric.buildActivity(Audio471667.class, intent).setup();
        host.pump(500);
        AudioService player = host.service(AudioService.class);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // The stop entry is invoked directly; the RoboMenuItem carries only the id the screen
        // switches on.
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
        // Looked up before stop, so the view belongs to this activity instance.
        View time = controller.get().findViewById(R.id.time_current);
        controller.pause().stop();
        // Three 500 ms steps of the main looper. Any blinking posted on the looper would show as a
        // visibility change at one of these checks, so staying VISIBLE each time shows the
        // blinking ended with the stop.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.destroy();
    }
}
