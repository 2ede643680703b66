/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast, with
 * the owner serving as the Context the toast needs.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio471668
        owner;

    TrackInfoErrorRunnable(final Audio471668 owner) {
        this.owner =
            owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
