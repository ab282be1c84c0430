/*
 * Turns epoch milliseconds and durations into short text for status output: timestamps in the
 * server's default time zone, and durations as hours, minutes and seconds.
 */
package com.zallara.firstgate.bukkit.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeUtil {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtil() {
    }

    /**
     * 0 or less means the time was never set.
     */
    public static String formatTimestamp(long epochMillis) {
        return epochMillis <= 0L ? "Never" : FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    public static String formatDuration(Duration duration) {
        return formatDurationMillis(duration.toMillis());
    }

    /**
     * Whole seconds as "1h 2m 3s", leaving out zero parts; 0 or less gives "0s".
     */
    public static String formatDurationMillis(long millis) {
        // Sub-second remainders are dropped. For 3725000 ms: 3725 s gives 1h, the 125 s left give
        // 2m, and 5s remain, so the result is "1h 2m 5s".
        long seconds = Math.max(0L, millis / 1000L);
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600L) text.append(seconds / 3600L).append("h ");
        if (seconds % 3600L >= 60L) text.append(seconds % 3600L / 60L).append("m ");
        // Seconds are written when they are non-zero or when nothing else was written, so 3600000
        // gives "1h" and 0 gives "0s"; trim removes the trailing space.
        if (seconds % 60L > 0L || text.length() == 0) text.append(seconds % 60L).append('s');
        return text.toString().trim();
    }
}
