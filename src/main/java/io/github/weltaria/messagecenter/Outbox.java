package io.github.weltaria.messagecenter;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The durable queue of texts waiting to be sent, kept as one JSON list in outbox.json. Items are
 * {id, chat, text, reply, state, error, created, sentID}; state is waiting, sending, failed or
 * unsure.
 */
final class Outbox {
    static final String WAITING = "waiting", SENDING = "sending", FAILED = "failed", UNSURE = "unsure";
    /**
     * One static lock for every instance: each change reads the whole list and writes it back, so
     * two saves under separate locks could overwrite each other.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;

    Outbox(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "outbox.json"));
    }

    private List<JSONObject> read() {
        String raw;
        // Only a missing file is an empty queue; anything unreadable throws, so the next save
        // never replaces texts that could not be read.
        try { raw = new String(file.readFully(), StandardCharsets.UTF_8); }
        catch (FileNotFoundException missing) { return new ArrayList<>(); }
        catch (Exception failure) { throw new IllegalStateException("The text queue couldn't be read.", failure); }
        try {
            JSONArray array = new JSONArray(raw);
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
            return items;
        } catch (JSONException failure) { throw new IllegalStateException("The text queue needs recovery; it was not discarded.", failure); }
    }

    private void save(List<JSONObject> items) {
        FileOutputStream out = null;
        try {
            // finishWrite swaps the new list in whole; a failed write leaves the old one.
            out = file.startWrite();
            out.write(new JSONArray(items).toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception failure) {
            if (out != null) file.failWrite(out);
            throw new IllegalStateException("The text queue couldn't be saved. Check free space.", failure);
        }
    }

    JSONObject add(String chat, String text, String reply) {
        synchronized (LOCK) {
            try {
                JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("chat", chat)
                        .put("text", text).put("reply", reply == null ? "" : reply).put("state", WAITING)
                        .put("error", "").put("created", System.currentTimeMillis());
                List<JSONObject> items = read();
                items.add(item);
                save(items);
                return item;
            } catch (JSONException failure) { throw new IllegalStateException(failure); }
        }
    }

    /** The oldest waiting item, or null. Items keep the order they were added in. */
    JSONObject next() {
        synchronized (LOCK) {
            for (JSONObject item : read()) if (WAITING.equals(item.optString("state"))) return item;
            return null;
        }
    }

    void setState(String id, String state, String error) {
        change(id, "state", state, "error", error == null ? "" : error);
    }

    /** Keeps the tmp id the bridge returned, by which the sent copy is known when it arrives. */
    void sent(String id, String sentID) {
        change(id, "sentID", sentID);
    }

    private void change(String id, String... keysAndValues) {
        synchronized (LOCK) {
            List<JSONObject> items = read();
            for (JSONObject item : items) if (id.equals(item.optString("id"))) {
                try {
                    for (int i = 0; i < keysAndValues.length; i += 2) item.put(keysAndValues[i], keysAndValues[i + 1]);
                } catch (JSONException failure) { throw new IllegalStateException(failure); }
                save(items);
                return;
            }
        }
    }

    /** True when the stored message is an item's sent copy; that item is then done and removed. */
    boolean arrived(JSONObject message) {
        List<String> ids = ReplyReferences.identities(message);
        if (ids.isEmpty()) return false;
        synchronized (LOCK) {
            List<JSONObject> items = read();
            if (!items.removeIf(item -> ids.contains(item.optString("sentID")))) return false;
            save(items);
            return true;
        }
    }

    void remove(String id) {
        synchronized (LOCK) {
            List<JSONObject> items = read();
            if (items.removeIf(item -> id.equals(item.optString("id")))) save(items);
        }
    }

    /**
     * After a restart: an item left "sending" may already have gone out, so it turns unsure for
     * the user to check rather than going out twice.
     */
    void recover() {
        synchronized (LOCK) {
            List<JSONObject> items = read();
            boolean changed = false;
            for (JSONObject item : items) if (SENDING.equals(item.optString("state"))) {
                try {
                    item.put("state", UNSURE).put("error", "Send outcome unknown: the app stopped while sending.");
                } catch (JSONException failure) { throw new IllegalStateException(failure); }
                changed = true;
            }
            if (changed) save(items);
        }
    }

    /** The items of one chat, oldest first, for the conversation's rows. */
    List<JSONObject> forChat(String chat) {
        synchronized (LOCK) {
            List<JSONObject> items = read();
            items.removeIf(item -> !chat.equals(item.optString("chat")));
            return items;
        }
    }
}
