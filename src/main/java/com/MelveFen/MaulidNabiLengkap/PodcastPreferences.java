/*
 * Reports the player type, ignoring the context: the answer is always STREAM.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.Context;

/**
 * Player preferences. The app has a single player type.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
