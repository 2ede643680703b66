/*
 * Runnable that removes dialog 3 from the given Audio471662 and shows a long toast saying track
 * info could not be obtained.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio471662 audio;

    TrackInfoFailure(Audio471662 activity) {
        this.audio = activity;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // Dialog 2 is not shown here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
