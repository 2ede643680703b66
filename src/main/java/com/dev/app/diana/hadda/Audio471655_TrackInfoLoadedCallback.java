/*
 * Receives one Audio471655 track-info lookup result and shows it in dialog 2, taking title and
 * description from the item and artist, album and year from the TrackInfo.
 */
package com.dev.app.diana.hadda;

final class Audio471655_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio471655 owner;
	final AudioItem item;

	Audio471655_TrackInfoLoadedCallback(Audio471655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first; removeDialog also discards it, so the next showDialog(3)
        // builds it anew.
        owner.removeDialog(3);
        Audio471655.clearPendingTrackInfo(this.owner);
        owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year as empty strings rather
		// than null.
		if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
		} else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio471655.resetTrackInfoScroll(this.owner);
        owner.showingTrackInfo = true;
        Audio471655.fillTrackInfoDialog(this.owner);
        // All fields are set before showDialog(2), so the dialog gets this item's values.
        owner.showDialog(2);
	}
}
