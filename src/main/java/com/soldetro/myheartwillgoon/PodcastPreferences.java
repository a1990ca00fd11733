/*
 * Reads the player type stored under a single key in the app's private preferences file.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's player preferences.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES = "com.soldetro.myheartwillgoon.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // valueOf turns the stored string back into an enum, so a stored name that is no
        // PlayerType constant throws IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
