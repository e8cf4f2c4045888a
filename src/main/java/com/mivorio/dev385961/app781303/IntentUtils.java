/*
 * Static helpers that build and start intents for links, plus one device check. Each starter
 * launches from the Context it is given.
 */
package com.mivorio.dev385961.app781303;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Starts the apps and screens that the screens' links lead to, and tells what the device lets them do. */
public final class IntentUtils
{
    private IntentUtils() {}

    /** Hands an sms or smsto link to a messaging app; these take both schemes as ACTION_SENDTO. */
    public static Intent createIntent(Uri uri, String scheme)
    {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an app link mivorio://Screen/page: the app's screen of that class name, given the path
     * as its NAVIGATION_PAGE (a page of the screen's assets). False when the app has no such screen.
     */
    public static boolean openAppUri(Context context, Uri uri)
    {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        // Checks that the class resolves to an activity before starting it, so an unknown host
        // returns false instead of startActivity throwing.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) return false;
        String page = uri.getPath();
        // A path of only "/", or no path, adds no extra. "/about.html" is passed whole, leading
        // slash included.
        if (page != null && page.length() > 1) intent.putExtra("com.mivorio.dev385961.app781303.NAVIGATION_PAGE", page);
        context.startActivity(intent);
        return true;
    }

    /** Opens a link in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url)
    {
        // Uri.parse does not validate its input, so a malformed url reaches startActivity as it
        // is.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** True where the device has no wallpaper to set (API 23 and up can tell). */
    public static boolean isWallpaperUnsupported()
    {
        MivorioApplication app = MivorioApplication.getInstance();
        // app is null before the Application's onCreate, and then this returns false.
        // isWallpaperSupported exists only from API 23, so earlier versions count as supported.
        return app != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !WallpaperManager.getInstance(app).isWallpaperSupported();
    }
}
