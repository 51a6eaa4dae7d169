package io.github.weltaria.messagecenter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class ArrivalPlan {
    static final float RADIUS_M = 150f;
    static final long ONCE_FOR_MS = 24L * 3600_000L;
    static final String ARMED = "armed";
    static final String AWAY_FIRST = "away_first";
    static final String ARRIVE = "arrive";
    static final String LEAVE = "leave";

    static boolean there(double meters, float radius) {
        // Allows 30% slack, so a 150 m radius counts anything up to 195 m. The -1 "unmeasured"
        // value is never there.
        return meters >= 0 && meters <= radius * 1.3;
    }

    // The state a fresh watch starts in, from the user's distance to the place
    // (-1 when unmeasured). An arrive watch started at the place waits for the
    // next entry (away_first); a leave watch started measurably away from the
    // place waits for the user to be there first.
    static String startState(double meters, float radius) {
        return startState(meters, radius, false);
    }

    static String startState(double meters, float radius, boolean leaving) {
        if (!leaving) return there(meters, radius) ? AWAY_FIRST : ARMED;
        // With an unmeasured distance (-1), a leave watch starts armed.
        return meters >= 0 && !there(meters, radius) ? AWAY_FIRST : ARMED;
    }

    // Whether a crossing in this direction sends, given the state. An arrive text
    // fires entering and arms on leaving; a leave text is its mirror.
    static boolean sends(String state, boolean entering) {
        return sends(state, entering, false);
    }

    static boolean sends(String state, boolean entering, boolean leaving) {
        // An arrive watch (leaving false) sends only on entering, a leave watch only on exiting,
        // and only from armed.
        return entering != leaving && ARMED.equals(state);
    }

    // The state a crossing moves the watch to.
    static String after(String state, boolean entering) {
        return after(state, entering, false);
    }

    static String after(String state, boolean entering, boolean leaving) {
        // A crossing opposite to the sending direction arms the watch; otherwise the state is
        // kept.
        return entering == leaving ? ARMED : state;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Haversine formula on a sphere of radius 6,371,000 m.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1, …) keeps rounding from pushing asin's argument past 1.
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static long expires(long created, boolean everyTime) {
        // 0 means the watch never expires. A once watch lasts 24 h from creation.
        return everyTime ? 0 : created + ONCE_FOR_MS;
    }

    // Whether a "running late" text is due: the deadline is at most a minute
    // away or past, the user hasn't arrived, the text wasn't sent yet, and the
    // user isn't at the place.
    static boolean late(long deadline, long now, long arrivedAt, boolean lateSent, boolean there) {
        // A deadline of 0 means none. The text is due from one minute early: with a deadline of
        // 18:00 it is due from 17:59.
        return deadline > 0 && now >= deadline - 60_000
                && arrivedAt <= 0 && !lateSent && !there;
    }

    // The given local time today, or tomorrow when it already passed.
    static long deadline(long now, TimeZone zone, int localHour, int localMinute) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, localHour);
        c.set(Calendar.MINUTE, localMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time exactly equal to now counts as passed. For example, at 18:30 a request for 18:00
        // gives tomorrow at 18:00.
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    // A once watch with a deadline lives at least 12h past that deadline.
    static long expires(long created, boolean everyTime, long deadline) {
        long base = expires(created, everyTime);
        if (base == 0 || deadline <= 0) return base;
        // Example: with a deadline 30 h after creation, the watch expires at 42 h instead of 24 h.
        return Math.max(base, deadline + 12L * 3_600_000L);
    }

    // Default texts for users who didn't write one.
    static String defaultText(String place) {
        String p = place == null ? "" : place.trim();
        if (p.isEmpty()) return "Made it!";
        // "home" is matched case-insensitively after trimming; any other name is inserted as
        // typed.
        if (p.toLowerCase(Locale.ROOT).equals("home")) return "Made it home!";
        return "Made it to " + p + "!";
    }

    static String defaultLateText(String place) {
        String p = place == null ? "" : place.trim();
        if (p.isEmpty()) return "Not there yet, running late.";
        if (p.toLowerCase(Locale.ROOT).equals("home")) return "Not home yet, running late.";
        return "Not at " + p + " yet, running late.";
    }

    static String defaultLeaveText(String place) {
        String p = place == null ? "" : place.trim();
        if (p.isEmpty()) return "Leaving now.";
        if (p.toLowerCase(Locale.ROOT).equals("home")) return "Leaving home now.";
        return "Leaving " + p + " now.";
    }

    static boolean expired(long expiresAt, long now) {
        // 0 never expires, and a watch counts as expired from exactly expiresAt onward.
        return expiresAt > 0 && now >= expiresAt;
    }

    private ArrivalPlan() {}
}
