/*
 * Connects an ArtworkTask status lookup to an Audio471652 screen for one item; ArtworkTask calls
 * onError before onMetadataLoaded when the lookup fails.
 */
package com.dev.app.diana.hadda;

final class Audio471652_TrackMetadataCallback implements ArtworkTask.Callback {

	final Audio471652 owner;
	final AudioItem item;

	Audio471652_TrackMetadataCallback(Audio471652 paramAudio471652, AudioItem paramAudioItem) {
		owner = paramAudio471652;
		item = paramAudioItem;
	}

	/**
	 * Display the track titles etc.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
		owner.showTrackInfo(item, paramTrackMetadata);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the HTML. Every other error code is ignored.
		switch (error) {
		case -3:
		case -1:
		{
			// With -1 the text is the stream URL, with -3 the page that did not parse.
			owner.lastBadHtml = html;
			break;
		}
		}
	}
}
