/*
 * Static helpers through which the track-info callbacks reach Audio471660's state. Each takes the
 * activity and either changes one field or forwards one call, so the callbacks touch only these
 * methods and the public trackInfo fields. lastTrackInfoHtml receives the HTML that
 * Audio471660_TrackMetadataCallback gets with error codes -3 and -1.
 */
package com.dev.app.diana.hadda;

/**
 * Section Audio471660's screen as far as its track-info callbacks
 * (Audio471660_TrackMetadataCallback, Audio471660_TrackInfoLoadedCallback,
 * Audio471660_TrackInfoFallback, Audio471660_TrackInfoFailure) reach it. TrackInfoScreen shows
 * dialogs 2 and 3; these methods are what the callbacks call.
 */
public class Audio471660 extends TrackInfoScreen {
	/**
	 * The stream URL whose status page could not be read, so it is not asked for again.
	 */
	String lastTrackInfoHtml;

	/**
	 * Shows a live stream's status in dialog 2.
	 */
	static void showTrackInfo(Audio471660 activity, AudioItem item, TrackMetadata metadata) {
		// Forwards unchanged to showStreamStatus on the activity.
		activity.showStreamStatus(item, metadata);
	}

	/**
	 * Clears the lookup whose result has arrived.
	 */
	static void clearPendingTrackInfo(Audio471660 activity) {
		// Only drops the reference; the task itself is not cancelled here.
		activity.pendingTask = null;
	}

	/**
	 * Shows the next track info from its top.
	 */
	static void resetTrackInfoScroll(Audio471660 activity) {
		// The scroll offset returns to 0.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields.
	 */
	static void fillTrackInfoDialog(Audio471660 activity) {
		// Forwards to fillTrackInfo, so it must run after the trackInfo fields are set.
		activity.fillTrackInfo();
	}
}
