/*
 * Integer division turns ms into whole seconds, then into minutes and a two-digit remainder;
 * Locale.US keeps the digits ASCII.
 */
package com.dev.app.diana.hadda;

import java.util.Locale;

/**
 * Formats a player time in milliseconds as minutes and seconds, "m:ss". Minutes are not wrapped
 * into hours: 3,725,000 ms reads "62:05". Seconds are cut, not rounded.
 */
public class TimeFormatter {
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
