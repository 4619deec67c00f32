/*
 * Hands out ids from a process-wide atomic counter starting at 1, so concurrent callers never
 * share a value until the int wraps.
 */
package com.MelveFen.MaulidNabiLengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ on every call within the process, used as PendingIntent request codes.
 */
final class UniqueIdGenerator
{
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private UniqueIdGenerator()
    {
    }

    static int next()
    {
        return NEXT_ID.getAndIncrement();
    }
}
