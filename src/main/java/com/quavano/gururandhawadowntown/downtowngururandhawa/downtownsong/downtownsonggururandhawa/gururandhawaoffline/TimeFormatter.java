/*
 * A single static helper that formats a millisecond count; the class cannot be instantiated.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss". Hours are not split out, so they simply add to the
 * minutes; a negative time shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Integer division drops the leftover milliseconds: 3725999 gives 3725 seconds, shown as
        // "62:05".
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
