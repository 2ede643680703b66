/*
 * Holds one immutable set of stream status figures read from the server's status page, plus a
 * single shared instance for when no status is known. Every value is set once through the
 * constructor. Package code reads the int fields directly, while the song title is reached only
 * through its getter.
 */
package com.dev.app.diana.hadda;

/**
 * The status of a live stream as its Shoutcast server reports it on its 7.html page. A status of
 * 0 means offline, any other value online. {@link #empty()} is the one object that stands for "no
 * status"; screens compare it by identity and then show the track's title alone.
 */
final class TrackMetadata {

    /**
     * Created once, when the class loads, and empty() always returns this same object. An identity
     * check against it therefore tells "no status" apart from a real status whose figures all
     * happen to be zero.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String description;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing on the stream; "" when the server names none, never null.
     */
    String getDescription() {
        return description;
    }
}
