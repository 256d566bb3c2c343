package com.cysatro.laguNatal;

import java.util.Locale;

/**
 * Track times as the player shows them.
 */
public class TimeFormatter {

    /** "m:ss", minutes unbounded; a negative time reads "0:00". */
    public static String format(final int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
