/*
 * Turns a message body into a Reaction (emoji, quoted text, removed flag), or null when it is not
 * a reaction. parse first normalizes the text with clean. It then tries the emoji-removal form,
 * the emoji form and the fixed English tapback phrases, in that order. A match counts only when
 * isEmoji approves the emoji part and quotesMatch pairs the quote marks. sameEmoji and uniqueMatch
 * are separate helpers for comparing an emoji with a list of bubbles.
 */
package io.github.weltaria.messagecenter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes tapback reactions, including custom-emoji reactions, in message text. */
public final class ReactionParser {
    /**
     * Group 1 is the verb phrase, groups 2 and 4 are the quote marks and group 3 is the quoted
     * text. DOTALL lets the quote span line breaks, and the greedy group 3 runs to the last
     * closing mark.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "^(Loved|Liked|Disliked|Laughed at|Emphasized|Questioned|Removed a heart from|Removed a like from|Removed a dislike from|Removed a laugh from|Removed an emphasis from|Removed a question mark from) ([\\\"“])(.+)([\\\"”])$",
            Pattern.DOTALL);

    /** Emoji reaction, with or without a leading "Reacted". */
    private static final Pattern EMOJI_PATTERN = Pattern.compile(
            "^(?:(Reacted) )?(.+?) (to|from) ([\\\"“‘])(.+)([\\\"”’])$",
            Pattern.DOTALL);

    /** Removal of an emoji reaction (“Removed ❤️ from “…””). */
    private static final Pattern REMOVED_EMOJI_PATTERN = Pattern.compile(
            "^Removed (.+?) from ([\\\"“‘])(.+)([\\\"”’])$",
            Pattern.DOTALL);

    public static final class Reaction {
        public final String emoji;
        public final String quote;
        public final boolean removed;

        Reaction(String emoji, String quote, boolean removed) {
            this.emoji = emoji;
            this.quote = quote;
            this.removed = removed;
        }
    }

    public static Reaction parse(String body) {
        if (body == null) return null;
        body = clean(body);
        Matcher removedEmoji = REMOVED_EMOJI_PATTERN.matcher(body);
        // This runs before the emoji form because EMOJI_PATTERN would also match "Removed X from
        // …". For example, "Removed 👍 from “hi”" yields 👍, hi and removed = true, while "Removed a
        // like from “hi”" fails isEmoji here and falls through to PATTERN.
        if (removedEmoji.matches()
                && isEmoji(removedEmoji.group(1))
                && quotesMatch(removedEmoji.group(2), removedEmoji.group(4)))
            return new Reaction(removedEmoji.group(1), removedEmoji.group(3), true);
        // For "Reacted 😀 to “hi”", group 1 is Reacted, group 2 is 😀 and group 5 is hi. The lazy
        // group 2 stops at the first " to " or " from " that still leaves a valid quoted tail.
        Matcher emojiMatcher = EMOJI_PATTERN.matcher(body);
        if (emojiMatcher.matches()
                // The basic form always uses “to”; “from” only ever appears in the removal forms.
                && emojiMatcher.group(3).equals("to")
                && isEmoji(emojiMatcher.group(2))
                && quotesMatch(emojiMatcher.group(4), emojiMatcher.group(6)))
            return new Reaction(emojiMatcher.group(2), emojiMatcher.group(5), false);
        Matcher matcher = PATTERN.matcher(body);
        if (!matcher.matches()) return null;
        if (!quotesMatch(matcher.group(2), matcher.group(4))) return null;
        String verb = matcher.group(1);
        boolean removed = verb.startsWith("Removed ");
        // Branch order matters: "dislike" contains "like", so the dislike test must come before
        // the like test. "Questioned" and "Removed a question mark from" reach the final else.
        String emoji;
        if (verb.equals("Loved") || verb.contains("heart")) emoji = "❤️";
        else if (verb.equals("Disliked") || verb.contains("dislike")) emoji = "👎";
        else if (verb.equals("Liked") || verb.contains("like")) emoji = "👍";
        else if (verb.equals("Laughed at") || verb.contains("laugh")) emoji = "😂";
        else if (verb.equals("Emphasized") || verb.contains("emphasis")) emoji = "‼️";
        else emoji = "❓";
        return new Reaction(emoji, matcher.group(3), removed);
    }

    public static String clean(String body) {
        if (body == null) return "";
        StringBuilder result = new StringBuilder(body.length());
        body.codePoints().forEach(point -> {
            // Joiners and tag characters belong to emoji sequences and are kept;
            // other format characters and the object replacement character are dropped.
            if (point == 0x200d || (point >= 0xe0020 && point <= 0xe007f)) {
                result.appendCodePoint(point);
                return;
            }
            if (point == 0xfffc || Character.getType(point) == Character.FORMAT) return;
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)) result.append(' ');
            else result.appendCodePoint(point);
        });
        return result.toString().replaceAll(" {2,}", " ").trim();
    }

    /**
     * Only a same-style pair passes: straight with straight, or a left curly mark with its right
     * partner. So "“hi\"" is rejected.
     */
    private static boolean quotesMatch(String open, String close) {
        return (open.equals("\"") && close.equals("\""))
                || (open.equals("“") && close.equals("”"))
                || (open.equals("‘") && close.equals("’"));
    }

    /**
     * Returns true only when every code point is either a modifier or in the listed ranges, and at
     * least one is in the ranges. For example, "👍🏽" passes on U+1F44D with the skin tone skipped,
     * "a like" fails on its first letter, and a lone variation selector gives false.
     */
    static boolean isEmoji(String value) {
        int[] points = value.codePoints().toArray();
        if (points.length == 0 || points.length > 64) return false;
        boolean textual = false;
        for (int point : points) {
            // Variation selectors, joiners, keycap marks, skin tones and tags count as neither emoji nor text.
            if (point == 0xfe0f || point == 0xfe0e || point == 0x200d || point == 0x20e3
                || (point >= 0x1f3fb && point <= 0x1f3ff)
                || (point >= 0xe0020 && point <= 0xe007f))
                continue;
            // Digits, # and * count only when the whole value contains a keycap mark, so "1️⃣"
            // passes and a plain "1" does not.
            if ((point >= 0x1f000 && point <= 0x1faff)
                    || (point >= 0x2600 && point <= 0x27bf)
                    || (point >= 0x2300 && point <= 0x23ff)
                    || (point >= 0x25a0 && point <= 0x25ff) || (point >= 0x2b00 && point <= 0x2bff)
                    || point == 0x203c || point == 0x2049
                    || point == 0x2122 || point == 0x2139
                    || point == 0x3030 || point == 0x303d
                    || point == 0x3297
                    || point == 0x3299 || point == 0x00a9
                    || point == 0x00ae
                    || ((point >= 0x30 && point <= 0x39) || point == 0x23 || point == 0x2a) && value.contains("\u20e3")) {
                textual = true;
                continue;
            }
            return false;
        }
        return textual;
    }

    /** Compares two emoji while ignoring presentation variation selectors. */
    public static boolean sameEmoji(String first, String second) {
        // For example, "❤️" (with U+FE0F) and "❤" compare equal. Either argument being null gives
        // false.
        return first != null && second != null
                && first.replace("\uFE0F", "").replace("\uFE0E", "")
                .equals(second.replace("\uFE0F", "").replace("\uFE0E", ""));
    }

    /** Returns the index of the only matching bubble, or -1 when none or several match. */
    public static int uniqueMatch(String emoji, List<String> bubbles) {
        // This uses plain equals, not sameEmoji. For bubbles ["👍", "❤️", "👍"] and 👍, the second
        // hit returns -1 at once; an empty list also gives -1.
        int found = -1;
        for (int index = 0; index < bubbles.size(); index++) {
            if (emoji.equals(bubbles.get(index))) {
                if (found >= 0) return -1;
                found = index;
            }
        }
        return found;
    }

    private ReactionParser() {}
}
