/*
 * Holds a static null-safe equality helper; the private constructor blocks instances.
 */
package com.MelveFen.MaulidNabiLengkap;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    // Null-safe equals: two nulls are equal.
    static boolean equal(Object a, Object b)
    {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
