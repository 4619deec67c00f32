/*
 * Handles requests one at a time on the IntentService worker thread. Each request loads a saved
 * cache map from disk and registers it with AudioCacheService. The outcome goes out as a local
 * broadcast whose action ends in the result name.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files folder into a new map and
 * registers it under that name before LOADED is broadcast. FILE_NOT_FOUND and ERROR otherwise.
 * Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
        // getFileStreamPath resolves the bare name inside the app's private files folder. A name
        // containing a path separator makes it throw IllegalArgumentException.
        File file = getFileStreamPath(filename);
        String result = "LOADED";

        if (!file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // The map is a fresh one and is registered only after the whole file has read
                // without error, so a partly loaded map is never registered.
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(file);
                AudioCacheService.registerCache(filename, map);
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
        }

        // For example, a missing file produces the action
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent resultIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);
        // If the request carries no such flag, it is sent back as false.
        resultIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.MelveFen.MaulidNabiLengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
