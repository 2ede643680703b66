/*
 * ArtworkTask callback for one item on Audio471660. Loaded metadata reaches showStreamStatus
 * through the static showTrackInfo, and certain errors store their HTML.
 */
package com.dev.app.diana.hadda;

final class Audio471660_TrackMetadataCallback implements ArtworkTask.Callback {
	final AudioItem	item;
	
	final Audio471660 activity;
	
	Audio471660_TrackMetadataCallback(Audio471660 activity
	, AudioItem	item
	)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata	metadata) {
		// Ends in activity.showStreamStatus(item, metadata).
		Audio471660.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String	html, int retcode) {
		switch (retcode) {
		// Only return codes -3 and -1 keep the returned html on the activity; every other code is
		// ignored.
		case -3:
		case -1:
			activity.lastTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}
};
