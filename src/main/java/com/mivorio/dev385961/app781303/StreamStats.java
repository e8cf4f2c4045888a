/*
 * A plain holder whose public fields ShoutcastInfoTask fills one by one; each number starts at 0
 * and the title at "", which is all the shared empty instance ever holds.
 */
package com.mivorio.dev385961.app781303;

/**
 * The figures a Shoutcast server gives about its stream (its 7.html page). online is 1 while a
 * source feeds the stream, bitrate is in kbps.
 */
public class StreamStats
{
    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String title = "";

    /** The shared instance that stands for "no stats". */
    public static StreamStats empty()
    {
        return EMPTY;
    }

    /** The title of the song on air, or "". */
    public String getTitle()
    {
        return title;
    }
}
