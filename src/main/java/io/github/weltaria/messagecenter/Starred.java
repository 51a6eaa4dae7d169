/*
 * Keeps starred messages in a private shared-preferences file, one entry per message id holding a
 * JSON wrapper with the message and the time it was starred. toggle adds or removes an entry, has
 * checks membership, and all reads every entry back with the most recently starred first.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Starred messages, kept in shared preferences by message id together with the time they were starred. */
final class Starred {
    private final SharedPreferences prefs;

    Starred(Context c) { prefs = c.getSharedPreferences("starred", Context.MODE_PRIVATE); }

    /**
     * An empty id is never reported as starred, in line with toggle, which ignores messages
     * without an id.
     */
    boolean has(String messageId) { return !messageId.isEmpty() && prefs.contains(messageId); }

    void toggle(JSONObject message) {
        String id = message.optString("messageID");
        if (id.isEmpty()) return;
        if (has(id)) { prefs.edit().remove(id).apply(); return; }
        JSONObject wrapped = new JSONObject();
        try {
            wrapped.put("message", message).put("starred", System.currentTimeMillis());
        } catch (Exception ignored) {}
        prefs.edit().putString(id, wrapped.toString()).apply();
    }

    List<JSONObject> all() {
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try { out.add(new JSONObject(String.valueOf(entry.getValue()))); }
            catch (Exception ignored) {}
        }
        // Entries that failed to parse were skipped above; sorting is by star time descending, and
        // a missing time reads as 0, which puts it last.
        out.sort((a, b) -> Long.compare(b.optLong("starred"), a.optLong("starred")));
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject wrapper : out) {
            JSONObject message = wrapper.optJSONObject("message");
            if (message != null) messages.add(message);
        }
        return messages;
    }
}
