/*
 * Ends a failed Audio471655 track-info lookup; unlike the fallback it does not clear the pending
 * lookup, so that stays as it was.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471655_TrackInfoFailure implements Runnable {
    final Audio471655 owner;

    Audio471655_TrackInfoFailure(Audio471655 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. The track info fields and showingTrackInfo
        // stay unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
