/*
 * Reads the theme from the context's application info and hands out the app-name resource id;
 * getName turns any string resource id, such as the one getDefaultNameId gives, into text.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

/** The app's theme and name, as the screens read them. */
public final class SessionHelper
{
    private SessionHelper() {}

    /** The theme the manifest gives the application. */
    public static int getThemeId(Context context)
    {
        return context.getApplicationInfo().theme;
    }

    /** The string the app is known by when there is nothing better to show. */
    public static int getDefaultNameId(Context context)
    {
        return R.string.app_name;
    }

    public static String getName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
