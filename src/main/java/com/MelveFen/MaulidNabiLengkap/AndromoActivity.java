/*
 * Abstract base for the app's screens, built on AppCompatActivity. onCreate first calls the
 * subclass's setContentView() hook and then configures the support action bar. The bar is hidden
 * when isToolbarEnabled() is false; otherwise it shows the up arrow when isParentReachable() is
 * true. onPostCreate later passes the theme's colorPrimary to onToolbarSwatchReady. ParentChecker
 * lets a subclass answer isParentReachable by resolving the names from getParentClassNamesArray()
 * against the manifest.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * action bar and hands its colour to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen has a parent screen of the app to go up to.
     */
    public static class ParentChecker
    {
        /**
         * True when getParentClassNamesArray() names an activity of this app other than the
         * given one. The style name does not change the answer here.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            // The names in the array are relative to the package, so this prefix turns them into
            // full class names that can be compared with self.
            String prefix = activity.getPackageName() + ".";
            String self = activity.getClass().getName();

            // The first name that is not this class and resolves to a declared activity decides
            // the result. An empty array, or one with only unknown names, gives false.
            for (String name : activity.getParentClassNamesArray())
            {
                if (!self.equals(prefix + name))
                {
                    try
                    {
                        // The result is unused; the call serves only as a test, because
                        // getActivityInfo throws NameNotFoundException for a component that the
                        // manifest doesn't declare.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, prefix + name), 0);
                        return true;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // Not an activity of the app.
                    }
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass's layout is in place before the action bar is read.
        setContentView();

        // This can be null, for example under a theme without an action bar; then neither the up
        // arrow nor hiding is applied.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate has inflated its views (the music controls are still a
     * ViewStub during onCreate), so the bar's colour can reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Passing -1 as themeColor means the tint is taken from the toolbar theme rather than
        // given here.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called after the subclass has inflated its own menu. This base adds no items; true shows the
     * menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
    {
        // addItems is ignored by this base.
        return true;
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Called when ads load late. No ads are loaded, so nothing calls it here.
     */
    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * swatchColor is the bar's colour, or -1 to keep the background; themeColor is the tint, or -1
     * to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
