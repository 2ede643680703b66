/*
 * AudioCacheMap passes the URL and the record's current state, even when only the cached flag
 * changed.
 */
package com.dev.app.diana.hadda;

import com.dev.app.diana.hadda.CacheItem.CacheState;

/**
 * Told by AudioCacheMap whenever the state or the cached flag of a record changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheState status);
}
