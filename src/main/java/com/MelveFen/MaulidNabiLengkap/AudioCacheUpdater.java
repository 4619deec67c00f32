/*
 * Applies a finished download to a cache map other than the one in current use, then writes that
 * map to its file. A map that is registered in memory is updated directly; otherwise the file is
 * read into a temporary map, changed and written back. Each request runs on the IntentService
 * worker thread with the service in the foreground, and ends in one local broadcast.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service for downloads that finish for a cache file other than the current one. Action
 * SET_DOWNLOADED marks extra.KEY downloaded at extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME (its registered map, or else the file) and saves that file. SAVED,
 * ERROR, or CANCELLED when there is no such cache; each echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses id 3, so this notification is kept apart from the saver's id 2.
        AudioCacheSaver.startInForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without sending a broadcast.
        if (!"com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";

        try
        {
            // A registered map is used as it is, so its in-memory items, not the file's contents,
            // are what get changed and saved.
            if ((map == null) && file.exists())
            {
                map = new AudioCacheMap(null);
                map.load(file);
            }

            // With neither a registered map nor a file there is nothing to update, so the result
            // is CANCELLED rather than a new file.
            if (map == null)
            {
                result = "CANCELLED";
            }
            else
            {
                // The path and flag are set before the status because setStatus notifies the item
                // listener, which by then sees the path and flag already in place.
                map.setPath(key, intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get back KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
