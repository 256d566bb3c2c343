package com.cysatro.laguNatal;

import android.content.Context;

/**
 * The app's player settings.
 */
final class PodcastPreferences {

    /**
     * The app streams its tracks; no other player type is offered.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
