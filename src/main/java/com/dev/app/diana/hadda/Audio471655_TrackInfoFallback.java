/*
 * Opens dialog 2 for an Audio471655 item from its own title and description, without waiting on
 * any lookup result.
 */
package com.dev.app.diana.hadda;

final class Audio471655_TrackInfoFallback implements Runnable {
    final Audio471655 owner;
    final AudioItem item;

    Audio471655_TrackInfoFallback(Audio471655 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo in Audio471655_TrackInfoLoadedCallback.
        owner.removeDialog(3);
        // The pending lookup is cleared before the fields change, and the scroll reset and fill
        // come after them, the same order the loaded callback uses.
        Audio471655.clearPendingTrackInfo(this.owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio471655.resetTrackInfoScroll(this.owner);
        owner.showingTrackInfo = true;
        Audio471655.fillTrackInfoDialog(this.owner);
        owner.showDialog(2);
    }
}
