/*
 * Interface the screens use to drive the cache service. Through it they choose and merge cache
 * files, query a URL's record and cached file, and queue or cancel downloads. They also set a
 * record's state, cached flag and playback position. CacheState comes from CacheItem, and every
 * per-track method takes the track's URL as key.
 */
package com.dev.app.diana.hadda;

import android.app.PendingIntent;

import com.dev.app.diana.hadda.CacheItem.CacheState;

/**
 * What the screens call on the bound AudioCacheService. Records are keyed by the track's URL.
 */
public interface AudioCacheApi {

    /**
     * Makes the named cache file current, loading it if it is not loaded yet.
     */
    void setCurrentFile(String fileName);

    /**
     * Merges an older cache file into the current one; the older file is then deleted.
     */
    void preload(String fileName);

    boolean isTracked(String uri);

    /**
     * The full path of the cached file for a URL, or for a record's file name.
     */
    String getCachePath(String uri);

    boolean isCached(String uri);

    /**
     * The record of a URL, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String uri);

    /**
     * Queues a download without playing it afterwards.
     */
    boolean requestDownload(String uri);

    /**
     * Queues a download; with autoplay the intent is sent once the file is in the cache.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    void setItemStatus(String uri, CacheState state);

    void setItemCached(String uri, boolean cached);

    /**
     * Saves the playback position of a track; 0 resets it.
     */
    void setItemProgress(String uri, int progress);

    /**
     * Deletes the cached file of a URL. True means the deletion was requested.
     */
    boolean deleteCached(String uri);
}
