/*
 * ArtworkTask callback for one item on Audio471667. Loaded metadata is passed with the item to
 * showTrackInfo. An error may store its page in lastBadHtml.
 */
package com.dev.app.diana.hadda;

final class Audio471667_TrackMetadataCallback implements ArtworkTask.Callback {
    final Audio471667 outer;
    final AudioItem item;

    Audio471667_TrackMetadataCallback(Audio471667 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The item given at construction is passed along, not one taken from trackMetadata.
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String page, int statusCode) {
        // Only status codes -3 and -1 keep the returned page. Other codes leave lastBadHtml as it
        // was.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = page;
        }
    }
}
