/*
 * Static helpers that sort links by scheme, show them in readable form, shorten text for display
 * and rewrite tel links for the dialer.
 */
package com.mivorio.dev385961.app781303;

import android.net.Uri;

/** Sorts and shows the links the web page screens meet. */
public final class UriUtils
{
    private static final int DISPLAY_LENGTH = 50;

    private UriUtils() {}

    /** A link to one of the app's own screens, e.g. mivorio://Radio230934 (see IntentUtils.openAppUri). */
    public static boolean isAppUri(Uri uri)
    {
        // The scheme comparison is exact and case-sensitive. A link without a scheme has a null
        // scheme and gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /** An Android intent: link, which names an intent rather than a page. */
    public static boolean isIntentUri(Uri uri)
    {
        return "intent".equals(uri.getScheme());
    }

    /** The link as a person reads it, its escapes decoded. */
    public static String toDisplayString(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /** A text cut to its first 50 characters and an ellipsis when longer. */
    public static String formatForDisplay(String text)
    {
        // Example: a 60-character text becomes its first 50 characters plus one ellipsis
        // character, 51 in all. A text of exactly 50 characters is returned unchanged.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH) + "\u2026";
    }

    /** The tel: link the dialer takes: the number alone, also when the page wrote tel://number. */
    public static Uri toDialUri(Uri uri)
    {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) number = number.substring(2);
        return Uri.fromParts("tel", number, null);
    }
}
