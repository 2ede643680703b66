package com.dev.app.diana.hadda;

/**
 * Fills the activity's track fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio471657$17 implements TrackInfoCallback {
    final Audio471657 activity;
    final AudioItem item;

    Audio471657$17(Audio471657 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.dev.app.diana.hadda.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.hidePlaybackLabel();
        this.activity.trackTitle = this.item.title;
        // With no info, artist, album and year are cleared so values from an earlier track do not
        // remain.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.showRefreshItem();
        this.activity.showingTrackInfo = true;
        // Playback state is saved after the track fields are set, and before dialog 2 is shown.
        this.activity.savePlaybackState();
        this.activity.showDialog(2);
    }
}
