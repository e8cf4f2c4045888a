/*
 * Checks whether any activity answers ACTION_SET_WALLPAPER, and starts that activity.
 */
package com.mivorio.dev385961.app781303;

import android.app.Activity;
import android.content.Intent;

/**
 * The system's wallpaper picker, opened where no app takes the photo to set it as wallpaper.
 */
public final class WallpaperFallback
{
    private WallpaperFallback() {}

    /** The set-as chooser ends in the picker when nothing takes the photo, so it goes first where the picker is there. */
    public static boolean prefersChooser()
    {
        return isAvailable();
    }

    public static boolean isAvailable()
    {
        MivorioApplication app = MivorioApplication.getInstance();
        // Without the application instance there is no package manager to ask, so the answer is
        // false. resolveActivity returns null when no activity handles the intent.
        return app != null && new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(app.getPackageManager()) != null;
    }

    public static void launch(Activity activity)
    {
        // When no activity handles the intent, startActivity throws ActivityNotFoundException, so
        // isAvailable is the check to make first.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
