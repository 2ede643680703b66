/*
 * Connects an ArtworkTask status lookup to an Audio471655 screen for one item, forwarding results
 * to Audio471655.showTrackInfo.
 */
package com.dev.app.diana.hadda;

final class Audio471655_TrackMetadataCallback implements ArtworkTask.Callback {
    final Audio471655 owner;
	final AudioItem item;

	Audio471655_TrackMetadataCallback(Audio471655 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onMetadataLoaded(TrackMetadata meta) {
        // Also reached after a failure, with the empty TrackMetadata ArtworkTask sends after
        // onError.
        Audio471655.showTrackInfo(owner, item, meta);
	}

    @Override
	public final void onError(String extra, int errorType) {
		// Only error types -3 and -1 keep the extra text in lastBadHtml; other types are ignored.
		if (errorType == -3
				|| errorType == -1) {
            owner.lastBadHtml = extra;
		}
	}
}
