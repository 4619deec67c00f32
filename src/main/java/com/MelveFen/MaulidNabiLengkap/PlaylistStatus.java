/*
 * Lists the steps of loading, saving and expanding a playlist, each with its success, error and
 * cancellation outcomes, plus UNKNOWN.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * What the playlist manager last did or is doing. Stored and broadcast by name.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
