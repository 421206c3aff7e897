/*
 * Turns a millisecond count into a clock-style string for display.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative input counts as 0 and leftover milliseconds are dropped, so 125999 gives
        // "2:05"; minutes have no cap, so 3600000 gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
