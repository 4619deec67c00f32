/*
 * STREAM is the only constant, so there is one play type.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * How AudioService plays a track.
 */
public enum PlayerType
{
    STREAM
}
