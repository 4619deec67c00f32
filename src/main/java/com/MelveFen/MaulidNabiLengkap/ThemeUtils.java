/*
 * Reads single theme attributes through obtainStyledAttributes, recycling each TypedArray straight
 * after the one read, and wraps a context with an extra theme.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Gives 0 (fully transparent) when the theme does not set the attribute.
     */
    static int getAttrColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{ attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource the attribute refers to, or 0 when the theme doesn't set it.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{ attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    // The theme is applied over the context's own theme, so overlays work.
    static Context createThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The theme's primary text colour.
    static int getTextColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with its alpha scaled by the theme's disabledAlpha.
     */
    static int getDisabledTextColor(Context context, int color)
    {
        // Falls back to 0.5 when the theme has no disabledAlpha.
        TypedArray values = context.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Scales only the alpha byte and keeps the RGB bits; for example 0xFFFFFFFF with an alpha
        // factor near 0.26 gives round(255 × 0.26) = 66 = 0x42, so the result is 0x42FFFFFF.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
    }
}
