/*
 * Shows dialog 2 for an Audio471651 item when no lookup result is available, taking the same steps
 * as Audio471651_TrackInfoLoadedCallback with a null TrackInfo.
 */
package com.dev.app.diana.hadda;

/**
 * Shows dialog 2 with only the item's title and description; every other trackInfo field is
 * emptied first.
 */
final class Audio471651_TrackInfoFallback
	implements Runnable
{
	final Audio471651 activity;
	final AudioItem item;

	Audio471651_TrackInfoFallback(Audio471651 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// pendingTask is nulled here too, so the fallback also ends the lookup the screen was
		// waiting on.
		Audio471651.clearPendingTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio471651.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio471651.fillTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
