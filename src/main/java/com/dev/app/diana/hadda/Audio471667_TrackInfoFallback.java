/*
 * Runnable for the no-info path of one item on Audio471667. It goes through the activity's static
 * helpers in the same order as Audio471667_TrackInfoLoadedCallback, so only artist, album and year
 * can differ between the two paths.
 */
package com.dev.app.diana.hadda;

/**
 * Fills only the item's title and description and blanks every other field before showing dialog
 * 2.
 */
final class Audio471667_TrackInfoFallback implements Runnable {
    final Audio471667 outer;
    final AudioItem item;

    Audio471667_TrackInfoFallback(Audio471667 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The pending lookup is cleared before any field changes.
        Audio471667.clearPendingTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Run after the fields are set and before dialog 2 is filled.
        Audio471667.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // Must follow the field assignments, since the dialog is filled from them.
        Audio471667.fillTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
