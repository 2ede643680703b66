package com.dev.app.diana.hadda;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast, using the activity as context.
 */
final class Audio471659_TrackInfoFailure implements Runnable {
	private final Audio471659 this$0;

	Audio471659_TrackInfoFailure(Audio471659 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
