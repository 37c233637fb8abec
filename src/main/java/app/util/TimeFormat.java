/*
 * Formats durations as [h:]mm:ss and builds a track title from a Trip's headsign and short name.
 */
package app.util;

import app.model.Trip;

public abstract class TimeFormat {

    public static String formatSeconds(long millis) {
        return formatDuration(millis / 1000);
    }

    public static String formatDuration(long duration) {
        return formatDurationWithPrefix(null, duration);
    }

    public static String formatDurationWithPrefix(String preText, long seconds) {
        // Zero or negative input returns "00:00", and the prefix is not added.
        if (seconds <= 0)
            return "00:00";
        final StringBuilder sb = new StringBuilder();

        // 3725 s gives 1 hour, which leaves 125 s = 2 min 5 s, formatted as "1:02:05". Hours are
        // not zero-padded.
        int hours = (int) (seconds / 3600);
        if (hours > 0)
            seconds -= hours * 3600;

        int minutes = (int) (seconds / 60);
        int sec = (int) (seconds % 60);

        if (preText != null)
            sb.append(preText);
        if (hours > 0)
            sb.append(hours).append(":");
        if (minutes < 10)
            sb.append(0);
        sb.append(minutes).append(":");
        if (sec < 10) sb.append(0);
        sb.append(sec);
        return sb.toString();
    }

    public static String formatTrackTitle(Trip song) {
        // The short name is appended after " - " only when it is non-empty.
        return song.shortName.isEmpty() ? song.headsign : song.headsign + " - " + song.shortName;
    }

}
