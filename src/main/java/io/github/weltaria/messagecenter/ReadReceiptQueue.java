/*
 * Keeps at most one read-receipt request per chat in a single JSON object, persisted through
 * Storage and keyed by chat ID plus a "_revision" counter. viewed records or replaces a chat's
 * request. next and retryDelay pick the due work or the wait until it. accepted and failed report
 * outcomes, matched by message ID and revision, so a result for a request replaced since then
 * changes nothing. Each operation runs load, change, save under one lock.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

/** One latest-visible read-receipt request per chat. */
final class ReadReceiptQueue {
    /**
     * The lock is static, so every instance shares it and read-modify-write cycles never
     * interleave, even across instances.
     */
    private static final Object LOCK = new Object();
    private final Storage storage;

    interface Storage {
        String read();
        void write(String value);
    }

    ReadReceiptQueue(Context context) {
        this(preferences(context));
    }

    ReadReceiptQueue(Storage storage) {
        this.storage = storage;
    }

    private static Storage preferences(Context context) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next read under LOCK sees the change.
        SharedPreferences prefs = context.getSharedPreferences("read-receipt-requests", Context.MODE_PRIVATE);
        return new Storage() {
            public String read() {
                return prefs.getString("state", "{}");
            }

            public void write(String value) {
                prefs.edit().putString("state", value).apply();
            }
        };
    }

    /**
     * Unreadable or non-object text gives an empty queue, and the next save then writes over the
     * stored value.
     */
    private JSONObject load() {
        try {
            return new JSONObject(storage.read());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private void save(JSONObject value) {
        storage.write(value.toString());
    }

    /**
     * Wraps JSONException, which is checked, in an unchecked exception so the many put calls need
     * no try block.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Goes through text so the caller gets an object detached from the loaded queue.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    private static List<String> keys(JSONObject object) {
        List<String> result = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) result.add(iterator.next());
        return result;
    }

    /** Only incoming, undeleted messages with an ID and a body get a receipt. */
    static boolean eligible(JSONObject message, JSONObject conversation) {
        String status = PairedProtocol.status(message);
        return !message.optString("messageID").isEmpty()
                && !PairedProtocol.outgoing(message, conversation)
                && !status.contains("TOMBSTONE") && !status.contains("DELETED")
                && !PairedProtocol.body(message).isEmpty();
    }

    /** Replaces an older request for the chat. */
    boolean viewed(JSONObject conversation, JSONObject message, boolean forceResend) {
        // Returns true only when the stored request was written.
        if (conversation == null || message == null || !eligible(message, conversation)) return false;
        String chatId = conversation.optString("conversationID");
        String messageId = message.optString("messageID");
        if (chatId.isEmpty() || !chatId.equals(message.optString("conversationID"))) return false;
        synchronized (LOCK) {
            JSONObject queue = load();
            JSONObject current = queue.optJSONObject(chatId);
            long time = PairedProtocol.time(message);
            String kind = PairedProtocol.kind(message, conversation);
            if (current != null) {
                // A message older than the stored one never replaces it, but one with an equal
                // time does.
                if (time < current.optLong("time")) return false;
                if (!forceResend && messageId.equals(current.optString("messageID")) && kind.equals(current.optString("kind"))) return false;
            }
            JSONObject updated = new JSONObject();
            put(updated, "chat", chatId);
            put(updated, "messageID", messageId);
            put(updated, "time", time); put(updated, "kind", kind);
            // The queue-wide counter gives each new request a larger revision than any before it;
            // accepted and failed compare against this value.
            long revision = queue.optLong("_revision") + 1;
            put(queue, "_revision", revision);
            put(updated, "revision", revision);
            // A replacement starts over: unsubmitted, with zero attempts and due at once.
            put(updated, "submitted", false); put(updated, "attempts", 0);
            put(updated, "nextAttempt", 0);
            put(queue, chatId, updated); save(queue); return true;
        }
    }

    JSONObject get(String chatId) {
        synchronized (LOCK) {
            JSONObject value = load().optJSONObject(chatId);
            return value == null ? null : copy(value);
        }
    }

    /** Returns zero when work is ready now, a future delay, or -1 when no work can run. */
    long retryDelay(long now, int sessionGeneration, Predicate<String> polledChat) {
        synchronized (LOCK) {
            JSONObject queue = load();
            long result = Long.MAX_VALUE;
            for (String chat : keys(queue)) {
                JSONObject value = queue.optJSONObject(chat);
                // The "_revision" entry is a number, so optJSONObject returns null and it is
                // skipped, like submitted and unpolled chats.
                if (value == null || value.optBoolean("submitted") || !polledChat.test(chat)) continue;
                // With sessionGeneration 0, RCS requests cannot run and do not count as work.
                if (sessionGeneration == 0 && "RCS".equals(value.optString("kind"))) continue;
                // For example, entries due at now+3000 and now-500 give min(3000, 0) = 0. If no
                // entry qualifies, the result stays Long.MAX_VALUE and is reported as -1.
                result = Math.min(result, Math.max(0, value.optLong("nextAttempt") - now));
            }
            return result == Long.MAX_VALUE ? -1 : result;
        }
    }

    void cancel(String chatId) {
        synchronized (LOCK) {
            JSONObject queue = load(); queue.remove(chatId); save(queue);
        }
    }

    /**
     * This also resets the revision counter, so the next viewed call starts again at revision 1.
     */
    void clear() { synchronized (LOCK) { storage.write("{}"); } }

    /** Drops requests for chats the poller no longer follows and returns the oldest due request. */
    JSONObject next(long now, int sessionGeneration, Predicate<String> polledChat) {
        synchronized (LOCK) {
            JSONObject queue = load(); List<String> obsolete = new ArrayList<>();
            JSONObject best = null;
            for (String chat : keys(queue)) {
                JSONObject value = queue.optJSONObject(chat); if (value == null) continue;
                if (!polledChat.test(chat)) {
                    obsolete.add(chat); continue;
                }
                // Among due entries the smallest message time wins; on a tie, the key seen first
                // stays.
                if (value.optBoolean("submitted") || value.optLong("nextAttempt") > now) continue;
                if (sessionGeneration == 0 && "RCS".equals(value.optString("kind"))) continue;
                if (best == null || value.optLong("time") < best.optLong("time")) best = value;
            }
            for (String chat : obsolete) queue.remove(chat);
            // Saves only when obsolete chats were removed, so a plain lookup writes nothing.
            if (!obsolete.isEmpty()) save(queue);
            return best == null ? null : copy(best);
        }
    }

    void accepted(String chatId, String messageId, long revision, long requestedAt) {
        synchronized (LOCK) {
            JSONObject queue = load(); JSONObject value = queue.optJSONObject(chatId);
            // A result for a message or revision no longer stored is ignored.
            if (value == null || !messageId.equals(value.optString("messageID")) || value.optLong("revision") != revision) return;
            put(value, "submitted", true); put(value, "requestedAt", requestedAt);
            put(value, "error", ""); put(value, "nextAttempt", 0); save(queue);
        }
    }

    void failed(String chatId, String messageId, long revision, String error, long now) {
        synchronized (LOCK) {
            JSONObject queue = load(); JSONObject value = queue.optJSONObject(chatId);
            if (value == null || !messageId.equals(value.optString("messageID")) || value.optLong("revision") != revision) return;
            int attempts = value.optInt("attempts");
            // The delay doubles from 5 s: attempts 0 to 4 give 5, 10, 20, 40 and 80 s. From
            // attempt 5 on, the 160 s value is capped at 120 s, and Math.min(5, attempts) bounds
            // the shift.
            long delay = Math.min(120_000L, 5_000L * (1L << Math.min(5, attempts)));
            put(value, "attempts", attempts + 1); put(value, "error", error);
            put(value, "nextAttempt", now + delay); save(queue);
        }
    }

    void googleEnabled() {
        synchronized (LOCK) {
            JSONObject queue = load();
            for (String chat : keys(queue)) {
                JSONObject value = queue.optJSONObject(chat);
                if (value == null || !"RCS".equals(value.optString("kind"))) continue;
                // Each RCS entry gets its own new revision, so results for its earlier submission
                // are discarded. Attempts keep their old count.
                long revision = queue.optLong("_revision") + 1; put(queue, "_revision", revision);
                put(value, "revision", revision); put(value, "submitted", false);
                put(value, "nextAttempt", 0); put(value, "error", "");
            }
            save(queue);
        }
    }

    /**
     * Checks run in a fixed order and the first that applies wins. For example, an RCS receipt
     * with generation 1, not submitted, chat connected and an empty error gives "queued"; the same
     * receipt with an error gives "retrying".
     */
    static String state(JSONObject receipt, boolean feature, boolean chatConnected, int sessionGeneration) {
        if (!feature) return "off";
        if (receipt == null) return "no_message";
        if (!"RCS".equals(receipt.optString("kind"))) return "sms";
        if (sessionGeneration == 0) return "google_off";
        if (receipt.optBoolean("submitted")) return "accepted";
        if (!chatConnected) return "waiting";
        return receipt.optString("error").isEmpty() ? "queued" : "retrying";
    }
}
