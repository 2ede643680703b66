/*
 * Runnable bound to one Audio471659. It changes no track field, so the activity's fields keep
 * their earlier values.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast, using the activity as context.
 */
final class Audio471659_TrackInfoFailure implements Runnable {
	private final Audio471659 activity;

	Audio471659_TrackInfoFailure(Audio471659 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
