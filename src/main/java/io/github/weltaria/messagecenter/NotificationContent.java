/*
 * Maps raw notification text to display strings. isRedacted spots Android's hidden-content
 * placeholders, and title and preview put fixed wording in their place. preview then checks for
 * reactions and then for the reply prefix, and passes any other text through unchanged.
 */
package io.github.weltaria.messagecenter;

import java.util.Locale;

public final class NotificationContent {
    public static boolean isRedacted(String text) {
        if (text == null) return false;
        // Trimmed and lowercased with Locale.ROOT, so " Sensitive content hidden" still matches.
        String value = text.trim().toLowerCase(Locale.ROOT);
        return value.equals("sensitive notification content hidden")
                || value.equals("sensitive content hidden")
                || value.equals("notification content hidden");
    }

    public static String title(String title, String text) {
        if (title != null && !title.trim().isEmpty()) return title;
        return isRedacted(text) ? "Content hidden by Android" : "Conversation";
    }

    public static String preview(String text) {
        if (isRedacted(text))
            return "Android withheld this notification’s contents";
        ReactionParser.Reaction reaction = ReactionParser.parse(text);
        if (reaction != null) return reaction.removed
                ? "Reaction removed " + reaction.emoji
                : "New reaction " + reaction.emoji;
        String quoted = replyBody(text);
        return quoted == null ? text : "Reply: " + quoted;
    }

    public static String replyBody(String text) {
        String prefix = "Replied to a message: ";
        // The prefix match is case-sensitive. Text that is exactly the prefix yields null, while
        // "Replied to a message: ok" yields "ok", which preview shows as "Reply: ok".
        return text == null || !text.startsWith(prefix) || text.length() <= prefix.length()
                ? null : text.substring(prefix.length());
    }

    private NotificationContent() {}
}
