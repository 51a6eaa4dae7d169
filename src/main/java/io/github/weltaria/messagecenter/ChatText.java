package io.github.weltaria.messagecenter;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text helpers shared by the chat screens, notifications, contacts and link previews. */
final class ChatText {
    private ChatText() {}

    /** The ASCII digits only: "+1 (555) 123-4567" gives "15551234567". */
    static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /**
     * The number in E.164 form, as GivenNames looks numbers up. A number without a country code
     * is read in the phone's own country; "" when it can't be made international.
     */
    static String normalizeNumber(String number) {
        if (number == null || digits(number).isEmpty()) return "";
        String e164 = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry());
        return e164 == null ? "" : e164;
    }

    /** One number written two ways: compared by the last ten digits, as ContactSearch.key does. */
    static boolean sameNumber(String a, String b) {
        String first = ContactSearch.key(a);
        return !first.isEmpty() && first.equals(ContactSearch.key(b));
    }

    /** The first word of a display name. A name that is a phone number stays whole. */
    static String firstName(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        if (ContactSearch.numberLike(trimmed)) return trimmed;
        return trimmed.split("\\s+", 2)[0];
    }

    // A house number, one to four street-name words, a street type, then optionally a unit and
    // "City, ST 12345". The city is taken only with its state code, so chat text after a comma is
    // not swallowed.
    private static final Pattern ADDRESS = Pattern.compile(
            "(?<![\\w#])\\d{1,6}[A-Za-z]?\\s+(?:[A-Z0-9][\\w'.-]*\\s+){1,4}?"
            + "(?i:street|st|avenue|ave|road|rd|boulevard|blvd|drive|dr|lane|ln|way|court|ct|place|pl"
            + "|parkway|pkwy|highway|hwy|terrace|ter|circle|cir|square|sq|trail|trl)\\b\\.?"
            + "(?:,?\\s+(?i:apt|suite|ste|unit)\\.?\\s*#?[\\w-]+|\\s+#[\\w-]+)?"
            + "(?:,\\s*[A-Z][a-z]+(?:\\s[A-Z][a-z]+){0,2},\\s*[A-Z]{2}(?:\\s+\\d{5}(?:-\\d{4})?)?)?");

    /** {start, end} spans (end exclusive) of street addresses in the text, for a tap to open maps. */
    static List<int[]> addresses(String text) {
        List<int[]> spans = new ArrayList<>();
        if (text == null) return spans;
        Matcher m = ADDRESS.matcher(text);
        while (m.find()) spans.add(new int[] {m.start(), m.end()});
        return spans;
    }

    // "zip code", "promo code" and the like name a code that is no verification code.
    private static final Pattern CODE_WORD = Pattern.compile(
            "(?i)(?<!promo |discount |coupon |zip |area |postal |country |dress |gift |referral )"
            + "\\b(?:code|otp|pin|passcode|verification|verify|one[- ]time|2fa)\\b");
    // Digits, a 3-3 split code, or capitals mixed with digits, standing alone: nothing glued to
    // it that makes it an amount, a decimal, a time, a date, a range or part of a longer number.
    private static final Pattern CODE = Pattern.compile(
            "(?<![\\w$€£¥#+.,:/-])(?:[A-Z]-)?"
            + "(\\d{3}[- ]\\d{3}|\\d{4,8}|(?=[A-Z]*\\d)(?=\\d*[A-Z])[A-Z\\d]{4,8})"
            + "(?![\\w%€$]|[.,:/-]\\d|\\s?(?:[-(]\\s?)?\\d)");
    // A year after a written date: "Dec 16 2026".
    private static final Pattern DATE_BEFORE = Pattern.compile(
            "(?i)(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?\\s+\\d{1,2}(?:st|nd|rd|th)?,?\\s+$");

    /**
     * The code that a verification text carries, beside a word such as code, OTP, PIN, passcode
     * or verification: the first candidate after that word, else the last one before it. "" when
     * there is none.
     */
    static String oneTimeCode(String text) {
        if (text == null) return "";
        Matcher word = CODE_WORD.matcher(text);
        if (!word.find()) return "";
        List<SmartText.Hit> known = SmartText.all(text, System.currentTimeMillis(), TimeZone.getDefault());
        String before = "";
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            int start = m.start(1), end = m.end(1);
            if (inside(known, start, end) || phoneDigits(text, start, end)
                    || DATE_BEFORE.matcher(text.substring(Math.max(0, start - 16), start)).find()) continue;
            if (start >= word.end()) return m.group(1);
            before = m.group(1);
        }
        return before;
    }

    private static boolean inside(List<SmartText.Hit> hits, int start, int end) {
        for (SmartText.Hit hit : hits) if (start < hit.end && end > hit.start) return true;
        return false;
    }

    // A digit group right after "(555) " or "+1 " belongs to a phone number.
    private static boolean phoneDigits(String text, int start, int end) {
        String head = text.substring(Math.max(0, start - 8), start);
        return head.matches("(?s).*(?:\\(\\d{2,4}\\)|\\+\\d{1,3}|\\d{3}[ .-])\\s?$");
    }

    /**
     * The line that stands for a reaction text, worded as the inbox preview words it, after the
     * sender; null when the text is no reaction.
     */
    static String reactionLine(String sender, String text) {
        if (ReactionParser.parse(text) == null) return null;
        return sender + " " + NotificationContent.preview(text);
    }

    /** The reply's own text of a "Replied to a message: " notice, else null. */
    static String replyFallbackBody(String text) {
        return NotificationContent.replyBody(text);
    }

    /** Whether the text names any of them as a whole word, in any case. */
    static boolean mentions(String text, List<String> names) {
        return !SmartText.keyword(text, names).isEmpty();
    }

    private static final Pattern META = Pattern.compile("(?is)<meta\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(?s)([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /** Each meta tag's property or name, lower-cased, to its cleaned content; the first one wins. */
    static Map<String, String> metaTags(String html) {
        Map<String, String> tags = new HashMap<>();
        if (html == null) return tags;
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher a = ATTRIBUTE.matcher(meta.group(1));
            while (a.find()) {
                String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                attributes.put(a.group(1).toLowerCase(Locale.ROOT), value);
            }
            String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
            String content = attributes.get("content");
            if (key == null || content == null) continue;
            tags.putIfAbsent(key.trim().toLowerCase(Locale.ROOT), clean(content));
        }
        return tags;
    }

    /** HTML text made plain: entities decoded, tags dropped, whitespace collapsed, trimmed. */
    static String clean(String html) {
        if (html == null) return "";
        String plain = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        // Images become U+FFFC in the spanned text; they are no words.
        return plain.replace('\uFFFC', ' ').replaceAll("[\\s\\u00a0]+", " ").trim();
    }

    /**
     * The title to show, else the site, else the URL's host (without "www.") with its last path
     * word, else "".
     */
    static String previewTitle(String title, String site, String url) {
        if (title != null && !title.trim().isEmpty()) return title.trim();
        if (site != null && !site.trim().isEmpty()) return site.trim();
        String host = domain(url);
        if (host.isEmpty()) return "";
        if (host.startsWith("www.")) host = host.substring(4);
        String last = Uri.parse(url).getLastPathSegment();
        String word = last == null ? "" : last.replaceFirst("\\.[A-Za-z0-9]{1,5}$", "")
                .replaceAll("[-_+]+", " ").trim();
        return word.isEmpty() ? host : host + " · " + word;
    }

    /** The URL's host, "" when it has none. */
    static String domain(String url) {
        if (url == null) return "";
        String host = Uri.parse(url.trim()).getHost();
        return host == null ? "" : host;
    }
}
