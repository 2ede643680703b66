/*
 * A single method, so a tag lookup can hand its result to whatever implements it.
 */
package com.dev.app.diana.hadda;

/**
 * Receives the tags of a bundled or remote MP3 on the main thread. A file without tags gives a
 * {@link TrackInfo} of empty strings; a file that cannot be read gives null.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
