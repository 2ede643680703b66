/*
 * Reads one setting from the app's default shared preferences and turns the stored text back into
 * a PlayerType.
 */
package com.dev.app.diana.hadda;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
public class PodcastPreferences {

    /**
     * This string is a key in preferences. Changing it loses the value stored under the old key.
     */
    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /**
     * The player type chosen for podcast episodes, stored as the PlayerType constant's name.
     * PlayerType.STREAM until one is chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf needs the exact constant name, and a stored name matching none throws
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
