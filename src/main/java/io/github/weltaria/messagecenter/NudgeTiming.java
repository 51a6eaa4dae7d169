package io.github.weltaria.messagecenter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Cadence and quiet-hours rules for nudges.
 */
final class NudgeTiming {
    static final int MAX_NUDGES = 3;
    static final long WINDOW_MS = 24L * 60L * 60L * 1000L;
    static final int QUIET_START_HOUR = 22;
    static final int QUIET_END_HOUR = 8;

    private NudgeTiming() {}

    /** @return next eligible wake time, or -1 when no future nudge should exist. */
    static long next(long sentAt, long lastNudgeAt, int nudges,
            long intervalMs, TimeZone zone) {
        if (sentAt <= 0 || intervalMs <= 0 || nudges >= MAX_NUDGES) return -1;
        // Counting from the later of send and last nudge spaces nudges intervalMs apart.
        long basis = Math.max(sentAt, lastNudgeAt);
        long candidate = basis + intervalMs;
        // The window is checked again after the quiet-hours shift, so a shifted time can't fall
        // past it. For example, sent at 07:00 with a 15h interval gives 22:00, which would move
        // to 08:00, 25h after sending: no nudge.
        if (candidate - sentAt > WINDOW_MS) return -1;
        long due = outsideQuietHours(candidate, zone);
        return due - sentAt > WINDOW_MS ? -1 : due;
    }

    static long outsideQuietHours(long time, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 22 and 23 move to 08:00 the next day. Hours 0 to 7 move to 08:00 the same day.
        if (hour >= QUIET_START_HOUR) calendar.add(Calendar.DAY_OF_YEAR, 1);
        else if (hour >= QUIET_END_HOUR) return time;
        calendar.set(Calendar.HOUR_OF_DAY, QUIET_END_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
