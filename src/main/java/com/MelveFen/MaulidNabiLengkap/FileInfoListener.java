package com.MelveFen.MaulidNabiLengkap;

import android.media.MediaMetadataRetriever;

/**
 * Gets the result of a file or asset lookup on the UI thread.
 */
public interface FileInfoListener
{
    /**
     * @param retriever set to the track, or null when it could not be read; the listener releases
     *                  it
     */
    void onComplete(MediaMetadataRetriever retriever);
}
