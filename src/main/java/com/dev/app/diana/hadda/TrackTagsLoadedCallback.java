/*
 * Takes the result of a track-info lookup for one playlist item and turns it into the owner
 * screen's track-info dialog. It removes dialog 3 first. It then writes the item's title and
 * description and the looked-up tags into the owner's fields and resets the scroll. Finally it
 * marks the info as showing, prepares the dialog and shows dialog 2.
 */
package com.dev.app.diana.hadda;

final class TrackTagsLoadedCallback implements TrackInfoCallback {

    /**
     * The screen whose trackInfo fields this callback fills and whose dialogs it drives; item
     * supplies the title and description.
     */
    final Audio471668
        owner;
    final AudioItem
        item;

    TrackTagsLoadedCallback(final Audio471668 owner, final AudioItem item) {
        this.owner =
            owner;
        this.item =
            item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // All fields are set before prepareDialog and showDialog, so the dialog reads this item's
        // values.
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle =
            item.title;
        // With no track info, artist, album and year become empty strings, never stale values from
        // an earlier item.
        if (trackInfo != null) {
            owner.trackInfoArtist =
                trackInfo.artist;
            owner.trackInfoAlbum =
                trackInfo.album;
            owner.trackInfoYear =
                trackInfo.year;
        }
        else {
            owner.trackInfoArtist =
                "";
            owner.trackInfoAlbum =
                "";
            owner.trackInfoYear =
                "";
        }
        // Always cleared here, whatever trackInfo holds.
        owner.trackInfoShoutcast =
            "";
        owner.trackInfoDescription =
            item.description;
        // Done before showingTrackInfo is set and prepareDialog runs, so the prepared dialog
        // starts from the reset scroll position with the new item's values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo =
            true;
        owner.prepareDialog();
        owner.showDialog(2);
    }
}
