package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Your local data, saved to one file so it can be put back exactly as you had it.
 *
 * <p>Every preference is written with its <em>type</em>, so a number comes back as a
 * number and not as a string. The {@code paired} store is kept <em>to its allow-list</em>:
 * only the keys in {@link #SETTINGS} are saved and restored.
 *
 * <p>There is a version on the file, and a newer one than we recognise is
 * <em>refused</em>.
 */
final class Backup {

    /** The preference stores that are saved and restored whole. */
    private static final String[] STORES = {
            "starred", "nicknames", "reminders", "scheduled", "chat-settings", "pins", "emoji", "notes"
    };
    /** The keys of {@code paired} that a backup carries. */
    private static final java.util.Set<String> SETTINGS = new java.util.HashSet<>(java.util.Arrays.asList(
            "mention_name", "send_typing", "voice_speed", "undo_send", "undo_send_seconds",
            "link_previews", "full_photos", "auto_copy_codes", "theme", "text_scale",
            "nudge_minutes", "maps_app", "calendar_app", "auto_delete_codes",
            "promotions_separate", "quick_replies", "quick_replies_on", "alert_keywords",
            "autoreply_text", "notification_content", "photo_quality", "photo_text"));

    /**
     * The layout we write. A newer one than this is refused whole, not restored in part.
     */
    static final int VERSION = 1;

    private Backup() {}

    /** What we keep, written down as JSON. */
    static String export(Context context) throws Exception {
        // The file header. On restore only "app" and "backupVersion" are checked; "appVersion" and
        // "created" are written but never read back.
        JSONObject file = new JSONObject()
                .put("app", "Message Center")
                .put("backupVersion", VERSION)
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("created", System.currentTimeMillis());

        JSONObject stored = new JSONObject();
        for (String name : STORES) {
            // Passing null means every key of the store is written, whatever its name.
            stored.put(name, dump(context.getSharedPreferences(name, Context.MODE_PRIVATE), null));
        }
        // Only the allow-listed keys: see SETTINGS.
        stored.put("paired", dump(context.getSharedPreferences("paired", Context.MODE_PRIVATE), SETTINGS));

        file.put("stores", stored);
        // The JSON is indented by two spaces. A serialisation failure throws out of here before
        // anything is returned.
        return file.toString(2);
    }

    /**
     * Put it back. Each saved store is cleared before its entries are written; in
     * {@code paired} only the allow-listed keys are overwritten. Returns how many entries
     * were restored.
     *
     * @throws IllegalArgumentException not one of ours, or a layout newer than we know.
     */
    static int restore(Context context, String file) throws Exception {
        // Malformed text throws here, before any store is touched.
        JSONObject root = new JSONObject(file);
        // optInt gives 0 when backupVersion is missing or not a number, so such a file fails the
        // "< 1" test. Both checks run before any write, so a refused file leaves every store as it
        // was.
        if (!"Message Center".equals(root.optString("app"))
                || root.optInt("backupVersion") < 1) {
            // Not ours: touch nothing.
            throw new IllegalArgumentException("This isn't a Message Center backup file.");
        }
        if (root.optInt("backupVersion") > VERSION) {
            // Refuse, rather than restore part of a backup.
            throw new IllegalArgumentException(
                    "This backup is from a newer version. Update Message Center first.");
        }
        // A file without "stores" throws here, and nothing has been written yet.
        JSONObject stored = root.getJSONObject("stores");

        int restored = 0;
        for (String name : STORES) {
            JSONObject store = stored.optJSONObject(name);
            // A store missing from the file keeps what it has now. Only the stores that are
            // present are replaced.
            if (store == null) continue;
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // Cleared, then written: the restore replaces the store rather than merging.
            SharedPreferences.Editor clear = prefs.edit().clear();
            // The editor applies clear() before its puts when it commits, so the store ends up
            // holding exactly the file's entries.
            restored += load(clear, store, null);
            // commit is synchronous, so the reloads and re-arming below read the restored values.
            clear.commit();
        }
        // Not cleared: only the allow-listed keys are written. See SETTINGS.
        JSONObject settings = stored.optJSONObject("paired");
        if (settings != null) {
            SharedPreferences prefs = context.getSharedPreferences("paired", Context.MODE_PRIVATE);
            // No clear() here. Keys outside SETTINGS, and allow-listed keys absent from the file,
            // keep their current values.
            SharedPreferences.Editor clear = prefs.edit();
            restored += load(clear, settings, SETTINGS);
            clear.commit();
        }

        // Reload the caches and re-arm the alarms for what was restored.
        Nicknames.reload(context);
        // Runs only after both commits, so the alarms are rebuilt from the restored stores.
        Scheduled.rearmAll(context);
        Reminders.rearmAll(context);
        // The total of entries staged across all stores. Skipped entries and entries of unknown
        // type are not counted.
        return restored;
    }

    // ============================ Typed entries ============================

    private static JSONObject dump(SharedPreferences prefs, java.util.Set<String> only)
            throws Exception {
        // Each entry becomes {"t": type, "v": value}, for example an Integer 5 becomes
        // {"t":"i","v":5}. A non-null only keeps just those keys.
        JSONObject store = new JSONObject();
        for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (only != null && !only.contains(entry.getKey())) continue;
            Object value = entry.getValue();
            JSONObject out = new JSONObject();
            if (value instanceof String) {
                out.put("t", "s").put("v", value);
            } else if (value instanceof Boolean) {
                out.put("t", "b").put("v", value);
            } else if (value instanceof Integer) {
                out.put("t", "i").put("v", value);
            } else if (value instanceof Long) {
                out.put("t", "l").put("v", value);
            } else if (value instanceof Float) {
                // JSON has no float type, so it is widened to double here and narrowed back with a
                // cast in load.
                out.put("t", "f").put("v", ((Float) value).doubleValue());
            } else if (value instanceof java.util.Set) {
                JSONArray set = new JSONArray();
                // Each item is written as its string form, and load restores every set as a set of
                // strings.
                for (Object item : (java.util.Set<?>) value) set.put(String.valueOf(item));
                out.put("t", "set").put("v", set);
            } else {
                // Entries of any other type are left out of the file, so a restore drops them.
                continue; // A type we don't write.
            }
            store.put(entry.getKey(), out);
        }
        return store;
    }

    /**
     * Stages entries into the editor; the caller commits. A null only takes every key. Returns how
     * many were staged.
     */
    private static int load(SharedPreferences.Editor edit, JSONObject store,
                            java.util.Set<String> only) {
        int n = 0;
        for (java.util.Iterator<String> it = store.keys(); it.hasNext(); ) {
            String key = it.next();
            if (only != null && !only.contains(key)) continue; // An allow-listed restore.
            JSONObject in = store.optJSONObject(key);
            if (in == null) continue; // A corrupt entry is skipped, not fatal.
            switch (in.optString("t")) {
                // Missing or unreadable values fall back to the opt* defaults: "", false, 0, 0L,
                // or NaN for a float.
                case "s": edit.putString(key, in.optString("v")); break;
                case "b": edit.putBoolean(key, in.optBoolean("v")); break;
                case "i": edit.putInt(key, in.optInt("v")); break;
                case "l": edit.putLong(key, in.optLong("v")); break;
                case "f": edit.putFloat(key, (float) in.optDouble("v")); break;
                case "set":
                    java.util.Set<String> set = new java.util.HashSet<>();
                    JSONArray list = in.optJSONArray("v");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) set.add(list.optString(i));
                    }
                    // A set whose array is missing is restored as an empty set rather than
                    // skipped.
                    edit.putStringSet(key, set);
                    break;
                // continue jumps past n++, so unknown types are not counted.
                default: continue; // Unknown type, doesn't count.
            }
            n++;
        }
        return n;
    }
}
