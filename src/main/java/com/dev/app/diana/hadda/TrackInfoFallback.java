/*
 * Runnable that builds track info from the AudioItem alone. It removes dialog 3, takes title and
 * description from the item, sets artist, album, year and shoutcast to empty strings, then fills
 * and shows dialog 2.
 */
package com.dev.app.diana.hadda;

final class TrackInfoFallback implements Runnable {
    final Audio471662 audio;
    final AudioItem item;

    TrackInfoFallback(Audio471662 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Fills the same fields as TrackInfoLoadedCallback does for null info.
        audio.removeDialog(3);
        Audio471662.clearPendingTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio471662.resetTrackInfoScroll(this.audio);
        // The flag is set before fillTrackInfoDialog and showDialog(2), in the same order as the
        // loaded callback.
        this.audio.showingTrackInfo = true;
        Audio471662.fillTrackInfoDialog(this.audio);
        audio.showDialog(2);
    }
}
