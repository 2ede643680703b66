/*
 * Runnable for a failed Audio471653 track-info lookup; trackInfo fields, showingTrackInfo and the
 * pending task are all left as they were.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

final class Audio471653_TrackInfoFailure implements Runnable
{
	final Audio471653 outer;

	Audio471653_TrackInfoFailure(Audio471653 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and reports the failure in a long toast instead of showing dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
