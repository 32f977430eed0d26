/*
 * Turns a playback position in milliseconds into a clock-style string for display.
 */
package com.mivorio.dev230101.app214419;

import java.util.Locale;

/**
 * Formats playback positions.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    static String formatTime(int millis) {
        // Negative input counts as 0; 3723000 ms gives 3723 s, 1 hour and minute 2, so "1:02:03",
        // while 65000 ms gives "1:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
