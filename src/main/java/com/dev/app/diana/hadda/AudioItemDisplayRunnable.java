/*
 * Shows track info built only from an AudioItem: run closes dialog 3, clears the pending info,
 * copies the item's title and description into the owner, blanks artist, album, year and
 * shoutcast, and then shows dialog 2.
 */
package com.dev.app.diana.hadda;

final class AudioItemDisplayRunnable implements Runnable {

    final Audio471668
        owner;
    final AudioItem
        item;

    AudioItemDisplayRunnable(final Audio471668 owner, final AudioItem item) {
        this.owner =
            owner;
        this.item =
            item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle =
            item.title;
        owner.trackInfoArtist =
            "";
        owner.trackInfoAlbum =
            "";
        owner.trackInfoYear =
            "";
        owner.trackInfoShoutcast =
            "";
        owner.trackInfoDescription =
            item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo =
            true;
        // prepareDialog runs only after every field is set, so it works from this item's values.
        owner.prepareDialog();
        owner.showDialog(2);
    }
}
