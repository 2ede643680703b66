/*
 * TrackInfoCallback bound to one Audio471667 and one item. onTrackInfo copies a lookup result into
 * outer's trackInfo fields through the static helpers and shows dialog 2 in place of dialog 3.
 * Title and description always come from the item.
 */
package com.dev.app.diana.hadda;

final class Audio471667_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio471667 outer;
    final AudioItem item;

    Audio471667_TrackInfoLoadedCallback(Audio471667 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year so values from an earlier track never remain. The shoutcast field is always
        // cleared.
        this.outer.removeDialog(3);
        // Runs before any field changes, so the finished lookup no longer counts as pending.
        Audio471667.clearPendingTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio471667.resetTrackInfoScroll(this.outer);
        // Raised before dialog 2 is filled and shown.
        this.outer.showingTrackInfo = true;
        // Follows the field assignments above, since dialog 2 is filled from them.
        Audio471667.fillTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
