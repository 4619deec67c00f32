/*
 * Writes one registered cache map back to disk on the IntentService worker thread. Before that, it
 * puts itself in the foreground with a minimal notification. Result broadcasts go through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the map registered under extra.FILENAME to that file in the app's
 * files folder, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a helper service in the foreground at once, as startForegroundService requires, on the
     * channel that AudioCacheService, which starts the helpers, created. Each service has its own
     * id, apart from the download notification's, so stopping one leaves the others' notifications up.
     */
    static void startInForeground(Service service, int id)
    {
        // The channel id passed to the builder must equal that channel's id. The title reuses the
        // channel's display name string.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on every start, before the superclass queues the intent for the worker thread,
        // so the service is already in the foreground when onHandleIntent runs.
        startInForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";

        try
        {
            map.save(getFileStreamPath(filename));
        }
        catch (IOException e)
        {
            // Only an IOException turns into ERROR, and the result broadcast is still sent in that
            // case.
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
