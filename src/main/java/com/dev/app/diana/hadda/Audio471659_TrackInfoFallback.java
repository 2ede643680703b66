package com.dev.app.diana.hadda;

/**
 * Shows the dialog with only the item's title and description, leaving the artist, album, year and
 * shoutcast fields empty.
 */
final class Audio471659_TrackInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio471659 this$0;

	Audio471659_TrackInfoFallback(Audio471659 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.disableRefreshTimer();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.setArtworkAsWallpaper();
		this$0.showingTrackInfo = true;
		this$0.enableRefreshTimer();
		this$0.showDialog(2);
	}
}
