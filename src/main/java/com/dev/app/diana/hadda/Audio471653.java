/*
 * Holds the Audio471653 screen steps its callbacks call, each an instance method passing straight
 * on to a TrackInfoScreen member.
 */
package com.dev.app.diana.hadda;

/**
 * Section Audio471653's screen as far as its track-info callbacks
 * (Audio471653_TrackMetadataCallback, Audio471653_TrackInfoLoadedCallback,
 * Audio471653_TrackInfoFallback, Audio471653_TrackInfoFailure) reach it. TrackInfoScreen shows
 * dialogs 2 and 3; these methods are what the callbacks call.
 */
public class Audio471653 extends TrackInfoScreen
{
	/**
	 * The stream URL whose status page could not be read, so it is not asked for again.
	 */
	String lastHtml;

	/**
	 * Shows a live stream's status in dialog 2.
	 */
	void updateMetadata(AudioItem item, TrackMetadata metadata)
	{
		// Called from Audio471653_TrackMetadataCallback, after a failure too, with empty metadata.
		showStreamStatus(item, metadata);
	}

	/**
	 * Clears the lookup whose result has arrived.
	 */
	void clearPendingTrackInfo()
	{
		pendingTask = null;
	}

	/**
	 * Shows the next track info from its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields.
	 */
	void fillTrackInfoDialog()
	{
		// Callbacks set every trackInfo field before calling this and call showDialog(2) right
		// after.
		fillTrackInfo();
	}
}
