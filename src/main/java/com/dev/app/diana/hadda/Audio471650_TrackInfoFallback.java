/*
 * Shows an Audio471650 item's track info without a lookup result, by the same steps as the loaded
 * callback given null.
 */
package com.dev.app.diana.hadda;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is emptied
 * first.
 */
final class Audio471650_TrackInfoFallback
	implements Runnable
{
	final Audio471650 activity;
	final AudioItem item;

	Audio471650_TrackInfoFallback(Audio471650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 goes first; every field is set and the dialog filled before showDialog(2), so
		// it opens with this item's values.
		activity.removeDialog(3);
		Audio471650.clearPendingTrackInfo(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio471650.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio471650.fillTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
