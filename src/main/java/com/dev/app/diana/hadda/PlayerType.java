/*
 * Names the four kinds a playlist item can be; Playlist maps each track type string to one of them
 * and reads any unknown string as STREAM.
 */
package com.dev.app.diana.hadda;

/**
 * Kind of a playlist item, given by the track type of its entry in the section's track arrays
 * ("asset", "remote", "live", "podcast"). The kind decides where the player reads the track from
 * and what the screen offers for it (download, share, ringtone, track info).
 */
public enum PlayerType {
    /** An MP3 bundled in the APK's assets, in the playlist's folder. */
    ASSET,
    /** A remote file played from its URL; it can be downloaded to the offline cache. */
    STREAM,
    /** A live stream (a Shoutcast server); it has no end and is never downloaded. */
    LIVE,
    /** A podcast's RSS feed; expanding the playlist replaces it by the feed's episodes. */
    FEED;

    /**
     * True for a live stream, whose track info is its server's status page instead of file tags.
     */
    public boolean isLive() {
        // Only LIVE answers true; the other three kinds are files or feeds.
        return this == LIVE;
    }
}
