/*
 * Checks the settings screen, busy auto-reply, backup and restore, problem reports, notes and new
 * chats on the paired client. Most tests connect through the inherited open and connect helpers,
 * open Settings from More, then press the labelled lines and answer the dialogs. Each change is
 * checked in the stores the app reads, such as the paired preferences or the static helpers. File
 * pickers are answered by giving the screen a result for the activity it just started. The press
 * helper idles the main looper after each button so that the button's work is finished before the
 * next check.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs H1–H5 and C6: settings, busy auto-reply, backup, problem reports, notes and new chats. */
@RunWith(RobolectricTestRunner.class)
public class PairedToolsTest extends PairedHost {

    /**
     * Any activity's decor view is where these tests start view searches.
     */
    static View root(Activity screen) { return screen.getWindow().getDecorView(); }

    /**
     * Returns the decor view of the most recently shown dialog, so the dialog in question must be
     * the last one opened.
     */
    static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so the click's effects land
     * before the caller checks them.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the client, connects it and goes to More, Settings, returning the activity that now
     * shows the settings list.
     */
    PairedActivity settings() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        tap(root(screen), "More");
        pick("Settings");
        return screen;
    }

    @Test public void h1_settingsAreKeptUnderTheKeysTheAppReads() throws Exception {
        // A per-chat rule is set before Settings opens, so the summary can count exactly one chat
        // with its own rule.
        NotificationPrivacy.setOwn(app, "c2", NotificationPrivacy.NONE);
        android.content.pm.ResolveInfo maps = new android.content.pm.ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "com.example.trails";
        maps.activityInfo.name = "com.example.trails.Map";
        maps.nonLocalizedLabel = "Trail Maps";
        // Registers an app that answers geo intents, so Trail Maps is offered in the Maps app
        // list.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")), maps);
        PairedActivity screen = settings();
        SharedPreferences prefs = app.getSharedPreferences("paired", 0);
        PairedDetailsTest.line(screen, "Notification content").performClick();
        pick("Name only");
        assertEquals(NotificationPrivacy.NAME, NotificationPrivacy.mode(app));
        assertTrue(PairedDetailsTest.line(screen, "Notification content").getText().toString().endsWith("1 chat has its own rule"));
        PairedDetailsTest.line(screen, "Copy codes automatically").performClick();
        // A single press on the line turns automatic code copying off.
        assertFalse(PairedService.autoCopyCodes(app));
        PairedDetailsTest.line(screen, "Alert keywords").performClick();
        // The keyword answer has an empty entry and trailing space; it is saved trimmed, without
        // the empty entry.
        PairedDetailsTest.answer("pizza,, dinner ");
        assertEquals("pizza, dinner", prefs.getString("alert_keywords", ""));
        PairedDetailsTest.line(screen, "Needs-reply nudges").performClick();
        pick("Every hour");
        // Every hour is kept as 3,600,000 ms, the number of milliseconds in one hour.
        assertEquals(3_600_000L, Nudges.interval(app));
        PairedDetailsTest.line(screen, "Photo and video quality").performClick();
        // The option label includes VideoPlan's description of the fast plan, so it changes if
        // that text changes.
        pick("Fast · " + VideoPlan.describe("fast"));
        assertEquals("fast", prefs.getString("photo_quality", ""));
        PairedDetailsTest.line(screen, "Send typing").performClick();
        assertFalse(prefs.getBoolean("send_typing", true));
        PairedDetailsTest.line(screen, "Maps app").performClick();
        pick("Trail Maps");
        assertEquals("com.example.trails", prefs.getString("maps_app", ""));
        // The line shows its title and the chosen app's label, one on each line.
        assertEquals("Maps app\nTrail Maps", PairedDetailsTest.line(screen, "Maps app").getText().toString());
    }

    @Test public void h2_busyAnswersALiveTextOnceAndTheTileTurnsItOff() throws Exception {
        PairedActivity screen = settings();
        PairedDetailsTest.line(screen, "Auto-reply text").performClick();
        PairedDetailsTest.answer("In a meeting, back at 3");
        PairedDetailsTest.line(screen, "Busy auto-reply").performClick();
        pick("For 1 hour");
        // Once on, the line's summary says when the busy period ends.
        assertTrue(PairedDetailsTest.line(screen, "Busy auto-reply").getText().toString().contains("On until "));
        Phone.otherSide("text", "c1", "Are you free?");
        // The first live text is answered once with the saved auto-reply text.
        waitFor("the auto-reply", () -> PairedTest.sent("c1", "In a meeting, back at 3"));
        Phone.otherSide("text", "c1", "Hello?");
        waitFor("the second text", () -> PairedService.sharedStore().chat("c1").toString().contains("Hello?"));
        // The idle lets any reply to the second text be sent before the count, so a second reply
        // would be caught.
        shadowOf(Looper.getMainLooper()).idle();
        long replies = PairedService.sharedStore().messages("c1", 20).stream()
                .filter(m -> PairedProtocol.text(m).equals("In a meeting, back at 3")).count();
        assertEquals(1, replies);
        // Clicking the busy tile clears the end time to 0, which turns busy mode off.
        Robolectric.buildService(BusyTile.class).create().get().onClick();
        assertEquals(0, PairedService.autoReplyUntil(app));
    }

    @Test public void h3_aBackupBringsANicknameAndASettingBackAndAStrangeFileIsRefused() throws Exception {
        PairedActivity screen = settings();
        Nicknames.set(app, "+16505550101", "Ally");
        // Switching link previews off gives the backup a changed setting to bring back.
        PairedDetailsTest.line(screen, "Link previews").performClick();
        File backup = File.createTempFile("backup", ".json");
        PairedDetailsTest.line(screen, "Back up").performClick();
        // Answers the save picker with a temporary file; the backup is written once that file is
        // no longer empty.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        waitFor("the backup", () -> backup.length() > 0);

        // A cleared app.
        app.getSharedPreferences("nicknames", 0).edit().clear().commit();
        app.getSharedPreferences("paired", 0).edit().remove("link_previews").commit();
        // Reload makes the nickname helper read the cleared store instead of what it held in
        // memory.
        Nicknames.reload(app);
        PairedDetailsTest.line(screen, "Restore").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The restore reports in a dialog whose message begins with Restored.
        waitFor("the restore", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Restored "));
        assertEquals("Ally", Nicknames.get("+16505550101"));
        assertFalse(app.getSharedPreferences("paired", 0).getBoolean("link_previews", true));

        File strange = File.createTempFile("strange", ".json");
        // Valid JSON from another app is refused by the app field, with a message saying so.
        Files.writeString(strange.toPath(), "{\"app\":\"Something else\"}");
        PairedDetailsTest.line(screen, "Restore").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(strange)));
        waitFor("the refusal", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("This isn't a Message Center backup file."));
    }

    @Test public void h4_aProblemReportCarriesTheStatusAndTheFileThatWouldNotOpen() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        File bad = new File(MediaCache.dir(app), "bad.jpg");
        Files.writeString(bad.toPath(), "<html>");
        // Records the file that would not open with a reason, so the report can include it.
        Diagnostics.badFile(bad, "a web page");
        tap(root(screen), "More");
        pick("Report a problem");
        find(dialog(), EditText.class, null).setText("Photo won't open");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the report", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The report goes out as a chooser whose inner intent carries the zip as its stream.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri report = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The zip is read from the media cache folder under the shared URI's last path segment.
        try (ZipFile zip = new ZipFile(new File(MediaCache.dir(app), report.getLastPathSegment()))) {
            String about = new String(zip.getInputStream(zip.getEntry("about.txt")).readAllBytes());
            assertTrue(about.contains("What happened: Photo won't open") && about.contains("Status: Connected to Google Messages"));
            // The unreadable file is inside under a prefixed name.
            assertNotNull(zip.getEntry("file-that-would-not-open-bad.jpg"));
        }
    }

    @Test public void h5_notesFromAMessageAreTaggedPinnedFoundAndCarryFiles() throws Exception {
        PairedActivity screen = chat("c1");
        find(root(screen), TextView.class, "Are we still on for tonight?").performLongClick();
        // The first Save to note makes a new note; the second offers to add the photo message to
        // that note.
        pick("Save to note");
        find(root(screen), TextView.class, "Here's the menu 📸").performLongClick();
        pick("Save to note");
        pick("Add to: Are we still on for tonight?");
        screen.onBackPressed();
        tap(root(screen), "More");
        pick("Notes");
        // Notes are listed as the contact name over the note's first line.
        tap(root(screen), "Alex Morgan\nAre we still on for tonight?");
        EditText[] fields = {find(dialog(), EditText.class, null), null};
        assertEquals("Are we still on for tonight?\nHere's the menu 📸", fields[0].getText().toString());
        ((EditText) ((android.view.ViewGroup) fields[0].getParent()).getChildAt(1)).setText("dinner, #Plans");
        find(dialog(), android.widget.CheckBox.class, "Pin to the top").performClick();
        File menu = new File(MediaCache.dir(app), "menu.txt");
        Files.writeString(menu.toPath(), "lasagna");
        tap(dialog(), "Add an attachment");
        // The attachment picker is answered with a content URI for a file in the media cache.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(MediaProvider.uri(menu, "menu.txt")));
        press(AlertDialog.BUTTON_POSITIVE);
        Notes.Note kept = new Notes(app).list(Notes.personKey("+16505550101")).get(0);
        // The typed tags are kept without the hash mark, in the typed order.
        assertEquals(java.util.List.of("dinner", "Plans"), kept.tags);
        assertTrue(kept.pinned);
        assertEquals(1, kept.attachments.size());
        // A typed "#" word is found within a tag.
        find(root(screen), EditText.class, null).setText("#din");
        // A pinned note with tags and one attachment shows a pin, its tags and a paperclip count
        // in its list entry.
        assertNotNull(find(root(screen), TextView.class, "📌 Alex Morgan\nAre we still on for tonight?\n#dinner #Plans\n📎 1"));
        // Tapping a tag filters the list to notes with that tag.
        tap(root(screen), "#Plans");
        assertNotNull(find(root(screen), TextView.class, "📌 Alex Morgan\nAre we still on for tonight?\n#dinner #Plans\n📎 1"));
        tap(root(screen), "📌 Alex Morgan\nAre we still on for tonight?\n#dinner #Plans\n📎 1");
        tap(dialog(), "📎 menu.txt");
        // Opening the attachment starts an activity with a content URI.
        assertEquals("content", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    @Test public void c6_aNewChatWithATypedNumberOrAGroupOpensWhatThePhoneMade() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        // Start takes only what Add would take.
        tap(root(screen), "New chat");
        // Two digits are too few, so the typed value is refused with a toast and no chat opens.
        find(dialog(), EditText.class, null).setText("12");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pick a contact or type a number of three digits or more.", ShadowToast.getTextOfLatestToast());
        assertNull(find(root(screen), View.class, "Send"));
        tap(root(screen), "New chat");
        find(dialog(), EditText.class, null).setText("+1 650 555 0142");
        press(AlertDialog.BUTTON_POSITIVE);
        // A typed number opens a new chat titled with that number once the phone has made it.
        waitFor("the new chat", () -> find(root(screen), View.class, "Send") != null);
        assertNotNull(find(root(screen), TextView.class, "+1 650 555 0142"));

        // The widget's new-chat action opens the contact chooser as soon as the activity starts.
        PairedActivity fromWidget = open(new Intent(app, PairedActivity.class).setAction(MessagesWidget.NEW_CHAT)).get();
        EditText who = find(dialog(), EditText.class, null);
        who.setText("+1 650 555 0143");
        tap(dialog(), "Add +1 650 555 0143");
        who.setText("+1 650 555 0144");
        tap(dialog(), "Add +1 650 555 0144");
        // With two numbers added, confirming asks for a group name; the group chat then opens
        // under that name.
        press(AlertDialog.BUTTON_POSITIVE);
        PairedDetailsTest.answer("Trip");
        waitFor("the new group", () -> find(root(fromWidget), TextView.class, "Trip") != null);
    }
}
