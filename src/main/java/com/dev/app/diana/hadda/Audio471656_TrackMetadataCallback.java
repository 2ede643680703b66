package com.dev.app.diana.hadda;

final class Audio471656_TrackMetadataCallback implements ArtworkTask.Callback {
	final Audio471656 this$0;
	final AudioItem val$item;
	
	Audio471656_TrackMetadataCallback(final Audio471656 outer, final AudioItem paramItem) {
		this.this$0 = outer;
		this.val$item = paramItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);        						
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the activity; all other codes are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			this$0.lastBadHtml =html;
			break;
			}
	}	
}
