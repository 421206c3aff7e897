/*
 * Answers player settings with fixed values: the player type is STREAM for every context.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
