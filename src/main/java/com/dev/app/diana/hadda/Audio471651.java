/*
 * Gathers the screen-side steps the Audio471651 callbacks need as static helpers, each passing
 * straight to a TrackInfoScreen member: show stream status, clear the pending task, reset scroll
 * and fill the dialog.
 */
package com.dev.app.diana.hadda;

/**
 * Section Audio471651's screen as far as its track-info callbacks
 * (Audio471651_TrackMetadataCallback, Audio471651_TrackInfoLoadedCallback,
 * Audio471651_TrackInfoFallback, Audio471651_TrackInfoFailure) reach it. TrackInfoScreen shows
 * dialogs 2 and 3; these methods are what the callbacks call.
 */
public class Audio471651 extends TrackInfoScreen
{
	/**
	 * The stream URL whose status page could not be read, so it is not asked for again.
	 */
	String lastBadHtml;

	/**
	 * Shows a live stream's status in dialog 2.
	 */
	static void showTrackInfo(Audio471651 activity, AudioItem item, TrackMetadata metadata)
	{
		activity.showStreamStatus(item, metadata);
	}

	/**
	 * Clears the lookup whose result has arrived.
	 */
	static void clearPendingTrackInfo(Audio471651 activity)
	{
		activity.pendingTask = null;
	}

	/**
	 * Shows the next track info from its top.
	 */
	static void resetTrackInfoScroll(Audio471651 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields.
	 */
	static void fillTrackInfoDialog(Audio471651 activity)
	{
		// Callbacks call this after setting every trackInfo field and just before showDialog(2).
		activity.fillTrackInfo();
	}
}
