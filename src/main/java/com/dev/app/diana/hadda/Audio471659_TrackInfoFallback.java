/*
 * Runnable for the no-info path of one item. It removes dialog 3, clears the pending lookup and
 * sets the track fields, then resets the scroll and raises showingTrackInfo. Finally it fills
 * dialog 2's views and shows it, in the same order as Audio471659_TrackInfoLoadedCallback.
 */
package com.dev.app.diana.hadda;

/**
 * Shows the dialog with only the item's title and description, leaving the artist, album, year and
 * shoutcast fields empty.
 */
final class Audio471659_TrackInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio471659 activity;

	Audio471659_TrackInfoFallback(Audio471659 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.fillTrackInfoDialog();
		activity.showDialog(2);
	}
}
