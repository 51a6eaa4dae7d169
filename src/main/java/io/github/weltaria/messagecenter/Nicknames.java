package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User-set names for participants, keyed by the last ten digits of their
 * number.
 */
final class Nicknames {
  private Nicknames() {
  }

  private static final Map<String, String> names =
          new ConcurrentHashMap<>();

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("nicknames", Context.MODE_PRIVATE);
  }

  private static volatile boolean loaded;

  /** Reads the stored names once. */
  static void load(Context context) {
    // Double-checked: the volatile flag lets the fast path skip the lock once the map is filled.
    if (loaded) return;

    synchronized (Nicknames.class) {
      if (loaded) return;

      for (var entry : prefs(context).getAll().entrySet()) {
        // Non-string preference values are ignored.
        if (entry.getValue() instanceof String) {
          names.put(
                  entry.getKey(), (String) entry.getValue());
        }
      }
      loaded = true;
    }
  }

  /** The last ten digits, so number formatting does not matter. */
  static String key(String number) {
    var digits = ChatText.digits(number == null ? "" : number);
    // For example "+1 (555) 123-4567" gives digits "15551234567" and key "5551234567".
    return digits.length() > 10
            ? digits.substring(digits.length() - 10) : digits;
  }

  /** Drops the cached names and reads them again. */
  static void reload(Context context) {
    // Clearing and resetting the flag under the load lock keeps a concurrent load from seeing a
    // half-cleared map as loaded.
    synchronized (Nicknames.class) {
      names.clear();
      loaded = false;
    }
    load(context);
  }

  static String get(String number) {
    var key = key(number);

    var name = key.isEmpty() ? "" : names.get(key);
    return name == null ? "" : name;
  }

  /** A blank name removes the entry rather than renaming to nothing. */
  static void set(Context context, String number, String name) {
    var key = key(number);
    // A number without digits has no key and cannot hold a nickname.
    if (key.isEmpty()) return;

    var trimmed = name == null ? "" : name.trim();
    if (trimmed.isEmpty()) {
      names.remove(key);
      prefs(context).edit().remove(key).apply();
    } else {
      names.put(key, trimmed);
      prefs(context).edit().putString(key, trimmed).apply();
    }
  }
}
