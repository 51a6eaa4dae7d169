/*
 * Drives a chat's details screen and its planned texts through PairedHost's helpers. Each test
 * connects to the sample phone, opens a chat and taps Details, then clicks details lines by their
 * label and answers the dialogs that follow. Results are read back from the shared store, per-chat
 * settings, notifications and the shadow alarm manager. Contacts answers contact queries with
 * fixed rows. The Scheduled, Arrivals and Reminders receivers are called directly with the intents
 * their alarms or proximity alerts would deliver.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs G1–G11, D9 and I2: a chat's details, its planned texts, and the receivers that fire them. */
@RunWith(RobolectricTestRunner.class)
public class PairedDetailsTest extends PairedHost {

    static View root(PairedActivity screen) { return screen.getWindow().getDecorView(); }

    /** The details line that starts with label. */
    static TextView line(PairedActivity screen, String label) {
        // Matches by prefix because a details line holds its label, a newline and its value, as in
        // "Scheduled texts\n0"; the first match in tree order wins.
        for (TextView t : texts(root(screen))) if (t.getText().toString().startsWith(label)) return t;
        throw new AssertionError("no line " + label);
    }

    /** Types text into the dialog asking for it, and saves. */
    static void answer(String text) {
        // Fills the newest dialog's first EditText and presses its positive button. It then idles
        // the main looper so the save's posted work runs before the test checks it.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        find(asked.getWindow().getDecorView(), EditText.class, null).setText(text);
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    PairedActivity detailsOf(String chat) throws Exception {
        // chat signs in and opens the chat; tapping Details then turns the same screen to the
        // chat's details.
        PairedActivity screen = chat(chat);
        tap(root(screen), "Details");
        return screen;
    }

    @Test public void g1_g6_nicknamePinArchiveAndMarkUnread() throws Exception {
        PairedActivity screen = detailsOf("c7");
        // Nickname asks for text, and the answer becomes the chat's title in the store.
        line(screen, "Nickname").performClick();
        answer("Mama");
        assertEquals("Mama", PairedProtocol.title(PairedService.sharedStore().chat("c7")));
        line(screen, "Pin to the top").performClick();
        // After pin and mark unread, the same screen lists the inbox: the row's title gains the
        // pin and shows bold, and tapping the row leads back to the chat.
        line(screen, "Mark as unread").performClick();
        assertEquals("📌 Mama", titles(root(screen)).get(0));
        assertTrue(PairedInboxTest.bold(find(root(screen), TextView.class, "📌 Mama")));
        row(root(screen), "📌 Mama").performClick();
        tap(root(screen), "Details");
        line(screen, "Archive").performClick();
        // Archiving goes through the phone; the wait passes once the store's status for c7 maps to
        // folder 2.
        waitFor("the archive on the phone", () -> PairedStore.folder(PairedService.sharedStore().chat("c7").optString("status")) == 2);
        line(screen, "Delete").performClick();
        // Delete asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the chat to go", () -> PairedService.sharedStore().chat("c7") == null);
        // With the chat gone, the screen still shows a text box with a hint.
        assertNotNull(find(root(screen), EditText.class, null).getHint());
    }

    @Test public void g2_g4_g5_notificationsMuteSnoozeAndReceipts() throws Exception {
        PairedActivity screen = detailsOf("c1");
        // Picking "Nothing" in the Notification content menu stores NONE as c1's own privacy
        // setting.
        line(screen, "Notification content").performClick();
        pick("Nothing");
        assertEquals(NotificationPrivacy.NONE, NotificationPrivacy.own(app, "c1"));
        line(screen, "Conversation settings").performClick();
        // Conversation settings hands off to Android's per-channel notification settings.
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        line(screen, "Mute").performClick();
        assertTrue(new ChatSettings(app).muted("c1"));
        line(screen, "Snooze").performClick();
        // "Until it's quiet" shows on the Snooze line as a 30-minute quiet window.
        pick("Until it's quiet");
        assertEquals("Snooze\nUntil the chat has been quiet for 30 minutes", line(screen, "Snooze").getText().toString());
        // Muted: a plain text makes no notification.
        Phone.otherSide("text", "c1", "Quiet please");
        waitFor("the text", () -> PairedService.sharedStore().chat("c1").toString().contains("Quiet please"));
        assertNull(PairedTest.find(app.getSystemService(NotificationManager.class), "chat:c1"));

        // The first tap turns receipts on, shown as "On · " followed by more text. The second tap
        // turns them off and leaves nothing queued for c1.
        line(screen, "Send read receipts").performClick();
        assertTrue(line(screen, "Send read receipts").getText().toString().contains("On · "));
        line(screen, "Send read receipts").performClick();
        assertNull(new ReadReceiptQueue(app).get("c1"));
        assertEquals("Send read receipts\nOff for this chat", line(screen, "Send read receipts").getText().toString());
    }

    @Test public void g3_themeAndBackgroundShowAtOnce() throws Exception {
        PairedActivity screen = detailsOf("c2");
        // Theme and background show as soon as the details close. Back returns to the chat, where
        // an existing bubble's fill equals the ocean theme's bubble(false) color and the message
        // area has a background.
        line(screen, "Theme").performClick();
        pick("Ocean");
        line(screen, "Background").performClick();
        pick("ocean");
        screen.onBackPressed();
        TextView mine = find(root(screen), TextView.class, "Count me in");
        assertEquals(ChatTheme.of("ocean").bubble(false), ((android.graphics.drawable.GradientDrawable) mine.getBackground()).getColor().getDefaultColor());
        assertNotNull(find(root(screen), TimeRevealLayout.class, null).getBackground());
    }

    @Test public void g7_g8_groupRenameAndPhotoAndWhoIsThis() throws Exception {
        // Before connecting, the sample phone gains group g9, Block party. It is copied from the
        // second conversation, with participant 8 (Pat Doe, +16505550199) added and one recent
        // text from them.
        phone(data -> {
            JSONObject party = new JSONObject(data.getJSONArray("conversations").getJSONObject(1).toString()).put("conversationID", "g9").put("name", "Block party");
            party.getJSONArray("participants").put(new JSONObject().put("ID", new JSONObject().put("participantID", "8").put("number", "+16505550199"))
                    .put("isVisible", true).put("fullName", "Pat Doe"));
            data.getJSONArray("conversations").put(party);
            data.getJSONObject("messages").put("g9", new JSONArray().put(new JSONObject().put("messageID", "gp1").put("participantID", "8")
                    .put("minutesAgo", 3).put("type", 4).put("messageStatus", new JSONObject().put("status", "INCOMING_DISPLAYED"))
                    .put("messageInfo", new JSONArray().put(new JSONObject().put("messageContent", new JSONObject().put("content", "Bring chairs"))))));
        });
        PairedActivity screen = detailsOf("c6");
        // The answer comes asynchronously, so the test waits for its dialog; the dialog names Pat
        // Doe and the Block party group added above.
        line(screen, "Who is this?").performClick();
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Probably Pat Doe.\nAlso in Block party", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A second screen opens on group c2 beside the first.
        PairedActivity group = openAt("c2");
        tap(root(group), "Details");
        assertTrue(texts(root(group)).stream().anyMatch(t -> t.getText().toString().startsWith("Group: ")));
        line(group, "Rename group").performClick();
        answer("Hike crew");
        // Renaming goes through the phone, so the test waits for the store's title to change.
        waitFor("the new name", () -> "Hike crew".equals(PairedProtocol.title(PairedService.sharedStore().chat("c2"))));
        // A 40×40 PNG written to the media cache becomes the picker's result, served through a
        // MediaProvider uri.
        java.io.File picture = new java.io.File(MediaCache.dir(app), "group.png");
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100,
                new java.io.FileOutputStream(picture));
        line(group, "Group photo").performClick();
        pick("Choose a photo");
        // receiveResult hands the started picker intent back with RESULT_OK and the picture's uri.
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(MediaProvider.uri(picture, "group.png")));
        // Waits for the file that Avatars keeps as c2's own photo.
        waitFor("the group's own photo", () -> Avatars.ownGroupPhoto(app, "c2").isFile());
    }

    @Test public void g10_g11_waitingForAReplyAndContactPhotos() throws Exception {
        // With nudges on every 30 minutes, c1's details offer the Waiting for your reply line.
        app.getSharedPreferences("paired", 0).edit().putInt("nudge_minutes", 30).apply();
        PairedActivity screen = detailsOf("c1");
        line(screen, "Waiting for your reply").performClick();
        // Later sets a snooze that ends in the future; Done then records a dismissal and removes
        // the line.
        pick("Later");
        assertTrue(new ChatSettings(app).replySnoozed("c1") > System.currentTimeMillis());
        line(screen, "Waiting for your reply").performClick();
        pick("Done");
        assertTrue(new ChatSettings(app).replyDismissed("c1") > 0);
        assertFalse(texts(root(screen)).stream().anyMatch(t -> t.getText().toString().startsWith("Waiting for your reply")));

        // The phone's photos came with the inbox; the device's contacts add given names.
        assertTrue(Avatars.file(app, "2").isFile());
        // Contacts is installed as the ContactsContract authority before the tap, so the lookup
        // after the grant reads its rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        line(screen, "Use contact photos and names").performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Delivers the grant as Android would: request code 6, with result 0, which is
        // PERMISSION_GRANTED, for READ_CONTACTS.
        screen.onRequestPermissionsResult(6, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {0});
        // The Data query's single row supplies the given name for Alex's number; after that the
        // offer line is gone.
        assertEquals("Alexander", GivenNames.get("+16505550101"));
        assertFalse(texts(root(screen)).stream().anyMatch(t -> t.getText().toString().startsWith("Use contact photos")));
    }

    /** Android's contacts, as the device would list them. */
    public static final class Contacts extends ContentProvider {
        /**
         * Returning true reports that the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Answers by uri alone and ignores selection, arguments and order. Phone lookups get one
         * contact, 11, named alex; the Data table gets one row, "Alexander"; any other uri gets
         * two people of six values each.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            // copyOf pads with nulls or cuts the row to the requested column count, which
            // MatrixCursor.addRow requires: for three columns the row is {11, "alex", null}.
            if (uri.toString().contains("phone_lookup")) rows.addRow(java.util.Arrays.copyOf(new Object[] {11L, "alex"}, columns.length));
            else if (uri.equals(ContactsContract.Data.CONTENT_URI)) rows.addRow(new Object[] {"Alexander"});
            else for (Object[] person : new Object[][] {{7L, "Dr. Priya Shah", "+1 650-555-0177", "+16505550177", 2, null},
                    {8L, "Pat Doe", "+1 650-555-0199", "+16505550199", 2, null}}) rows.addRow(person);
            return rows;
        }
        /**
         * Read-only: type, insert, delete and update change nothing and report null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test public void d9_i2_scheduledArrivalAndContactTextsGoOutWhenAndroidFiresThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.4220);
        here.setLongitude(-122.0841);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PairedActivity screen = chat("c3");
        EditText box = find(root(screen), EditText.class, null);

        tap(root(screen), "Attach");
        pick("Contact");
        // Typing "pri" into the picker's search narrows the list to Dr. Priya Shah, whose row
        // label joins name, formatted number and Mobile.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, null).setText("pri");
        tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Dr. Priya Shah\n+1 650-555-0177 · Mobile");
        // Picking the contact puts "number: name" into the message box.
        assertEquals("+1 650-555-0177: Dr. Priya Shah", box.getText().toString());

        box.setText("Running late");
        tap(root(screen), "Attach");
        pick("Schedule the text");
        pick("In 1 hour");
        // One planned text now exists for c3. The toast check that follows uses the back-reference
        // \1, so it matches only when the same h:mm time appears twice, as in "5:30 … 5:30".
        assertEquals(1, Scheduled.forChat(app, "c3").size());
        // The time shows once, whatever day it falls on.
        assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(".*(\\d+:\\d\\d).*\\1.*"));
        // Android fires the alarm.
        new Scheduled().onReceive(app, shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent());
        // The alarm's saved intent is handed to a new Scheduled receiver, and the wait polls until
        // c3 shows the text as sent.
        waitFor("the scheduled text", () -> PairedTest.sent("c3", "Running late"));

        tap(root(screen), "Attach");
        // The arrival flow saves the current fix under the name given in the dialog, then asks
        // when to send.
        pick("Text when I arrive or leave");
        pick("Save where I am now");
        answer("Office");
        pick("When I arrive");
        // The watch's default text names the place.
        JSONObject watch = Arrivals.forChat(app, "c3").get(0);
        assertEquals("Made it to Office!", watch.getString("text"));
        // Android's proximity alert: leaving first, then entering the place.
        Intent crossing = new Intent(Arrivals.FIRE).putExtra("id", watch.getString("id"));
        // Each crossing copies the base intent and sets KEY_PROXIMITY_ENTERING, false for leaving
        // and then true for entering; the sent text is checked only after both.
        new Arrivals().onReceive(app, new Intent(crossing).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        new Arrivals().onReceive(app, new Intent(crossing).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        waitFor("the arrival text", () -> PairedTest.sent("c3", "Made it to Office!"));

        // A reminder fires as its alarm and opens the chat at its message.
        Reminders.add(app, "c3", "s9", "Sam Rivera", "Here's the dentist's card", System.currentTimeMillis() + 1000);
        Intent fire = null;
        // Scans every scheduled alarm for a saved intent with the Reminders.FIRE action; when
        // several match, the last one scanned is kept.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (Reminders.FIRE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) fire = shadowOf(alarm.operation).getSavedIntent();
        // The receiver posts a notification tagged "reminder:" plus the reminder's id, which the
        // test reads back.
        new Reminders().onReceive(app, fire);
        Notification reminded = PairedTest.find(app.getSystemService(NotificationManager.class), "reminder:" + fire.getStringExtra("id")).getNotification();
        // Sending the content intent starts the chat; the short idle lets that start happen before
        // the next started activity is taken.
        reminded.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        PairedActivity opened = open(shadowOf(app).getNextStartedActivity()).get();
        // Opened from that intent, the chat shows the reminded message as marked.
        assertTrue(PairedMessagesTest.marked(find(root(opened), TextView.class, "Here's the dentist's card")));
        tap(root(opened), "Details");
        // Both planned texts have fired, so both counts read 0; with no pinned messages, tapping
        // Pinned messages answers with a toast.
        assertEquals("Arrival texts\n0", line(opened, "Arrival texts").getText().toString());
        assertEquals("Scheduled texts\n0", line(opened, "Scheduled texts").getText().toString());
        line(opened, "Pinned messages").performClick();
        assertEquals("None for this chat.", ShadowToast.getTextOfLatestToast());
    }
}
