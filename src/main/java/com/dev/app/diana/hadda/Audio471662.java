/*
 * Static helpers through which Audio471662's track-info callbacks reach its state. Each takes the
 * activity and either changes one field or forwards one call, keeping the callbacks away from the
 * screen's internals. pendingTask, trackInfoScrollY, fillTrackInfo and showStreamStatus are
 * reached only through these methods.
 */
package com.dev.app.diana.hadda;

/**
 * Section Audio471662's screen as far as its track-info callbacks (TrackMetadataCallback,
 * TrackInfoLoadedCallback, TrackInfoFallback, TrackInfoFailure) reach it. TrackInfoScreen shows
 * dialogs 2 and 3; these methods are what the callbacks call.
 */
public class Audio471662 extends TrackInfoScreen {
    /**
     * The stream URL whose status page could not be read, so it is not asked for again.
     */
    String lastBadHtml;

    /**
     * Shows a live stream's status in dialog 2.
     */
    static void showTrackInfo(Audio471662 activity, AudioItem item, TrackMetadata metadata) {
        // Forwards unchanged to showStreamStatus on the activity.
        activity.showStreamStatus(item, metadata);
    }

    /**
     * Clears the lookup whose result has arrived.
     */
    static void clearPendingTrackInfo(Audio471662 activity) {
        // Only drops the reference; the task itself is not cancelled here.
        activity.pendingTask = null;
    }

    /**
     * Shows the next track info from its top.
     */
    static void resetTrackInfoScroll(Audio471662 activity) {
        // The scroll offset returns to 0.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 from the trackInfo fields.
     */
    static void fillTrackInfoDialog(Audio471662 activity) {
        // Forwards to fillTrackInfo, so it should run after the trackInfo fields are set.
        activity.fillTrackInfo();
    }
}
