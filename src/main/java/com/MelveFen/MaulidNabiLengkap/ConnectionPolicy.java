/*
 * Gives callers a single static check to make before starting a download.
 */
package com.MelveFen.MaulidNabiLengkap;

public final class ConnectionPolicy
{
    /**
     * The app sets no limit on when downloads may run, so they always may.
     */
    public static boolean isDownloadAllowed()
    {
        return true;
    }
}
