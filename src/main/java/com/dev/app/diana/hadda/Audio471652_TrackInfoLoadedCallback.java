/*
 * Receives one Audio471652 TrackInfo lookup result and shows it in the track info dialog; the item
 * gives title and description, the result gives artist, album and year.
 */
package com.dev.app.diana.hadda;

final class Audio471652_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio471652 owner;
	final AudioItem item;

	Audio471652_TrackInfoLoadedCallback(Audio471652 paramAudio471652, AudioItem paramAudioItem) {
		owner = paramAudio471652;
		item = paramAudioItem;
	}

	/**
	 * Display the track titles etc.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(Audio471652.DIALOG_PROGRESS);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than keeping earlier
		// values. The shoutcast field is always blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Scroll is reset and the dialog filled only after all six fields hold this item's values,
		// so the dialog never mixes two tracks.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.fillTrackInfoDialog();
		owner.showDialog(Audio471652.DIALOG_TRACK_INFO);
	}
}
