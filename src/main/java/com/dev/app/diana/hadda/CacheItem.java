/*
 * Holds the mutable fields of one track's cache record; AudioCacheMap keeps one per URL, and the
 * screens and cache services read and set the fields directly.
 */
package com.dev.app.diana.hadda;

/**
 * The cache record of one track URL, kept by AudioCacheMap. The screens read state, cached and
 * fileName to show a row and to check that the cached file is still there.
 */
public class CacheItem {

    /**
     * The download states (QUEUED to READY) and the playback marks the screens set (PLAYING,
     * STREAMING, PAUSED, STOPPED). NONE is a record with nothing going on.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance serves every URL without a record: NONE, not cached, empty temp path, progress
     * 0.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public CacheState state = CacheState.NONE;
    // NOTE: true once the file is downloaded into the cache directory
    public boolean cached;
    /**
     * The name of the cached file inside the cache directory; AudioCacheService.getCachePath turns
     * it into the full path.
     */
    public String fileName;
    // NOTE: where the download is written until it completes
    public String tempPath = "";
    // NOTE: the saved playback position in milliseconds
    public int progress;

    /**
     * Only the file name is set; state, cached, tempPath and progress keep their defaults (NONE,
     * false, "", 0).
     */
    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The record returned for a URL that has none. It is shared and must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
