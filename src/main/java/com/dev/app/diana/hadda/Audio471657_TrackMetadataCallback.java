/*
 * ArtworkTask callback for one item on Audio471657. Metadata is handed with the item to
 * showTrackInfo. An error at most records its HTML in lastHtml.
 */
package com.dev.app.diana.hadda;

/**
 * Forwards stream info for one item to the activity.
 */
final class Audio471657_TrackMetadataCallback implements ArtworkTask.Callback {
    final Audio471657 activity;
    final AudioItem item;

    Audio471657_TrackMetadataCallback(Audio471657 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.dev.app.diana.hadda.ArtworkTask.Callback
    public final void onMetadataLoaded(TrackMetadata info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override // com.dev.app.diana.hadda.ArtworkTask.Callback
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
        if (error == -3 || error == -1) {
            // A later matching error replaces the HTML kept from an earlier one. Nothing in this
            // class clears it.
            this.activity.lastHtml = html;
        }
    }
}
