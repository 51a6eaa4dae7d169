package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The per-chat settings, which all live on THIS phone, keyed by conversation id.
 */
final class ChatSettings {

    /** How long a chat must stay quiet for a "snooze until quiet" to end. */
    static final long QUIET_MS = 30 * 60_000L;

    private final SharedPreferences prefs;

    ChatSettings(Context context) {
        prefs = context.getSharedPreferences("chat-settings", Context.MODE_PRIVATE);
    }

    /** When you dismissed the "needs a reply" nudge for a chat. 0 = not dismissed. */
    long replyDismissed(String conversationId) {
        // Every per-chat value lives in this one store, keyed "prefix:" + conversation id.
        return prefs.getLong("reply-done:" + conversationId, 0);
    }

    /** When you snoozed the "needs a reply" nudge for a chat. 0 = not snoozed. */
    long replySnoozed(String conversationId) {
        return prefs.getLong("reply-later:" + conversationId, 0);
    }

    void dismissReply(String conversationId, long now) {
        // Dismissing the nudge also drops any snooze on it.
        prefs.edit().putLong("reply-done:" + conversationId, now)
                .remove("reply-later:" + conversationId).apply();
    }

    void snoozeReply(String conversationId, long until) {
        prefs.edit().putLong("reply-later:" + conversationId, until).apply();
    }

    /**
     * Pinned to the top of the list: the local override if one is set, otherwise the
     * conversation's own {@code pinned} flag.
     */
    boolean pinned(org.json.JSONObject conversation) {
        String override = prefs.getString(
                "pin:" + conversation.optString("conversationID"), "");
        return effectivePin(override, conversation.optBoolean("pinned"));
    }

    /** No override means the relay's word. */
    static boolean effectivePin(String override, boolean pinnedByRelay) {
        // For example, override "0" with the relay pinned gives false. "" or any other value gives
        // the relay's flag.
        if ("1".equals(override)) return true;
        if ("0".equals(override)) return false; // an explicit unpin beats the relay's pin
        return pinnedByRelay;
    }

    void setPinned(String conversationId, boolean pinned) {
        prefs.edit().putString("pin:" + conversationId, pinned ? "1" : "0").apply();
    }

    /** The conversation's colour theme, by key. Unknown means DEFAULT. */
    ChatTheme theme(String conversationId) {
        // A missing or unknown key gives the first theme in ChatTheme.ALL.
        return ChatTheme.of(prefs.getString("theme:" + conversationId, "default"));
    }

    void setTheme(String conversationId, String key) {
        prefs.edit().putString("theme:" + conversationId, key).apply();
    }

    /**
     * Read receipts for this chat. Off by default.
     */
    boolean receipts(String conversationId) {
        return prefs.getBoolean("receipts:" + conversationId, false);
    }

    void setReceipts(String conversationId, boolean on) {
        prefs.edit().putBoolean("receipts:" + conversationId, on).apply();
    }

    /**
     * The time of the newest message of a chat YOU have seen. Only ever moves forward.
     */
    long seen(String conversationId) {
        return prefs.getLong("seen:" + conversationId, 0);
    }

    void markSeen(String conversationId, long time) {
        // Only a later time is stored, so an older or equal one arriving late cannot move it back.
        if (time > seen(conversationId)) {
            prefs.edit().putLong("seen:" + conversationId, time).apply();
        }
    }

    /**
     * The read marker stored for a chat. Blank means none.
     */
    String markedRead(String conversationId) {
        return prefs.getString("read:" + conversationId, "");
    }

    void setMarkedRead(String conversationId, String ageLabel) {
        prefs.edit().putString("read:" + conversationId, ageLabel).apply();
    }

    /**
     * Unread: marked unread here, or flagged unread by the relay with a message newer than
     * the newest one seen here.
     */
    boolean unread(org.json.JSONObject conversation) {
        String id = conversation.optString("conversationID");
        if (markedUnread(id)) return true;
        // The relay's flag only counts for a message newer than the newest one we have seen.
        return conversation.optBoolean("unread")
                && seen(id) < PairedProtocol.time(conversation);
    }

    boolean markedUnread(String conversationId) {
        return prefs.getBoolean("unread:" + conversationId, false);
    }

    void setMarkedUnread(String conversationId, boolean unread) {
        prefs.edit().putBoolean("unread:" + conversationId, unread).apply();
    }

    /**
     * Whether a chat is muted.
     */
    boolean muted(String conversationId) {
        return prefs.getBoolean("muted:" + conversationId, false);
    }

    void setMuted(String conversationId, boolean muted) {
        prefs.edit().putBoolean("muted:" + conversationId, muted).apply();
    }

    /**
     * Whether receipts are ON on the LINKED phone. -1 = not asked, 0 = off, 1 = on.
     */
    int phoneReceipts() {
        return prefs.getInt("phone-receipts", -1);
    }

    void setPhoneReceipts(boolean on) {
        prefs.edit().putInt("phone-receipts", on ? 1 : 0).apply();
    }

    /**
     * Whether RCS is on on the LINKED phone. -1 = not asked, 0 = off, 1 = on.
     */
    int phoneRcs() {
        return prefs.getInt("phone-rcs", -1);
    }

    void setPhoneRcs(boolean on) {
        prefs.edit().putInt("phone-rcs", on ? 1 : 0).apply();
    }

    /**
     * Whether receipts can work: -1 unknown, 0 off (either is off), 1 on (both are on).
     */
    int receiptAvailability() {
        // Either side off wins. For example, receipts 1 with RCS -1 gives -1, and receipts 0 with
        // RCS -1 gives 0.
        if (phoneReceipts() == 0 || phoneRcs() == 0) return 0;
        if (phoneReceipts() == 1 && phoneRcs() == 1) return 1;
        return -1;
    }

    /**
     * Until when a chat is snoozed. 0 = not snoozed.
     */
    long snoozedUntil(String conversationId) {
        return prefs.getLong("snooze:" + conversationId, 0);
    }

    boolean snoozed(String conversationId) {
        // A deadline that has passed counts as not snoozed, even though the key is left in place.
        return snoozedUntil(conversationId) > System.currentTimeMillis();
    }

    void setSnooze(String conversationId, long until) {
        var editing = prefs.edit();
        // until <= 0 removes the snooze. Either way the quiet flag is dropped, so an explicit
        // snooze ends quiet mode.
        if (until <= 0) editing.remove("snooze:" + conversationId);
        else editing.putLong("snooze:" + conversationId, until);
        editing.remove("snooze-quiet:" + conversationId).apply();
    }

    /**
     * Snoozed until the chat has been quiet for {@link #QUIET_MS}: every activity pushes
     * the deadline out again.
     */
    boolean untilQuiet(String conversationId) {
        // The flag alone is not enough: once the deadline passes this is false, so activity stops
        // pushing it.
        return prefs.getBoolean("snooze-quiet:" + conversationId, false)
                && snoozed(conversationId);
    }

    void snoozeUntilQuiet(String conversationId) {
        // The deadline starts QUIET_MS from now. Each activity resets it to that time's QUIET_MS
        // later.
        prefs.edit().putBoolean("snooze-quiet:" + conversationId, true)
                .putLong("snooze:" + conversationId, System.currentTimeMillis() + QUIET_MS)
                .apply();
    }

    /** Push the quiet deadline out; only chats snoozed this way have one. */
    void activity(String conversationId) {
        if (untilQuiet(conversationId)) {
            prefs.edit().putLong("snooze:" + conversationId,
                    System.currentTimeMillis() + QUIET_MS).apply();
        }
    }

    /**
     * The conversation's background, by name. Empty means the default.
     */
    String background(String conversationId) {
        return prefs.getString("background:" + conversationId, "");
    }

    void setBackground(String conversationId, String path) {
        // Null or empty removes the key, so background then reads "".
        var editing = path == null || path.isEmpty()
                ? prefs.edit().remove("background:" + conversationId)
                : prefs.edit().putString("background:" + conversationId, path);
        editing.apply();
    }

    /**
     * Forget the settings of every chat.
     */
    void clear() {
        // Also wipes phone-receipts and phone-rcs, which share this store, so both read -1 again.
        prefs.edit().clear().apply();
    }
}
