/*
 * Callback that, once track info arrives, removes dialog 3 and fills Audio471662's fields. Title
 * and description come from the AudioItem, while artist, album and year come from the TrackInfo.
 * It then fills and shows dialog 2.
 */
package com.dev.app.diana.hadda;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio471662 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio471662 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio471662.clearPendingTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // instead.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio471662.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio471662.fillTrackInfoDialog(this.audio);
        audio.showDialog(2);
    }
}
