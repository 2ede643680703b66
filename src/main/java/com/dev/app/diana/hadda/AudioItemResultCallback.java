/*
 * Receives ArtworkTask results for one AudioItem and passes them to its owner: loaded metadata
 * goes to showTrackInfo along with that item, and an error only records the returned HTML source
 * for some error codes.
 */
package com.dev.app.diana.hadda;

final class AudioItemResultCallback implements ArtworkTask.Callback {

    final Audio471668
        owner;
    final AudioItem
        item;

    AudioItemResultCallback(final Audio471668 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String htmlSource,
                              final int error) {
        // Only these two error codes keep the returned source.
        if (error == -3 || error == -1) {
            // Any other code leaves lastBadHtml holding whatever value it had before.
            owner.lastBadHtml =
                htmlSource;
        }
    }
}
