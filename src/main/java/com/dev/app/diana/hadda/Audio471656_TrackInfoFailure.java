/*
 * Reports a failed Audio471656 track-info lookup with a long toast and sets no track fields, so no
 * info dialog follows.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471656_TrackInfoFailure implements Runnable {
	final Audio471656 activity;
	
	Audio471656_TrackInfoFailure(final Audio471656 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is closed before the message is shown.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
