/*
 * Looks up the visible label for an entry of the activity_000_classes string array. The entry is
 * joined to the package name to form a component, and PackageManager supplies that activity's
 * declared label. Any lookup that fails ends in the application label instead.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the activity at the index, or the app's label for -1 or an activity the app
     * doesn't declare.
     */
    static String get(Context context, int index)
    {
        PackageManager packageManager = context.getPackageManager();

        if (index >= 0)
        {
            // Entries are class names relative to the package. An index at or past the array's
            // length throws ArrayIndexOutOfBoundsException before any fallback can apply.
            String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];

            try
            {
                return packageManager.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + name), 0)
                        .loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Falls back to the app's label.
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
