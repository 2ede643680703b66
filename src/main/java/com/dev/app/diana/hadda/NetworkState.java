/*
 * Gives static access to two boolean preferences and to connectivity, all read through one shared
 * Context so callers need none of their own. Each call reads the current value, so a changed
 * preference or network counts from the next call on.
 */
package com.dev.app.diana.hadda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The cache settings and the network state, asked without a Context. The application context is
 * set by AudioCacheService when it is created: AudioCacheService asks from its own methods, and
 * the screens ask only while they hold the bound AudioCacheService.
 */
public final class NetworkState {

    /**
     * Package-private, so only this package assigns it; every method dereferences it, so a call
     * made before it is set throws NullPointerException.
     */
    static Context context;

    private NetworkState() {
    }

    /**
     * Whether downloaded tracks are kept in the cache: the app's preference
     * "audio_cache_enabled", on unless set otherwise.
     */
    public static boolean isCachingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_enabled", true);
    }

    /**
     * Whether queued downloads are started on their own: the app's preference
     * "audio_download_queue_enabled", on unless set otherwise.
     */
    public static boolean isDownloadQueueEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_download_queue_enabled", true);
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, hence the null check;
        // a network that is still connecting counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
