/*
 * Ends a failed track-info lookup on an Audio471652 screen without touching its trackInfo fields,
 * the pending lookup or showingTrackInfo.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471652_TrackInfoFailure implements Runnable {

	final Audio471652 owner;

	Audio471652_TrackInfoFailure(Audio471652 paramAudio471652) {
		owner = paramAudio471652;
	}

	/**
	 * Cannot get current artist/track info
	 */
	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast shown. No track info dialog opens.
		owner.removeDialog(Audio471652.DIALOG_PROGRESS);
		// LENGTH_LONG keeps the message up for the longer standard duration.
		Toast.makeText(
			owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}
