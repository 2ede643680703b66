package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471656_TrackInfoFailure implements Runnable {
	final Audio471656 this$0;
	
	Audio471656_TrackInfoFailure(final Audio471656 outer) {
		this.this$0 = outer;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message is shown.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
