/*
 * Finds parcel tracking numbers, flight numbers and date/time phrases in message text, and records
 * each as a Hit with its character range, kind, normalized value and, for dates, a resolved epoch
 * time. The detectors tracking, flights and dateTimes each scan the text with precompiled
 * patterns. The method all merges their hits, sorts them by position and drops overlaps, so
 * callers get non-overlapping spans. trackingUrl and flightUrl turn a hit back into a lookup
 * address by its kind. Separate helpers triage senders, match keywords, split lists and parse a
 * search query into filter fields.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SmartText {
    /**
     * Span found in the text: start is inclusive and end exclusive, as Matcher reports them; kind
     * names the detector; value is the normalized matched text; time is epoch millis for date hits
     * and 0 for every other kind.
     */
    static final class Hit { final int start, end; final String kind, value; final long time;
        Hit(int s, int e, String k, String v, long t) { start=s; end=e; kind=k; value=v; time=t; } }

    private SmartText() {}

    // ---------- package tracking ----------
    private static final Pattern UPS = Pattern.compile("(?<![A-Za-z0-9])1Z[0-9A-Z]{16}(?![A-Za-z0-9])", Pattern.CASE_INSENSITIVE);
    /**
     * The lookarounds on each tracking pattern keep a match from starting or ending inside a
     * longer letter or digit run.
     */
    private static final Pattern AMAZON = Pattern.compile("(?<![A-Za-z0-9])TBA\\d{12}(?![A-Za-z0-9])", Pattern.CASE_INSENSITIVE);
    private static final Pattern USPS = Pattern.compile("(?<![A-Za-z0-9])(?:9[1-5]\\d{20,24}|[A-Z]{2}\\d{9}US)(?![A-Za-z0-9])");
    /**
     * A bare 12- or 15-digit run is too common to accept alone, so the lookbehind also rejects a
     * leading dollar sign, dot, comma, colon, slash or hyphen, which keeps amounts, decimals and
     * path-like text out.
     */
    private static final Pattern DIGITS_12_15 = Pattern.compile("(?<![A-Za-z0-9$.,:/-])(\\d{12}|\\d{15})(?![A-Za-z0-9])");
    private static final Pattern FEDEX_CONTEXT = Pattern.compile("(?i)\\bfed\\s?ex\\b");

    static List<Hit> tracking(String text) {
        List<Hit> out = new ArrayList<>();
        if (text == null) return out;
        add(out, UPS.matcher(text), "ups");
        add(out, AMAZON.matcher(text), "amazon");
        add(out, USPS.matcher(text), "usps");
        // The plain digit pattern runs only when the context word appears anywhere in the text,
        // not necessarily next to the number; hits are appended in detector order rather than text
        // order, and all sorts them.
        if (FEDEX_CONTEXT.matcher(text).find()) add(out, DIGITS_12_15.matcher(text), "fedex");
        return out;
    }

    /**
     * Appends every remaining match in order; upper-casing with the root locale makes lower-case
     * input give the same value on any device language.
     */
    private static void add(List<Hit> out, Matcher m, String kind) {
        while (m.find()) out.add(new Hit(m.start(), m.end(), kind, m.group().toUpperCase(Locale.ROOT), 0));
    }

    /**
     * Concatenates the value onto a fixed prefix chosen by kind; flight and date hits, or any
     * other kind, get an empty string.
     */
    static String trackingUrl(Hit h) {
        switch (h.kind) {
            case "ups": return "https://www.ups.com/track?tracknum=" + h.value;
            case "fedex": return "https://www.fedex.com/fedextrack/?trknbr=" + h.value;
            case "usps": return "https://tools.usps.com/go/TrackConfirmAction?tLabels=" + h.value;
            case "amazon": return "https://track.amazon.com/tracking/" + h.value;
            default: return "";
        }
    }

    // ---------- flights ----------
    private static final String AIRLINES = "AA|DL|UA|WN|AS|B6|NK|F9|G4|HA|SY|MX|XP|AC|WS|PD|AM|Y4|VB|BA|VS|LH|AF|KL|IB|EI|LX|OS|SK|AY|TP|EK|QR|EY|TK|SQ|CX|NH|JL|KE|QF|NZ|LA|AV|CM";
    /**
     * Airline code, at most one whitespace character, then one to four digits; unlike the tracking
     * patterns this one is case-sensitive, so only upper-case codes match.
     */
    private static final Pattern FLIGHT = Pattern.compile("(?<![A-Za-z0-9])(" + AIRLINES + ")\\s?(\\d{1,4})(?![A-Za-z0-9])");
    private static final Pattern FLIGHT_CONTEXT = Pattern.compile("(?i)\\b(flight|flights|flying|fly|flies|plane|landing|lands|landed|departs|departing|depart|boarding|gate|airport|layover|arrives|arriving|delayed)\\b");

    static List<Hit> flights(String text) {
        List<Hit> out = new ArrayList<>();
        // Flight-like tokens are common in ordinary text, so nothing is returned unless one of the
        // travel words appears somewhere in it.
        if (text == null || !FLIGHT_CONTEXT.matcher(text).find()) return out;
        // Joining groups 1 and 2 with one space gives the same value for compact and spaced forms,
        // which flightUrl relies on when it swaps that space for a plus.
        Matcher m = FLIGHT.matcher(text);
        while (m.find()) out.add(new Hit(m.start(), m.end(), "flight", m.group(1) + " " + m.group(2), 0));
        return out;
    }

    static String flightUrl(Hit h) {
        return "https://www.google.com/search?q=" + h.value.replace(' ', '+') + "+flight+status";
    }

    // ---------- date / time ----------
    private static final String DAY = "(?:mon(?:day)?|tue(?:s(?:day)?)?|wed(?:nesday)?|thu(?:r(?:s(?:day)?)?)?|fri(?:day)?|sat(?:urday)?|sun(?:day)?)";
    private static final String MONTH = "(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\.?";
    /**
     * A clock needs a meridiem or the noon/midnight word; the single letter a or p is accepted,
     * and the word boundary stops it from taking the first letter of a following word.
     */
    private static final String CLOCK = "(?:(?:at|@)\\s*)?(?:(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm|a\\.m\\.|p\\.m\\.|a|p)\\b|(noon|midnight))";
    // Clock without AM/PM, used only with a leading at/@. Rejects a following AM/PM, digit,
    // percent, colon, slash, hyphen or decimal part.
    private static final String CLOCK_AT = "(?:at|@)\\s*(\\d{1,2})(?::(\\d{2}))?(?!\\s*(?:am|pm|a\\.m|p\\.m|%|\\d|:|/|-|\\.\\d))";
    // One pattern for both orders: date, optional comma, time; or time, optional "on", day word.
    private static final Pattern WHEN = Pattern.compile("(?<![\\w])(?:(today|tonight|tomorrow|tmrw|tmr)|(?:(?:this|next)\\s+)?(" + DAY + ")|(" + MONTH + ")\\s+(\\d{1,2})(?:st|nd|rd|th)?|(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?)(?:\\s*,)?\\s+(?:" + CLOCK + "|" + CLOCK_AT + ")|(?<![\\w:])" + CLOCK + "\\s+(?:on\\s+)?(today|tonight|tomorrow|tmrw|tmr|(?:this\\s+|next\\s+)?" + DAY + ")\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Each match is resolved against nowMillis in tz; a result of -1 (time or date out of range,
     * or no time at all) drops the match, and the stored value is the trimmed matched text.
     */
    static List<Hit> dateTimes(String text, long nowMillis, TimeZone tz) {
        List<Hit> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = WHEN.matcher(text);
        while (m.find()) {
            long when = resolve(m, nowMillis, tz);
            if (when > 0) out.add(new Hit(m.start(), m.end(), "date", m.group().trim(), when));
        }
        return out;
    }

    /**
     * Copies the groups of whichever alternative matched into one set of fields, converts the
     * clock to a 24-hour hour and minute, then places it on the day given by the relative word,
     * weekday, month name or numeric date.
     */
    private static long resolve(Matcher m, long nowMillis, TimeZone tz) {
        // groups: 1 relative day, 2 weekday, 3 month name, 4 month day, 5 m/, 6 d/, 7 y/,
        //         8 hour, 9 minute, 10 meridiem, 11 noon/midnight, 12 at-hour, 13 at-minute,
        //         14 phrase-hour, 15 phrase-minute, 16 phrase-meridiem, 17 phrase-noon, 18 phrase-day
        String relDay, weekDay, monthName, monthDay, monthNum, dayNum, yearNum, hourStr, minStr, meridiem, noonWord;
        if (m.group(18) != null) { // time + day phrase ("7pm tomorrow"): capture positions shift
            hourStr = m.group(14); minStr = m.group(15); meridiem = m.group(16); noonWord = m.group(17);
            // Stripping this/next makes "next fri" mean the same as "fri", namely the coming
            // Friday.
            String day = m.group(18).toLowerCase(Locale.ROOT).replaceAll("^(this|next)\\s+", "");
            relDay = day.matches("today|tonight|tomorrow|tmrw|tmr") ? day : null;
            weekDay = relDay != null ? null : day;
            monthName = monthDay = monthNum = dayNum = yearNum = null;
        } else {
            relDay = m.group(1); weekDay = m.group(2); monthName = m.group(3); monthDay = m.group(4);
            monthNum = m.group(5); dayNum = m.group(6); yearNum = m.group(7);
            // Group 8 or 11 means the meridiem clock matched; otherwise the at-clock groups 12 and
            // 13 carry the hour, and that form never has a meridiem.
            if (m.group(8) != null || m.group(11) != null) {
                hourStr = m.group(8); minStr = m.group(9); meridiem = m.group(10); noonWord = m.group(11);
            } else {
                hourStr = m.group(12); minStr = m.group(13); meridiem = null; noonWord = null;
            }
        }

        Calendar base = Calendar.getInstance(tz); base.setTimeInMillis(nowMillis);
        // out starts as the current date and time in tz, and later steps only overwrite fields;
        // zeroing seconds and milliseconds puts every result on a whole minute.
        Calendar out = (Calendar) base.clone(); out.set(Calendar.SECOND, 0); out.set(Calendar.MILLISECOND, 0);
        int hour, minute;
        if (noonWord != null) {
            boolean noon = noonWord.equalsIgnoreCase("noon");
            hour = noon ? 12 : 0; minute = 0;
        } else if (hourStr != null) {
            hour = Integer.parseInt(hourStr);
            minute = minStr != null ? Integer.parseInt(minStr) : 0;
            // The range check runs before the meridiem step, so "13pm" passes and stays 13,
            // because only hours below 12 gain 12.
            if (hour > 23 || minute > 59) return -1;
            String mer = meridiem == null ? "" : meridiem.toLowerCase(Locale.ROOT).replace(".", "");
            // Example: "7:30 pm" gives 19:30, "12 am" gives 0:00 and "12 pm" stays 12:00.
            if (mer.startsWith("p") && hour < 12) hour += 12;
            else if (mer.startsWith("a") && hour == 12) hour = 0;
            else if (mer.isEmpty() && hour <= 12 && hour != 0) {
                // Without AM/PM, 1 to 7 reads as PM, and so does any hour before noon tonight.
                boolean eveningWord = relDay != null && relDay.equalsIgnoreCase("tonight") && hour < 12;
                // Example: "fri at 5" becomes 17:00 while "fri at 9" stays 09:00; 12 stays noon,
                // and 0 is left alone because of the hour != 0 test.
                if (eveningWord || (hour >= 1 && hour <= 7)) hour += 12;
            }
        } else return -1;

        // This branch only moves the day or the hour, then falls through to the shared hour and
        // minute setting, so a time earlier today comes back in the past.
        if (relDay != null) {
            String r = relDay.toLowerCase(Locale.ROOT);
            // "tom" covers tomorrow and "tm" covers tmrw and tmr. "today" and "tonight" keep the
            // current date even when the time has passed. An explicit AM stays morning.
            if (r.startsWith("tom") || r.startsWith("tm")) out.add(Calendar.DAY_OF_YEAR, 1);
            else if (r.equals("tonight") && hour < 12 && noonWord == null && meridiem == null) hour += 12;
        } else if (weekDay != null) {
            String d = weekDay.toLowerCase(Locale.ROOT).replaceAll("^(this|next)\\s+", "");
            int target = weekday(d);
            // Days forward to the target weekday, 0 when today already is that day; example: today
            // Wednesday (4) and target Friday (6) give (6 - 4 + 7) % 7 = 2.
            int diff = (target - out.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            out.add(Calendar.DAY_OF_YEAR, diff);
            out.set(Calendar.HOUR_OF_DAY, hour); out.set(Calendar.MINUTE, minute);
            // A result not strictly after now moves a full week ahead, so a weekday phrase always
            // lands in the future, even when it names today.
            if (out.getTimeInMillis() <= nowMillis) out.add(Calendar.DAY_OF_YEAR, 7);
            return out.getTimeInMillis();
        } else if (monthName != null) {
            int mo = month(monthName.toLowerCase(Locale.ROOT));
            int day = Integer.parseInt(monthDay);
            if (day < 1 || day > 31) return -1;
            // Calendar is lenient by default, so a day past the month's end rolls into the next
            // month instead of failing.
            out.set(Calendar.MONTH, mo); out.set(Calendar.DAY_OF_MONTH, day);
            out.set(Calendar.HOUR_OF_DAY, hour); out.set(Calendar.MINUTE, minute);
            // A month-name date more than 24 hours before now is read as next year's; the one-day
            // allowance keeps a time from the last day in the current year.
            if (out.getTimeInMillis() < nowMillis - 86_400_000L) out.add(Calendar.YEAR, 1);
            return out.getTimeInMillis();
        } else if (monthNum != null) {
            // The numeric form is month first, then day.
            int mo = Integer.parseInt(monthNum) - 1; int day = Integer.parseInt(dayNum);
            if (mo < 0 || mo > 11 || day < 1 || day > 31) return -1;
            out.set(Calendar.MONTH, mo); out.set(Calendar.DAY_OF_MONTH, day);
            // A year under 100 gets 2000 added; an explicit year is never rolled forward.
            if (yearNum != null) { int y = Integer.parseInt(yearNum); out.set(Calendar.YEAR, y < 100 ? y + 2000 : y); }
            out.set(Calendar.HOUR_OF_DAY, hour); out.set(Calendar.MINUTE, minute);
            if (yearNum == null && out.getTimeInMillis() < nowMillis - 86_400_000L) out.add(Calendar.YEAR, 1);
            return out.getTimeInMillis();
        }
        // Only relative-day matches reach here, and today and tonight keep the current date.
        out.set(Calendar.HOUR_OF_DAY, hour); out.set(Calendar.MINUTE, minute);
        return out.getTimeInMillis();
    }

    /**
     * Matches on the first three letters, which DAY always yields once this/next is removed;
     * anything else falls back to Sunday.
     */
    private static int weekday(String d) {
        if (d.startsWith("mon")) return Calendar.MONDAY;
        if (d.startsWith("tue")) return Calendar.TUESDAY;
        if (d.startsWith("wed")) return Calendar.WEDNESDAY;
        if (d.startsWith("thu")) return Calendar.THURSDAY;
        if (d.startsWith("fri")) return Calendar.FRIDAY;
        if (d.startsWith("sat")) return Calendar.SATURDAY;
        return Calendar.SUNDAY;
    }

    /**
     * Prefix match on three-letter stems, so a trailing dot or a long form still matches; no match
     * gives January.
     */
    private static int month(String m) {
        String[] names = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
        for (int i = 0; i < 12; i++) if (m.startsWith(names[i])) return i;
        return 0;
    }

    // ---------- all spans, earliest and longest first, overlaps dropped ----------
    static List<Hit> all(String text, long nowMillis, TimeZone tz) {
        // List.sort is stable, so hits with equal start and length keep detector order: tracking
        // before flight before date.
        List<Hit> all = new ArrayList<>();
        all.addAll(tracking(text));
        all.addAll(flights(text));
        all.addAll(dateTimes(text, nowMillis, tz));
        all.sort((a, b) -> a.start != b.start
                ? Integer.compare(a.start, b.start)
                : Integer.compare(b.end - b.start, a.end - a.start));
        List<Hit> kept = new ArrayList<>();
        // Greedy sweep: a hit is kept only if it starts at or after the end of the last kept one,
        // so a later-starting overlap loses even when longer; spans 0–10 and 5–20 keep 0–10 only,
        // and 10–12 is then kept because end is exclusive.
        int cursor = -1;
        for (Hit h : all) {
            if (h.start >= cursor) { kept.add(h); cursor = h.end; }
        }
        return kept;
    }

    // ---------- triage ----------
    /** Whether a sender looks like a short code or a named sender. Phone numbers and e-mail addresses never qualify. */
    static boolean shortCodeSender(String thread) {
        if (thread == null) return false;
        String s = thread.trim();
        if (s.isEmpty()) return false;
        if (s.matches("\\d{3,6}")) return true;
        // A phone number written with plus signs, spaces or dashes has no letter, so it fails
        // here.
        return s.matches(".*[A-Za-z].*") && !s.contains("@");
    }

    /**
     * Returns the first keyword in list order, trimmed, that occurs in the text as a whole word
     * regardless of case, or an empty string; entries shorter than two characters after trimming
     * are skipped.
     */
    static String keyword(String text, List<String> keywords) {
        if (text == null || keywords == null) return "";
        for (String kw : keywords) {
            if (kw == null || kw.trim().length() < 2) continue;
            // Pattern.quote makes the keyword literal; the \w lookarounds are ASCII-only, so an
            // adjacent accented letter still counts as a word boundary.
            Pattern p = Pattern.compile("(?<![\\w])" + Pattern.quote(kw.trim()) + "(?![\\w])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (p.matcher(text).find()) return kw.trim();
        }
        return "";
    }

    /**
     * Splits on commas and newlines, trims each piece and drops blank ones, so "a, b,,\nc" gives
     * a, b and c.
     */
    static List<String> splitList(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String part : s.split("[,\\n]"))
            if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    // ---------- search syntax ----------
    static final class Search { String text = ""; String from = ""; boolean photo; boolean link; int days; }

    /**
     * Tokens are read left to right, and the alternation tries the filters before the catch-all
     * \S+; example: from:"book club" has:photo pizza last:7d sets from to book club, photo to
     * true, days to 7 and text to pizza; a repeated filter keeps its last value.
     */
    static Search parseSearch(String query) {
        Search s = new Search();
        StringBuilder text = new StringBuilder();
        Matcher m = Pattern.compile("(?i)(from:(\"[^\"]+\"|\\S+)|has:photos?|has:links?|last:(\\d{1,3})d|\\S+)")
                .matcher(query == null ? "" : query);
        while (m.find()) {
            String token = m.group(1), lower = token.toLowerCase(Locale.ROOT);
            // Incomplete filters ("from:" alone, "last:5") only match the plain-word branch and stay text.
            if (lower.startsWith("from:") && m.group(2) != null) s.from = m.group(2).replace("\"", "");
            else if (lower.startsWith("has:photo")) s.photo = true;
            else if (lower.startsWith("has:link")) s.link = true;
            else if (lower.startsWith("last:") && m.group(3) != null) s.days = Integer.parseInt(m.group(3));
            else text.append(text.length() > 0 ? " " : "").append(token);
        }
        s.text = text.toString();
        return s;
    }

    /**
     * days is 0 both when no last filter was given and for last:0d, so both mean no time limit.
     */
    static boolean hasFilters(Search s) {
        return !s.from.isEmpty() || s.photo || s.link || s.days > 0;
    }
}
