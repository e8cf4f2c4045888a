/*
 * Ignores the context and always returns PlayerType.STREAM, so every screen that asks gets the
 * same answer.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

/** The audio settings the screens read. */
public final class PodcastPreferences
{
    private PodcastPreferences() {}

    /** The player the audio screens use: the stream player, the only one the app has. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
