/*
 * Declares the callback through which the cache reports that a key's status changed.
 */
package com.mivorio.dev385961.app781303;

/** The audio cache as the screens see it: AudioCacheService implements it. */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
