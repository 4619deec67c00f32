/*
 * Holds one URL's cache record as public fields that are changed in place: file path, pin flag,
 * state, resume position and progress.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * The cache entry for one track URL.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The downloaded file, or null.
     */
    public String path;
    /**
     * Set while the file is downloaded and kept.
     */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /**
     * Resume position in milliseconds.
     */
    public int position;
    /**
     * Download progress; not saved.
     */
    public int progress;

    public static CacheItem empty()
    {
        // Returns a new object on every call, starting in NONE with no path.
        return new CacheItem();
    }
}
