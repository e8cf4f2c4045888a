/*
 * Empties and hides an ad container. Both show overloads remove the container's views and set it
 * GONE; the two-argument form passes AdPosition.NONE on to the three-argument one. A null
 * container is left untouched, and reset has no body.
 */
package com.mivorio.dev385961.app781303;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded or shown, the ad
 * container is left empty and gone.
 */
public final class AdBanner
{
    private AdBanner() {}

    public static void show(Activity activity, LinearLayout container)
    {
        show(activity, container, AdConfig.AdPosition.NONE);
    }

    public static void show(Activity activity, LinearLayout container, AdConfig.AdPosition position)
    {
        if (container == null) return;
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void reset()
    {
    }
}
