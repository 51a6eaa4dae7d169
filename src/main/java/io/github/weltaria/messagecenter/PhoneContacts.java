/*
 * Queries the contacts provider's phone rows in contact sort order, returning empty results when
 * READ_CONTACTS is not granted. all builds a flat list of name and number pairs with duplicates
 * removed, while people passes raw rows with contact ids to ContactPeople.group. Every column is
 * read through text, which turns null into an empty string and trims it.
 */
package io.github.weltaria.messagecenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reads phone numbers from the address book when the contacts permission is granted. */
final class PhoneContacts {
    static final class Entry {
        final String name, number, formatted, label;

        Entry(String name, String number, String formatted, String label) {
            this.name = name;
            this.number = number;
            this.formatted = formatted;
            this.label = label;
        }
    }

    static boolean allowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static List<Entry> all(Context context) {
        List<Entry> out = new ArrayList<>();
        if (!allowed(context)) return out;
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL};
        // The key is the name plus the chosen number, so a number listed twice under one name is
        // kept once, with the label of its first row.
        Set<String> seen = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = text(cursor, 0), number = text(cursor, 1), normalized = text(cursor, 2);
                // Prefers the provider's normalized number, then ChatText.normalizeNumber, then
                // the bare digits if there are at least three; rows with none of these are
                // dropped.
                String formatted = !normalized.isEmpty() ? normalized
                        : ChatText.normalizeNumber(number);
                if (formatted.isEmpty() && ChatText.digits(number).length() >= 3) formatted = ChatText.digits(number);
                if (formatted.isEmpty() || !seen.add(name + "\n" + formatted)) continue;
                // A null TYPE is read as TYPE_OTHER; the LABEL column supplies the text for custom
                // types.
                CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        context.getResources(), cursor.isNull(3) ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                                : cursor.getInt(3), text(cursor, 4));
                // A blank name is replaced by the stored number; the chosen number goes into
                // Entry.number and the stored text into Entry.formatted.
                out.add(new Entry(name.isEmpty() ? number : name, formatted, number,
                        type == null ? "" : type.toString()));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static List<ContactPeople.Person> people(Context context) {
        List<ContactPeople.Row> rows = new ArrayList<>();
        if (!allowed(context)) return new ArrayList<>();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL};
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC, "
                        + ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC")) {
            if (cursor == null) return new ArrayList<>();
            while (cursor.moveToNext()) {
                CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        context.getResources(), cursor.isNull(4) ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                                : cursor.getInt(4), text(cursor, 5));
                // A missing CONTACT_ID becomes -1; numbers are passed as stored and as normalized,
                // leaving the choice to ContactPeople.
                rows.add(new ContactPeople.Row(cursor.isNull(0) ? -1 : cursor.getLong(0), text(cursor, 1),
                        text(cursor, 2), text(cursor, 3), type == null ? "" : type.toString()));
            }
        } catch (Exception ignored) {
        }
        return ContactPeople.group(rows);
    }

    private static String text(Cursor cursor, int index) {
        String value = cursor.isNull(index) ? null : cursor.getString(index);
        return value == null ? "" : value.trim();
    }

    private PhoneContacts() {
    }
}
