/*
 * Maps links from pages to the Uri that intents carry: adjust returns its input unchanged, and
 * toNativeUri rejects links without a scheme and lower-cases the scheme.
 */
package com.mivorio.dev385961.app781303;

import android.net.Uri;

/** Turns the links of a web page into the links handed to other apps. */
public final class IntentBuilder
{
    private IntentBuilder() {}

    /**
     * The link handed to the app for a scheme. The callers pass 5432 for tel, sms and market links,
     * 5418 for mailto and geo, 5383 for vnd.youtube; each of these apps takes the link as the page
     * wrote it, so it comes back unchanged.
     */
    public static Uri adjust(Uri uri, int code)
    {
        return uri;
    }

    /**
     * The link as an ACTION_VIEW intent carries it: intent filters match schemes in lower case only.
     * A link without a scheme names no app and throws IllegalArgumentException.
     */
    public static Uri toNativeUri(Uri uri)
    {
        if (uri.getScheme() == null) throw new IllegalArgumentException("No scheme: " + uri);
        return uri.normalizeScheme();
    }
}
