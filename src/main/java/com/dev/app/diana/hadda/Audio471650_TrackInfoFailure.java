/*
 * Reports a failed track-info lookup on an Audio471650 screen; the track fields and
 * showingTrackInfo are left as they were, so no info dialog opens.
 */
package com.dev.app.diana.hadda;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when the lookup fails.
 */
final class Audio471650_TrackInfoFailure
	implements Runnable
{
	final Audio471650 activity;

	Audio471650_TrackInfoFailure(Audio471650 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
