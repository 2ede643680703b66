/*
 * Shows an Audio471652 item's title and description in the track info dialog without a lookup
 * result, by the same steps as the loaded callback given null.
 */
package com.dev.app.diana.hadda;

final class Audio471652_TrackInfoFallback implements Runnable {

	final Audio471652 owner;
	final AudioItem item;

	Audio471652_TrackInfoFallback(Audio471652 paramAudio471652, AudioItem paramAudioItem) {
		owner = paramAudio471652;
		item = paramAudioItem;
	}

	/**
	 * Cannot get current artist/track info
	 */
	@Override
	public final void run() {
		// Fallback display: only the item's title and description are shown, and the other fields
		// are cleared.
		owner.removeDialog(Audio471652.DIALOG_PROGRESS);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.fillTrackInfoDialog();
		// Every field is set and the dialog filled before this call, so it opens with this item's
		// values.
		owner.showDialog(Audio471652.DIALOG_TRACK_INFO);
	}
}
