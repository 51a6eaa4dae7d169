package io.github.weltaria.messagecenter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * iMessage "Send with Effect" support shared by sending, receiving,
 * and conversation filtering.
 *
 * <p>The effect travels as a readable footer in the text body, such as
 * <em>"Happy Birthday! (Sent with balloons effect)"</em>. We parse either such
 * a footer or a readable body cue, and hand back the effect with the footer
 * removed from the text.
 */
final class Effects {
    /**
     * Every stock effect name. Recognition is exactly this list, not any word
     * before "effect", so "sent with drum effect" is not taken for an effect.
     * Unknown names keep the text unchanged.
     */
    static final String BALLOONS = "balloons", CELEBRATION = "celebration",
            CONFETTI = "confetti", ECHO = "echo", FIREWORKS = "fireworks", GENTLE = "gentle",
            INK = "invisible ink", LASERS = "lasers", LOUD = "loud", LOVE = "love",
            SHOOTING_STAR = "shooting star", SLAM = "slam", SPOTLIGHT = "spotlight";
    /**
     * note() accepts only names listed here, so a new constant must be added to this array as
     * well.
     */
    private static final String[] ALL = {BALLOONS, CONFETTI, LOVE, LASERS, FIREWORKS, CELEBRATION,
            SHOOTING_STAR, ECHO, SPOTLIGHT, SLAM, LOUD, GENTLE, INK};

    /** Body text, then a trailing "(sent with NAME[ effect])" footer, case-insensitive.
     *  The name group is lazy so an optional trailing " effect" is not
     *  swallowed into it. */
    private static final Pattern NOTE = Pattern.compile(
            "(?is)^(.*?)[ \\t]*\\n?[ \\t]*"
            + "\\(\\s*sent with ([a-z][a-z ]{1,20}?)(?:\\s+effect)?\\s*\\)\\s*$");

    /** Readable phrases that imply a stock effect. */
    private static final Pattern BIRTHDAY =
            Pattern.compile("(?i)\\bhappy\\s+(?:birthday|b-?day)\\b");
    private static final Pattern CONGRATS =
            Pattern.compile("(?i)\\bcongrat(?:s|ulations)\\b");
    private static final Pattern LUNAR =
            Pattern.compile("(?i)\\bhappy\\s+(?:lunar|chinese)\\s+new\\s+year\\b");
    private static final Pattern NEW_YEAR =
            Pattern.compile("(?i)\\bhappy\\s+new\\s+year\\b");
    private static final Pattern PEW = Pattern.compile("(?i)\\bpew\\s+pew\\b");

    /** A message body split into its visible text and its stock-effect footer. */
    static final class Note {
        /** Visible body after removing the effect footer, with trailing spaces
         *  and newlines trimmed. Empty for an effect-only send. */
        final String text;
        /** One of ALL: the canonical effect to play, or "" when none exists. */
        final String effect;

        Note(String text, String effect) {
            this.text = text;
            this.effect = effect;
        }
    }

    /** Pure decomposition of a message body into text and effect. */
    static Note note(String raw) {
        if (raw == null) return new Note("", "");
        // A footer can only start at the last '(', so a body whose tail lacks "ent with" skips the
        // regex and comes back unchanged.
        int paren = raw.lastIndexOf('(');
        if (paren < 0 || !raw.substring(paren).toLowerCase(Locale.ROOT)
                .contains("ent with")) {
            return new Note(raw, "");
        }
        Matcher m = NOTE.matcher(raw);
        if (!m.matches()) return new Note(raw, "");
        // Normalises the captured name. "(Sent with Shooting  Star effect)" yields "shooting
        // star", which must then equal an entry of ALL.
        String word = m.group(2).trim().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
        for (String e : ALL) {
            if (e.equals(word)) {
                // Drops trailing spaces, tabs and newlines before the footer. "Hi!\n(sent with
                // slam)" gives text "Hi!" and effect "slam".
                return new Note(m.group(1).replaceAll("[ \\t\\n]+$", ""), e);
            }
        }
        // When the footer names no stock effect, the whole body, footer included, stays as the
        // text.
        return new Note(raw, "");
    }

    /** Display fallback: returns the visible message body, never the footer. */
    static String strip(String s) {
        return note(s).text;
    }

    /** Infer a stock effect from readable body-only text. */
    static String phrase(String s) {
        if (s == null || s.isEmpty()) return "";
        // The first matching pattern wins, so "Happy birthday, congrats!" gives balloons.
        if (BIRTHDAY.matcher(s).find()) return BALLOONS;
        if (CONGRATS.matcher(s).find()) return CONFETTI;
        if (LUNAR.matcher(s).find()) return CELEBRATION;
        if (NEW_YEAR.matcher(s).find()) return FIREWORKS;
        if (PEW.matcher(s).find()) return LASERS;
        return "";
    }

    /** Full-screen overlays. The rest are bubble-scoped. */
    static boolean fullScreen(String effect) {
        // Expects a non-null effect. "" is never full-screen.
        return !effect.isEmpty() && !SLAM.equals(effect) && !LOUD.equals(effect)
                && !GENTLE.equals(effect) && !INK.equals(effect);
    }

    /**
     * Title-cases each space-separated word. "shooting star" becomes "Shooting Star", and "" gives
     * "".
     */
    static String label(String effect) {
        StringBuilder out = new StringBuilder();
        for (String word : effect.split(" ")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** A preview may not reveal the text under an invisible-ink send. */
    static String preview(String text) {
        Note n = note(text);
        // This is checked before the text, so any text under invisible ink stays hidden.
        if (INK.equals(n.effect)) return "Sent with invisible ink";
        return n.text.isEmpty() && !n.effect.isEmpty()
                ? "Sent with " + label(n.effect) : n.text;
    }

    private Effects() {
    }
}
