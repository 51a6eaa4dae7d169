/*
 * Checks, under Robolectric with the app's own context, how Backup.export and Backup.restore carry
 * shared preferences through a JSON string, and how the Notes helpers handle tags, search,
 * snippets, file names, keys and sorting. The backup test fills several stores, exports them,
 * changes the stores, restores, and then checks both the values and their types. It ends by
 * raising backupVersion to show that a newer backup is refused.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules backups and notes rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void aBackupKeepsTypesAndOnlyTheAllowedSettings() throws Exception {
        SharedPreferences paired = app.getSharedPreferences("paired", 0), stars = app.getSharedPreferences("starred", 0);
        paired.edit().putInt("nudge_minutes", 60).putBoolean("full_photos", true).putString("enabled-secret", "x").commit();
        app.getSharedPreferences("emoji", 0).edit().putFloat("scale", 1.5f).putStringSet("set", Set.of("a", "b")).commit();
        stars.edit().putString("m1", "{}").commit();
        String file = Backup.export(app);
        assertFalse(file.contains("enabled-secret"));
        paired.edit().clear().putString("enabled-secret", "kept").commit();
        stars.edit().putString("m2", "{}").commit();
        // At least five values come back: nudge_minutes, full_photos, scale, set and m1. The
        // enabled-secret key was kept out of the export.
        assertTrue(Backup.restore(app, file) >= 5);
        assertEquals(60, paired.getInt("nudge_minutes", 0));
        assertTrue(paired.getBoolean("full_photos", false));
        // Keys outside the allow-list are left alone; whole stores are replaced.
        assertEquals("kept", paired.getString("enabled-secret", ""));
        assertFalse(stars.contains("m2"));
        assertEquals(1.5f, app.getSharedPreferences("emoji", 0).getFloat("scale", 0), 0f);
        assertEquals(Set.of("a", "b"), app.getSharedPreferences("emoji", 0).getStringSet("set", null));
        // Setting backupVersion one past Backup.VERSION must make restore throw
        // IllegalArgumentException. Reaching the next AssertionError fails the test.
        String newer = new JSONObject(file).put("backupVersion", Backup.VERSION + 1).toString();
        try {
            Backup.restore(app, newer);
            throw new AssertionError("a newer backup was taken");
        } catch (IllegalArgumentException refused) {
            assertEquals("This backup is from a newer version. Update Message Center first.", refused.getMessage());
        }
    }

    @Test public void notesAreTaggedSearchedAndShownBriefly() {
        // The leading # is dropped, and "A" is dropped as a repeat of "a" that differs only in
        // case. The first spelling is the one kept.
        assertEquals(List.of("a", "b"), Notes.splitTags("a, #b, A"));
        Notes.Note note = new Notes.Note("n1", "Dinner at Luigi's\nbring the menu", 5);
        note.tags = Notes.splitTags("Food, plans");
        note.source = "Alex";
        assertTrue(Notes.matches(note, "luigi alex"));
        // A #word is matched against tags by prefix, so "#foo" finds Food. "#dinner" fails even
        // though the text holds "Dinner".
        assertTrue(Notes.matches(note, "#foo"));
        assertFalse(Notes.matches(note, "#dinner"));
        assertTrue(Notes.hasTag(note, "PLANS"));
        assertEquals("bring the menu", Notes.snippet(note.text, "menu"));
        assertEquals("a\nb", Notes.appended("a \n", " b "));
        assertEquals("2-my_photo_1_.jpg", Notes.fileName("my photo (1).jpg", 2));
        assertEquals("g:c2", Notes.groupKey("c2"));
        // Only 6505550101 is kept; the punctuation and the leading country code 1 are removed.
        assertEquals("p:6505550101", Notes.personKey("+1 (650) 555-0101"));
        Notes.Note pinned = new Notes.Note("n2", "old", 1);
        pinned.pinned = true;
        // The pinned note sorts first even though it is listed second.
        assertEquals("n2", Notes.sorted(List.of(note, pinned)).get(0).id);
        assertEquals(List.of("Food", "plans"), Notes.tagsOf(List.of(note)));
    }
}
