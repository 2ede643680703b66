/*
 * Receives one lookup result for one item and turns it into Audio471659's trackInfo fields, which
 * fillTrackInfoDialog then puts into dialog 2. Title and description always come from the item, so
 * a result can change only artist, album and year.
 */
package com.dev.app.diana.hadda;

/**
 * Displays track information for {@link AudioItem} {@code item}.
 */
final class Audio471659_TrackInfoLoadedCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Audio471659 activity;

	Audio471659_TrackInfoLoadedCallback(Audio471659 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The pending lookup is cleared first, and dialog 2's views are filled from the fields just
		// before it is shown.
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result gives empty strings, never null, for artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, since this path never fills it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// Raised before dialog 2 is filled and shown.
		activity.showingTrackInfo = true;
		activity.fillTrackInfoDialog();
		activity.showDialog(2);
	}
}
