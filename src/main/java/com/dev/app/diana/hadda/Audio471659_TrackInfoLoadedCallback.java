package com.dev.app.diana.hadda;

/**
 * Displays track information for {@link AudioItem} {@code item}.
 */
final class Audio471659_TrackInfoLoadedCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Audio471659 this$0;

	Audio471659_TrackInfoLoadedCallback(Audio471659 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/** {@inheritDoc} */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The timer is stopped while the fields change and restarted just before the dialog is
		// shown.
		this$0.removeDialog(3);
		this$0.disableRefreshTimer();
		this$0.trackInfoTitle = item.title;
		// A null result gives empty strings, never null, for artist, album and year.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, since this path never fills it.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.setArtworkAsWallpaper();
		this$0.showingTrackInfo = true;
		this$0.enableRefreshTimer();
		this$0.showDialog(2);
	}
}
