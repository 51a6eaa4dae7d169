package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pinned messages within a chat, kept on this phone as a JSON array per conversation,
 * newest first.
 *
 * <p>Capped at {@link #MAX}: the oldest pins fall off.
 */
final class ChatPins {

    static final int MAX = 5;

    private final SharedPreferences prefs;

    ChatPins(Context context) {
        prefs = context.getSharedPreferences("pins", Context.MODE_PRIVATE);
    }

    /** Pinned in this chat, newest first. Unreadable data gives an empty list. */
    synchronized List<JSONObject> list(String conversationID) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list. If an element fails to parse, the
            // list stops there and keeps the elements read before it.
            JSONArray array = new JSONArray(prefs.getString(conversationID, "[]"));
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    synchronized boolean has(String conversationID, String messageID) {
        for (JSONObject pin : list(conversationID)) {
            if (messageID.equals(pin.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Pin. Returns whether older pins were dropped to stay within {@link #MAX}.
     */
    synchronized boolean pin(String conversationID, String messageID, String text, long time) {
        List<JSONObject> pins = list(conversationID);
        // Pinning a message again moves it to the front instead of duplicating it.
        pins.removeIf(pin -> messageID.equals(pin.optString("id")));
        try {
            pins.add(0, new JSONObject()
                    .put("id", messageID).put("text", text).put("at", time)
                    .put("pinned", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        boolean tooMany = false;
        // Newest is at index 0, so the oldest are cut from the end. For example, a sixth pin drops
        // the last one and returns true.
        while (pins.size() > MAX) {
            pins.remove(pins.size() - 1);
            tooMany = true;
        }
        save(conversationID, pins);
        return tooMany;
    }

    synchronized void unpin(String conversationID, String messageID) {
        List<JSONObject> pins = list(conversationID);
        if (pins.removeIf(pin -> messageID.equals(pin.optString("id")))) {
            save(conversationID, pins);
        }
    }

    /** Forget all pins of a chat. */
    synchronized void clear(String conversationID) {
        prefs.edit().remove(conversationID).apply();
    }

    private void save(String conversationID, List<JSONObject> pins) {
        // An empty list removes the key rather than storing "[]".
        if (pins.isEmpty()) {
            prefs.edit().remove(conversationID).apply();
            return;
        }
        org.json.JSONArray array = new org.json.JSONArray();
        for (JSONObject pin : pins) array.put(pin);
        prefs.edit().putString(conversationID, array.toString()).apply();
    }
}
