/*
 * TrackInfoCallback bound to one Audio471657 and one item. onTrackInfo removes dialog 3, clears
 * the pending lookup and sets the track fields. It then resets the scroll, raises
 * showingTrackInfo, fills dialog 2 and shows it. Only artist, album and year can differ from
 * Audio471657_TrackInfoFallback, since they come from the result.
 */
package com.dev.app.diana.hadda;

/**
 * Fills the activity's track fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio471657_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio471657 activity;
    final AudioItem item;

    Audio471657_TrackInfoLoadedCallback(Audio471657 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.dev.app.diana.hadda.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        // Runs before the fields change, so the finished lookup no longer counts as pending while
        // dialog 2 is prepared.
        this.activity.clearPendingTrackInfo();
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
        // The shoutcast field is blanked whatever info holds.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Raised before dialog 2 is filled and shown.
        this.activity.showingTrackInfo = true;
        // Dialog 2's views are filled after the track fields are set, and before it is shown.
        this.activity.fillTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
