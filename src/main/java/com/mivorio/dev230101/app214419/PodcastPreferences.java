/*
 * Reads the player type from a private SharedPreferences file and falls back to STREAM's name when
 * nothing is stored.
 */
package com.mivorio.dev230101.app214419;

import android.content.Context;

/**
 * Player settings kept in preferences.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev230101.app214419.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
