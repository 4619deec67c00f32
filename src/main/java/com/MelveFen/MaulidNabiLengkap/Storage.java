/*
 * Answers whether external storage can be written by comparing its state with MEDIA_MOUNTED alone,
 * so read-only, removed or shared media give false.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.Environment;

public final class Storage
{
    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
