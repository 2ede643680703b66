/*
 * Bound to one item and one Audio471659. A loaded result goes, with the item, to showTrackInfo. An
 * error may only record its message in lastBadHtml.
 */
package com.dev.app.diana.hadda;

/** Receives track metadata lookup results for an {@link AudioItem}. */
final class Audio471659_TrackMetadataCallback implements ArtworkTask.Callback {
	private final AudioItem item;
	private final Audio471659 activity;

	Audio471659_TrackMetadataCallback(Audio471659 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata meta) {
		// The item given at construction is passed along, not one taken from meta.
		activity.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String message, int code) {
		// Keep the message only for codes -3 and -1.
		if (code == -3 || code == -1) {
			// Other codes leave lastBadHtml unchanged, so it keeps the latest message for -3 or
			// -1.
			activity.lastBadHtml = message;
		}
	}
}
