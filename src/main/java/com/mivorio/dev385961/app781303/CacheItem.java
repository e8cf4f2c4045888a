/*
 * Holds the record that an audio cache map keeps for one URI. copy gives a new item with the same
 * five fields, so changing one does not change the other.
 */
package com.mivorio.dev385961.app781303;

/** One entry of an AudioCacheMap: where a URI's audio is stored, whether it is cached, and what is happening to it. */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The stored file: a name inside the map's directory, or a full path elsewhere. */
    public String filename = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    /** Download progress in percent. */
    public int progress;
    /** The playlist index the status applies to, -1 for any. */
    public int index = -1;

    /** An entry with nothing stored, for callers that must not get null. */
    public static CacheItem empty()
    {
        // Every call returns a new instance, so a caller that changes it affects no other caller.
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        item.index = index;
        return item;
    }
}
