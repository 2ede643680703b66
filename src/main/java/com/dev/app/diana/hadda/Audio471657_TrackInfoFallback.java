/*
 * Runnable for the no-info path of one item on Audio471657. It runs the same sequence as
 * Audio471657_TrackInfoLoadedCallback, so dialog 2 looks the same whether or not a lookup returned
 * anything.
 */
package com.dev.app.diana.hadda;

/**
 * Shows the item's title and description with no artist, album or year, replacing dialog 3 with
 * dialog 2.
 */
final class Audio471657_TrackInfoFallback implements Runnable {
    final Audio471657 activity;
    final AudioItem item;

    Audio471657_TrackInfoFallback(Audio471657 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // The pending lookup is cleared before any field changes.
        this.activity.clearPendingTrackInfo();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        // Blanked as well, so a value left by an earlier track is not shown.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // Dialog 2's views are filled from the fields just set, before showDialog(2) requests it.
        this.activity.fillTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
