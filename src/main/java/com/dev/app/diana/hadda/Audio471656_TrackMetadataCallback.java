/*
 * ArtworkTask callback for one item on Audio471656. Loaded metadata goes, with the item, to
 * showTrackInfo. An error at most records its HTML on the activity.
 */
package com.dev.app.diana.hadda;

final class Audio471656_TrackMetadataCallback implements ArtworkTask.Callback {
	final Audio471656 activity;
	final AudioItem item;
	
	Audio471656_TrackMetadataCallback(final Audio471656 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);        						
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the activity; all other codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			// A later -3 or -1 error overwrites the HTML kept from an earlier one.
			activity.lastBadHtml =html;
			break;
			}
	}	
}
