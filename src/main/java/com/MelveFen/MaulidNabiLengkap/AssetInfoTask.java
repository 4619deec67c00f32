/*
 * Opens a MediaMetadataRetriever on the byte range that an asset's AssetFileDescriptor describes,
 * doing the work in doInBackground. It hands the retriever, or null on failure, to the listener.
 * If the task is cancelled, it releases the retriever instead.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the metadata of an asset track from its descriptor, and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadataRetriever>
{
    private final FileInfoListener listener;

    public AssetInfoTask(FileInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The offset and length select the asset's slice of the app package file, not the
            // whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return retriever;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            // A retriever that failed is released here, so the listener receives either a usable
            // retriever or null.
            release(retriever);
            return null;
        }
        finally
        {
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever retriever)
    {
        // From here on, releasing the retriever is the listener's job. The listener is also called
        // with null after a failure.
        this.listener.onComplete(retriever);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever retriever)
    {
        if (retriever != null)
        {
            release(retriever);
        }
    }
}
