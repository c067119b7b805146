/*
 * A static helper that turns playback times in ms into m:ss text.
 */
package com.gardetra.koleksiringtonenokia;

import java.util.Locale;

/** Formats playback times for the screens. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss of a time in ms, e.g. 65000 gives "1:05" and 3600000 "60:00"; a negative time gives "0:00". */
    public static String format(int ms) {
        // Integer division truncates, so 1999 ms shows as 0:01.
        int seconds = Math.max(ms, 0) / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
