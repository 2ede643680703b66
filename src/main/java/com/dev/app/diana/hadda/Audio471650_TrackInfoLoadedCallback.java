/*
 * Receives one Audio471650 track-info lookup result and turns it into the dialog 2 display: the
 * item supplies title and description, the result supplies artist, album and year.
 */
package com.dev.app.diana.hadda;

/**
 * Fills the track fields from the lookup result before showing dialog 2.
 */
final class Audio471650_TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	final Audio471650 activity;
	final AudioItem item;

	Audio471650_TrackInfoLoadedCallback(Audio471650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// removeDialog discards dialog 3 rather than just hiding it, so it is built afresh on its
		// next showDialog.
		activity.removeDialog(3);
		Audio471650.clearPendingTrackInfo(activity);
		activity.trackTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else
		{
			// A null result clears artist, album and year so values from an earlier track never
			// carry over.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio471650.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio471650.fillTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
