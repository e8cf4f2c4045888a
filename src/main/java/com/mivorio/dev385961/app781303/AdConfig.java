/*
 * Holds the AdPosition values a screen passes to AdBanner.show.
 */
package com.mivorio.dev385961.app781303;

/** Where a screen places its ad container. */
public final class AdConfig
{
    private AdConfig() {}

    public enum AdPosition { NONE, UP }
}
