/*
 * Orders inbox messages and decides how their times are labelled and split. sort puts messages
 * that pass the given test first, newest first within each group. stamp picks a time, weekday,
 * month-day or full-date label. separator and grouped decide where breaks fall and which
 * neighbouring messages join one run. Day comparisons use calendar year and day-of-year in the
 * given time zone.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONObject;

final class InboxOrder {
    private InboxOrder() {}

    static List<JSONObject> sort(List<JSONObject> messages, Predicate<JSONObject> ex) {
        // Sorted on a copy, so the caller's list keeps its order; List.sort is stable, so equal
        // keys keep their input order.
        List<JSONObject> ordered = new ArrayList<>(messages);
        ordered.sort(Comparator.comparingInt((JSONObject message) -> ex.test(message) ? 0 : 1)
                .thenComparing(Comparator.comparingLong(PairedProtocol::time).reversed()));
        return ordered;
    }

    enum Stamp {
        TIME,
        WEEKDAY,
        MONTH_DAY,
        FULL_DATE
    }

    static Stamp stamp(long ms, long nowMs, TimeZone zone) {
        Calendar then = Calendar.getInstance(zone);
        Calendar now = Calendar.getInstance(zone);
        then.setTimeInMillis(ms);
        now.setTimeInMillis(nowMs);
        if (sameDay(then, now)) return Stamp.TIME;

        Calendar trailingWeek = (Calendar) now.clone();
        // Midnight six days back: with now at 15:00, the window opens at 00:00 six days earlier
        // and spans seven calendar days including today.
        trailingWeek.add(Calendar.DAY_OF_YEAR, -6);
        trailingWeek.set(Calendar.HOUR_OF_DAY, 0);
        trailingWeek.set(Calendar.MINUTE, 0);
        trailingWeek.set(Calendar.SECOND, 0);
        trailingWeek.set(Calendar.MILLISECOND, 0);
        // Times later than now that aren't today fall through to the year check.
        if (ms >= trailingWeek.getTimeInMillis() && ms <= nowMs) return Stamp.WEEKDAY;
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) return Stamp.MONTH_DAY;
        return Stamp.FULL_DATE;
    }

    static boolean separator(long previous, long current, TimeZone zone) {
        // A non-positive previous time marks the first message, which always gets a separator.
        if (previous <= 0) return true;
        Calendar a = Calendar.getInstance(zone);
        Calendar b = Calendar.getInstance(zone);
        a.setTimeInMillis(previous);
        b.setTimeInMillis(current);
        // For example, 23:50 then 00:10 splits on the day change; 10:00 then 10:59 does not split,
        // while 10:00 then 11:00 does.
        return !sameDay(a, b) || current - previous >= 60 * 60 * 1000L;
    }

    static boolean grouped(
            boolean fromMe, String phone, long timestamp,
            boolean previousFromMe, String previousPhone, long previousTimestamp) {
        // With previous at 10:05 and this message at 10:03 the difference is 120000 ms, so they
        // group; a negative difference always passes the time test.
        return timestamp > 0
                && fromMe == previousFromMe
                && phone.equals(previousPhone)
                && previousTimestamp - timestamp < 3 * 60 * 1000L;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
