/*
 * The callback runs on whichever thread called setStatus, which may be a service worker thread
 * rather than the main thread.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * Implemented by AudioCacheService.
 */
public interface AudioCacheListener
{
    /**
     * Told of every status set on an AudioCacheMap item.
     */
    interface ItemListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
