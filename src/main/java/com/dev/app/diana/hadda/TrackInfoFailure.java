package com.dev.app.diana.hadda;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final /* synthetic */ Audio471662 audio;

    TrackInfoFailure(Audio471662 activity) {
        this.audio = activity;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 2 is not shown here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
