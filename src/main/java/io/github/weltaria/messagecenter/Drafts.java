/*
 * Stores one draft string per chat key in a private preferences file; null or empty keys are
 * ignored, and saving empty or null text deletes the entry so blank drafts are not kept.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

// Unsent text, kept per chat in its own preferences file.
final class Drafts {
    static final String FILE = "drafts";
    private final SharedPreferences prefs;

    Drafts(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    String getOrDefault(String key, String fallback) {
        return key == null || key.isEmpty() ? fallback : prefs.getString(key, fallback);
    }

    void put(String key, String value) {
        if (key == null || key.isEmpty()) return;
        // Reads the current value so unchanged text and already-absent drafts cause no write.
        String existing = prefs.getString(key, "");
        if (value == null || value.isEmpty()) {
            if (!existing.isEmpty()) prefs.edit().remove(key).apply();
        } else if (!value.equals(existing)) {
            prefs.edit().putString(key, value).apply();
        }
    }

    void remove(String key) {
        if (key == null || key.isEmpty()) return;
        prefs.edit().remove(key).apply();
    }

    /**
     * Callers get the same instance, so their edits and these methods share one store.
     */
    SharedPreferences prefs() {
        return prefs;
    }
}
