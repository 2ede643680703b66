/*
 * Runnable holding only the activity. It changes no track field, so the fields keep whatever they
 * held before it ran.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio471657_TrackInfoFailure implements Runnable {
    final Audio471657 activity;

    Audio471657_TrackInfoFailure(Audio471657 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the toast's context. The message stays up for the long duration.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
