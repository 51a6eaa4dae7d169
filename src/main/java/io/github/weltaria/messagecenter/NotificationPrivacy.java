/*
 * Resolves how much of a conversation a notification may reveal, as one of "all", "name" or
 * "none". The global default lives under KEY in the "paired" preferences, and per-chat overrides
 * live in a separate "notification_privacy" file keyed by chat id. mode(context, chatId) prefers a
 * valid override and otherwise uses the global value. showText and showName derive their answers
 * from that result.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Global default plus optional per-conversation overrides for how much a
 * conversation's notification reveals.
 */
final class NotificationPrivacy {
    static final String KEY = "notification_content";
    static final String ALL = "all";
    static final String NAME = "name";
    static final String NONE = "none";

    private NotificationPrivacy() {}

    static String mode(Context context) {
        String value = context.getSharedPreferences("paired", Context.MODE_PRIVATE)
                .getString(KEY, ALL);
        // set does not check what it stores, so any unknown or missing value reads back here as
        // "all".
        return ALL.equals(value) || NAME.equals(value) || NONE.equals(value)
                ? value : ALL;
    }

    static void set(Context context, String mode) {
        context.getSharedPreferences("paired", Context.MODE_PRIVATE)
                .edit().putString(KEY, mode).apply();
    }

    private static SharedPreferences chats(Context context) {
        return context.getSharedPreferences("notification_privacy",
                Context.MODE_PRIVATE);
    }

    /** Own override only: empty means inherit the global default. */
    static String own(Context context, String chatId) {
        if (chatId == null || chatId.isEmpty()) return "";
        String value = chats(context).getString(chatId, "");
        // An unknown stored value is treated like no override, so the chat inherits the global
        // default.
        return ALL.equals(value) || NAME.equals(value) || NONE.equals(value)
                ? value : "";
    }

    static void setOwn(Context context, String chatId, String mode) {
        SharedPreferences.Editor editor = chats(context).edit();
        // Null or empty clears the override instead of storing an empty string.
        if (mode == null || mode.isEmpty()) editor.remove(chatId);
        else editor.putString(chatId, mode);
        editor.apply();
    }

    /** How many conversations carry their own privacy rule. */
    static int ownCount(Context context) {
        // Counts every key in the override file, whatever its value.
        return chats(context).getAll().size();
    }

    /** Own override when present, otherwise the global default. */
    static String mode(Context context, String chatId) {
        String own = own(context, chatId);
        return own.isEmpty() ? mode(context) : own;
    }

    static boolean showText(Context context, String chatId) {
        return ALL.equals(mode(context, chatId));
    }

    static boolean showName(Context context, String chatId) {
        // Only "none" hides the name. With "name", showName is true while showText is false.
        return !NONE.equals(mode(context, chatId));
    }

    static boolean showText(Context context) { return ALL.equals(mode(context)); }

    static boolean showName(Context context) { return !NONE.equals(mode(context)); }

    static String label(String mode) {
        return switch (mode) {
            case NAME -> "Name only";
            case NONE -> "Nothing";
            default -> "Name and message";
        };
    }

    /** Generic heading for a number of new messages. */
    static String count(int count) {
        // Zero and one both give "New message", and 4 gives "4 new messages".
        return count <= 1 ? "New message" : count + " new messages";
    }
}
