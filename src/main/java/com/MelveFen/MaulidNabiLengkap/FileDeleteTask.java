/*
 * Deletes one file on a background thread and passes the result to a callback on the UI thread.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        this.callback.onDeleted(success);
    }
}
