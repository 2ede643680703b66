/*
 * Runnable bound to one Audio471660 for the failure path. It leaves every trackInfo field and
 * showingTrackInfo untouched and only swaps dialog 3 for a long toast.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471660_TrackInfoFailure implements Runnable {
	
	final Audio471660 activity;
	
	Audio471660_TrackInfoFailure(Audio471660 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
