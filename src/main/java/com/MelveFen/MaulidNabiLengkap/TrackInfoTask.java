/*
 * Common base for the track info dialog's AsyncTasks, fixing the progress type to Void. Its helper
 * releases a MediaMetadataRetriever, printing rather than passing on an IOException from release
 * so callers can call it from cleanup code.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog, so the screen can keep and cancel
 * whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
