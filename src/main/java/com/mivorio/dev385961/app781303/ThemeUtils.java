/*
 * Pairs resolveAttribute, which finds the style an attribute of the current theme points to, with
 * obtainTheme, which builds a fresh theme from that style, so colours come from that theme instead
 * of the activity's. Each colour getter reads one attribute and falls back when the theme sets
 * none.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from a theme that the app's theme names through an attribute (toolbar_theme). */
public final class ThemeUtils
{
    private ThemeUtils() {}

    /** The resource the context's theme gives the attribute, or 0 when it sets none. */
    public static int resolveAttribute(Context context, int attrId)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) return 0;
        return value.resourceId;
    }

    public static Resources.Theme obtainTheme(Context context, int themeId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty, so the new theme holds only this style and what it inherits.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The colour the theme tints its icons with (colorControlNormal). */
    public static int getIconColor(Resources.Theme theme)
    {
        return getColor(theme, R.attr.colorControlNormal, Color.WHITE);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallbackColor)
    {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Resources.Theme theme, int attrId, int fallbackColor)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attrId});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // Recycled in finally because the TypedArray is pooled and must go back even when
            // getColor throws.
            values.recycle();
        }
    }
}
