/*
 * Both methods have empty bodies, so callers may call them at any point and neither the layout nor
 * any state changes.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, so the content ad layout stays empty.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void showContentAd(Activity activity, LinearLayout layout)
    {
    }

    static void onRestart()
    {
    }
}
