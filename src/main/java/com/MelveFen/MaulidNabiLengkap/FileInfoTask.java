/*
 * Opens a MediaMetadataRetriever on a background thread and passes it to the listener on the UI
 * thread, which then owns it; on failure the listener gets null.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the metadata of a track URL or file path.
 */
public class FileInfoTask extends TrackInfoTask<String, MediaMetadataRetriever>
{
    private final FileInfoListener listener;

    public FileInfoTask(FileInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataRetriever doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The header variant takes network URLs as well as paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return retriever;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            // The retriever is released before null is returned, so nothing is left open for the
            // listener.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever retriever)
    {
        this.listener.onComplete(retriever);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever retriever)
    {
        // A cancelled task skips onPostExecute, so the retriever is released here; a null result
        // was already released in doInBackground.
        if (retriever != null)
        {
            release(retriever);
        }
    }
}
