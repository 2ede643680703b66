/*
 * Turns one Audio471651 track-info lookup into the dialog 2 display: title and description come
 * from the item, artist, album and year from the result.
 */
package com.dev.app.diana.hadda;

/**
 * Fills the trackInfo fields from the lookup result, then shows dialog 2.
 */
final class Audio471651_TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	final Audio471651 activity;
	final AudioItem item;

	Audio471651_TrackInfoLoadedCallback(Audio471651 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 goes first; then pendingTask is cleared, the fields set, scroll reset to 0 and
		// the dialog filled, all before showDialog(2) opens it.
		activity.removeDialog(3);
		Audio471651.clearPendingTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			// A null result clears artist, album and year so values from an earlier track are
			// never shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio471651.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio471651.fillTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
