package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471660_TrackInfoFailure implements Runnable {
	
	final Audio471660 this$0;
	
	Audio471660_TrackInfoFailure(Audio471660 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		this$0.removeDialog(3);
		
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
