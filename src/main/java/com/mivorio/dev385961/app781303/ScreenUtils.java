/*
 * Both read the context's resources on each call: a boolean resource that can differ per
 * configuration, and the current display width in pixels.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

/** Screen facts that ColumnGridLayoutManager fits its columns to. */
public final class ScreenUtils
{
    private ScreenUtils() {}

    public static boolean shouldAdjustColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
