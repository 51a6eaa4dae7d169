package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up given names from Android Contacts for a sender's phone number.
 * A participant who is not in Contacts gets "" rather than a made-up name.
 *
 * <p>Requires android.permission.READ_CONTACTS. Returns "" - not an
 * exception - if the permission was never granted.
 */
final class GivenNames {
    private static volatile Context app;

    static void init(Context c) {
        // Keeps the application context rather than the caller's, and the first init() wins.
        if (app == null) app = c.getApplicationContext();
    }

    /** Number -> given name, memoized for process lifetime. Misses and
     *  lookup failures are cached as "". */
    private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /** @return the contact's first name, or "" when unknown/unpermitted. */
    static String get(String e164) {
        Context a = app;
        if (a == null || e164 == null || e164.isEmpty()) return "";
        // Permission is checked before the cache, so once it is revoked even cached names come
        // back as "".
        if (a.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return "";

        String cached = cache.get(e164);
        // A cached "" counts as a hit, so a miss is not queried again until forget().
        if (cached != null) return cached;

        String name = "";
        // Any provider failure leaves the name as it is; the result is
        // cached below either way.
        try {
            // Uri.encode escapes '+' and other characters in the number before it joins the path.
            Uri lookup = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(e164));
            try (Cursor c = a.getContentResolver().query(lookup,
                    new String[] {ContactsContract.PhoneLookup._ID}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    // Only the first matching contact is used.
                    long contactId = c.getLong(0);
                    // The structured given name, not the display name.
                    try (Cursor nm = a.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME},
                            ContactsContract.Data.CONTACT_ID + "=? AND "
                                    + ContactsContract.Data.MIMETYPE + "=?",
                            new String[] {String.valueOf(contactId),
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
                        if (nm != null && nm.moveToFirst() && nm.getString(0) != null) {
                            name = nm.getString(0).trim();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The name is cached even when the lookup threw, so a failing provider is not retried.
        cache.put(e164, name);
        return name;
    }

    /**
     * Drop the whole given-name cache so the next get() re-queries Android
     * Contacts.
     */
    static void forget() {
        cache.clear();
    }
}
