/*
 * Turns a millisecond count into a clock-style playing time, dropping the fraction of a second and
 * leaving out the hour field below one hour.
 */
package com.mivorio.dev385961.app781303;

import java.util.Locale;

/** Formats playing times. */
public final class TimeFormat
{
    private TimeFormat() {}

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on: 61000 gives "1:01". */
    public static String format(int millis)
    {
        // Negative input counts as zero, so it shows as 0:00.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
