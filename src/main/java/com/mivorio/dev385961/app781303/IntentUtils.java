package com.mivorio.dev385961.app781303;

import android.app.WallpaperManager;
import android.os.Build;

/** Intents the screens hand to other apps, and what the device lets them do. */
public final class IntentUtils
{
    private IntentUtils() {}

    /** True where the device has no wallpaper to set (API 23 and up can tell). */
    public static boolean isWallpaperUnsupported()
    {
        MivorioApplication app = MivorioApplication.getInstance();
        return app != null && Build.VERSION.SDK_INT >= 23 && !WallpaperManager.getInstance(app).isWallpaperSupported();
    }
}
