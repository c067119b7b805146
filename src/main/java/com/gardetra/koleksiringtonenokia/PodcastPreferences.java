/*
 * Gives screens the user's player choice through a static call; the class has no instances and
 * always answers STREAM.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;

/** The user's playback choices. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use; the streaming player is the only one this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
