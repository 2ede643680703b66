/*
 * Repeats a Runnable on the main looper by letting each run post itself again half a second later,
 * until stop() removes the pending post.
 */
package com.dev.app.diana.hadda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick over and over on the main looper, every {@link #INTERVAL_MS} ms, from start() until
 * stop(). The screens use it to blink the current time while playback is paused. The first tick
 * runs as soon as the main looper gets to it, and a second start() does not add a second loop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a single loop even when start() is called while already running;
        // the restart ticks at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
