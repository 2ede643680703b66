/*
 * Runnable bound to one Audio471667, kept in outer. Running it removes dialog 3 and shows a long
 * toast with outer as context.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471667_TrackInfoFailure implements Runnable {
    final Audio471667 outer;

    Audio471667_TrackInfoFailure(Audio471667 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
