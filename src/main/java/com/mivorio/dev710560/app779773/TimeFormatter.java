package com.mivorio.dev710560.app779773;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; parts of a second are dropped. Example:
     * 65,999 gives 1:05 and 3,723,000 gives 1:02:03.
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
