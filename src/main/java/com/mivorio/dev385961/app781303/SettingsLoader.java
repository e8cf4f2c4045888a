/*
 * Reads the platform's short animation duration once and keeps it in a Serializable holder, so the
 * value can travel with gallery state instead of being read again.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;

import java.io.Serializable;

/** How the photo pages show themselves, read from the resources once per gallery. */
public class SettingsLoader implements Serializable
{
    /** How long a caption takes to fade in or out. */
    final int captionFadeMillis;

    private SettingsLoader(int captionFadeMillis)
    {
        this.captionFadeMillis = captionFadeMillis;
    }

    public static SettingsLoader load(Context context)
    {
        return new SettingsLoader(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
