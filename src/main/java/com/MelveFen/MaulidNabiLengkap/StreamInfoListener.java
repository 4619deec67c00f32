/*
 * Callback through which StreamInfoTask hands back its parsed result on the main thread.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * Gets the statistics of a live stream, or StreamMetadata.empty() when there are none.
 */
public interface StreamInfoListener
{
    void onComplete(StreamMetadata metadata);
}
