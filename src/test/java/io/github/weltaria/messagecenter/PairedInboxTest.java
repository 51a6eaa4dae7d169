/*
 * Robolectric tests that drive PairedActivity against a simulated phone, covering the inbox list,
 * its folders and paging, swipes, the home-screen widget, shared text, opening a chat at a given
 * message, sending, and notifications and bubbles. Most tests optionally edit the phone's fixture
 * data through phone(...), then open the screen and connect it before touching any view.
 * Phone.otherSide injects events from the far side, such as a text or a typing signal, so checks
 * that depend on them go through waitFor rather than asserting at once. State is shared through
 * PairedService's store, Outbox, ChatSettings and shared preferences, which tests seed before
 * opening a screen or read back afterward.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs C1, C2, C4, C7, C8, D1, D2, D3 and I3: the paired inbox and a conversation. */
@RunWith(RobolectricTestRunner.class)
public class PairedInboxTest extends PairedHost {
    /**
     * Reads boldness from the typeface's style bits; a view with no typeface set counts as not
     * bold instead of throwing, which is how read rows are told apart from unread ones below.
     */
    static boolean bold(TextView t) { return t.getTypeface() != null && (t.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0; }

    /**
     * Passing null as the text filter matches by type alone, so this returns the text of the first
     * EditText found, which these tests use as the message box.
     */
    static String composer(View root) { return find(root, EditText.class, null).getText().toString(); }

    /**
     * Covers ordering, the unread style, the own-text prefix, the Needs reply tag, the typing
     * line, pinning by long press, and the two other folders.
     */
    @Test public void c1_foldersPinnedFirstUnreadTypingAndNeedsReply() throws Exception {
        // Written before the screen opens so the nudge setting is already in effect when the Needs
        // reply tag is decided below.
        app.getSharedPreferences("paired", 0).edit().putInt("nudge_minutes", 30).apply();
        // The dentist's reminder was my own text.
        phone(data -> data.getJSONObject("messages").getJSONArray("c8").getJSONObject(0).put("participantID", "1"));
        PairedActivity screen = open().get();
        connect(screen);
        View root = screen.getWindow().getDecorView();
        // A participant ID of "1" on that message is what turns its preview into one prefixed with
        // "You: ".
        assertNotNull(find(row(root, "Bright Smiles Dental"), TextView.class, "You: Reminder: your appointment is tomorrow at 3pm"));
        // Before any new text arrives, the unread chat leads the list in bold while an older, read
        // chat is not bold.
        assertEquals("Alex Morgan", titles(root).get(0));
        assertTrue(bold(find(root, TextView.class, "Alex Morgan")));
        assertFalse(bold(find(root, TextView.class, "Mom")));
        Phone.otherSide("text", "c7", "Landed yet?");
        // Delivery from the other side is asynchronous, so the test waits on the view tree; once
        // the text lands, that chat moves to the top, turns bold and gains the Needs reply tag.
        waitFor("the new text", () -> find(root, TextView.class, "Landed yet?") != null);
        assertEquals("Mom", titles(root).get(0));
        assertTrue(bold(find(root, TextView.class, "Mom")));
        assertNotNull(find(row(root, "Mom"), TextView.class, "Needs reply"));
        Phone.otherSide("typing", "c3", "true");
        waitFor("the typing line", () -> find(root, TextView.class, "Sam typing…") != null);

        // The long press opens a dialog whose first item pins the chat, which then leads the list
        // with a pin prefix although other chats are newer.
        row(root, "Bright Smiles Dental").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("📌 Bright Smiles Dental", titles(root).get(0));

        // The decor view is looked up again after each folder tap instead of reusing root, and
        // each folder is expected to hold exactly one chat.
        tap(root, "Archived");
        assertEquals(java.util.List.of("Jordan Lee"), titles(screen.getWindow().getDecorView()));
        tap(screen.getWindow().getDecorView(), "Spam & blocked");
        assertEquals(java.util.List.of("+1 650-555-0199"), titles(screen.getWindow().getDecorView()));
    }

    /**
     * biggerPhone gives the inbox more chats than one page holds, so the fourth person is absent
     * until the first Load older chats tap fetches the next page.
     */
    @Test public void c2_loadOlderChatsPagesOnFromTheFolderCursor() throws Exception {
        biggerPhone();
        PairedActivity screen = open().get();
        connect(screen);
        View root = screen.getWindow().getDecorView();
        assertNull(find(root, TextView.class, "Person 4"));
        tap(root, "Load older chats");
        waitFor("the next page", () -> find(screen.getWindow().getDecorView(), TextView.class, "Person 4") != null);
        // Each of the two further pages waits for the loading line to clear before the next tap,
        // so a tap never lands while a page is still in flight; after three pages in all, the
        // twelfth person and the end-of-pages line both show.
        for (int i = 0; i < 2; i++) {
            tap(screen.getWindow().getDecorView(), "Load older chats");
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("a page", () -> find(screen.getWindow().getDecorView(), TextView.class, "Loading older chats…") == null);
        }
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Person 12"));
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "End of the conversation pages Google supplied."));
    }

    /**
     * A long drag right archives a chat on the phone, a long drag left pins it, and a short drag
     * changes nothing.
     */
    @Test public void c4_swipesArchiveOnThePhoneAndPin() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        View root = screen.getWindow().getDecorView();
        // The drag goes to the row's parent, the view that handles the swipe; idling the looper
        // 200 ms lets the release finish before the list is checked.
        drag((View) row(root, "Mom").getParent(), 400, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the archived chat to leave the inbox", () -> !titles(screen.getWindow().getDecorView()).contains("Mom"));
        // The phone-side status of the chat is mapped through PairedStore.folder, and 2 is the
        // folder this test expects for an archived chat.
        assertEquals(2, PairedStore.folder(PairedService.sharedStore().chat("c7").optString("status")));

        drag((View) row(screen.getWindow().getDecorView(), "Sam Rivera").getParent(), -400, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("📌 Sam Rivera", titles(screen.getWindow().getDecorView()).get(0));
        // A drag that stops short of the threshold does nothing.
        drag((View) row(screen.getWindow().getDecorView(), "Alex Morgan").getParent(), 30, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(titles(screen.getWindow().getDecorView()).contains("Alex Morgan"));
    }

    /**
     * Creates a widget through the shadow AppWidgetManager, waits for the service to redraw it
     * with the newest chat, then checks that tapping a row opens that chat and tapping the title
     * opens the inbox.
     */
    @Test public void c7_i3_theWidgetShowsTheNewestChatsAndOpensThem() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(MessagesWidget.class, R.layout.widget_messages);
        PairedActivity screen = open().get();
        connect(screen);
        Phone.otherSide("text", "c3", "Widget news");
        // The service refreshes the widget 2 s after the last change.
        waitFor("the widget's refresh", () -> {
            // Each poll advances the looper clock by one second, so the delayed refresh can
            // actually fire; without it the simulated clock never reaches the refresh time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "Sam Rivera".equals(((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.name0)).getText().toString());
        });
        View shown = shadowOf(widgets).getViewFor(widget);
        assertEquals("Widget news", ((TextView) shown.findViewById(R.id.preview0)).getText().toString());
        // The shadow application records the started intent instead of launching it, so the test
        // opens it itself and checks it carries OPEN_CHAT.
        shown.findViewById(R.id.row0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PairedActivity.OPEN_CHAT, opened.getAction());
        ActivityController<PairedActivity> chatScreen = open(opened);
        View chat = chatScreen.get().getWindow().getDecorView();
        assertNotNull(find(chat, TextView.class, "Widget news"));
        assertNotNull(find(chat, View.class, "Send"));
        // The widget's title opens the inbox, even over an open chat.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_title).performClick();
        // newIntent delivers the title's intent to the same activity that already shows a chat,
        // and the Archived folder tab appearing proves it switched back to the inbox.
        chatScreen.newIntent(shadowOf(app).getNextStartedActivity());
        assertNotNull(find(chatScreen.get().getWindow().getDecorView(), TextView.class, "Archived"));
    }

    /**
     * Text shared with a shortcut ID goes straight into that chat's composer; without one, a
     * chooser dialog lists chats and the picked chat receives the text.
     */
    @Test public void c8_sharedTextLandsInTheComposer() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        Intent byShortcut = new Intent(app, PairedActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-c3");
        View shared = open(byShortcut).get().getWindow().getDecorView();
        assertNotNull(find(shared, TextView.class, "Sam Rivera"));
        assertEquals("Look at this", composer(shared));

        // The copy keeps the action, type and text, so only the missing shortcut ID differs and
        // the chooser is forced.
        Intent picked = new Intent(byShortcut);
        picked.removeExtra(Intent.EXTRA_SHORTCUT_ID);
        PairedActivity chooser = open(picked).get();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The third entry is expected to be the chat the earlier tests know as c7, and clicking
        // that index opens it with the shared text already in the box.
        assertEquals("Mom", shadowOf(pick).getItems()[2].toString());
        shadowOf(pick).clickOnItem(2);
        assertEquals("Look at this", composer(chooser.getWindow().getDecorView()));
    }

    /**
     * Opens a group chat at message s6 through an OPEN_CHAT intent, checks the target is
     * highlighted, the group labels, the status lines and the time reveal, then pages an older
     * chat back from its newest page.
     */
    @Test public void d1_anOpenIntentLandsAtItsMessageAndPagesBack() throws Exception {
        biggerPhone();
        // My earlier text in the group, nine minutes before "Count me in": a run of its own.
        phone(data -> {
            // Parsing the string form makes an independent JSONObject, so changing the copy's IDs,
            // age and text leaves the third message in the fixture untouched.
            JSONObject mine = new JSONObject(data.getJSONObject("messages").getJSONArray("c2").getJSONObject(2).toString());
            mine.put("messageID", "s7a").put("minutesAgo", 289).getJSONArray("messageInfo").getJSONObject(0)
                    .put("actionMessageID", "s7a.0").getJSONObject("messageContent").put("content", "Sounds fun");
            data.getJSONObject("messages").getJSONArray("c2").put(mine);
        });
        ActivityController<PairedActivity> controller = open();
        connect(controller.get());
        Intent reminder = new Intent(app, PairedActivity.class).setAction(PairedActivity.OPEN_CHAT)
                .putExtra("chat", "c2").putExtra("message", "s6");
        controller.newIntent(reminder);
        View root = controller.get().getWindow().getDecorView();
        waitFor("the chat's page", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Count me in") != null);
        root = controller.get().getWindow().getDecorView();
        View marked = find(root, TextView.class, "I'm in. Flight UA 123 lands at 9am");
        while (!((View) marked.getParent()).isActivated() && marked.getParent() instanceof View) marked = (View) marked.getParent();
        assertTrue(((View) marked.getParent()).isActivated());
        // A group shows who wrote each run.
        assertNotNull(find(root, TextView.class, "Jordan"));
        // Exactly two Delivered · RCS lines are expected, one under each of the user's separate
        // runs, the extra run coming from the message added above.
        assertEquals(2, texts(root).stream().filter(t -> t.getText().toString().equals("Delivered · RCS")).count());

        // Dragging the chat left brings the times in.
        TimeRevealLayout reveal = find(root, TimeRevealLayout.class, null);
        drag(reveal, -200, false);
        // After a leftward drag of 200 pixels on the chat, the time label's alpha above zero shows
        // the times have started to come in.
        assertTrue(root.findViewById(R.id.time_label).getAlpha() > 0);

        controller.get().onBackPressed();
        tap(controller.get().getWindow().getDecorView(), "Load older chats");
        waitFor("the older chats", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Person 1") != null);
        row(controller.get().getWindow().getDecorView(), "Person 1").performClick();
        // A chat opens on its newest page, so its fortieth line shows while its twentieth does not
        // until Load earlier fetches the page before.
        waitFor("the newest page", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Line 40") != null);
        assertNull(find(controller.get().getWindow().getDecorView(), TextView.class, "Line 20"));
        tap(controller.get().getWindow().getDecorView(), "Load earlier");
        waitFor("the earlier page", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Line 20") != null);
    }

    /**
     * Covers an immediate send with the typing signal, a draft kept across recreation, Retry on a
     * failed outbox entry, and a text queued while offline that goes out on reconnect.
     */
    @Test public void d2_sendsAtOnceOrFromTheOutboxAndKeepsDrafts() throws Exception {
        ActivityController<PairedActivity> controller = open();
        connect(controller.get());
        row(controller.get().getWindow().getDecorView(), "Sam Rivera").performClick();
        EditText box = find(controller.get().getWindow().getDecorView(), EditText.class, null);
        box.setText("See you soon");
        // The typing signal must have reached the phone before Send is tapped; typedAt above zero
        // shows it did.
        waitFor("the typing signal", () -> Phone.typedAt("c3") > 0);
        tap(controller.get().getWindow().getDecorView(), "Send");
        waitFor("the text on the phone", () -> PairedTest.sent("c3", "See you soon"));
        waitFor("its status", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Delivered · SMS") != null);
        assertEquals("", composer(controller.get().getWindow().getDecorView()));

        find(controller.get().getWindow().getDecorView(), EditText.class, null).setText("half typed");
        // recreate destroys and rebuilds the activity, so the half-typed text has to be restored
        // rather than kept in the old view.
        controller.recreate();
        assertEquals("half typed", composer(controller.get().getWindow().getDecorView()));

        // A send that failed before waits with Retry.
        Outbox outbox = new Outbox(app);
        // add returns the new entry, whose id is used to mark it FAILED with a reason; the chat
        // shows that reason after "Not sent: ".
        outbox.setState(outbox.add("c3", "Try again", "").optString("id"), Outbox.FAILED, "No signal");
        // Going back and reopening the chat makes it read the outbox again and show the failed
        // entry.
        controller.get().onBackPressed();
        row(controller.get().getWindow().getDecorView(), "Sam Rivera").performClick();
        assertNotNull(find(controller.get().getWindow().getDecorView(), TextView.class, "Not sent: No signal"));
        tap(controller.get().getWindow().getDecorView(), "Retry");
        waitFor("the retried text", () -> PairedTest.sent("c3", "Try again"));

        // Offline, a text waits in the outbox and goes out on reconnect.
        service.destroy();
        service = null;
        // Idling lets the disconnect reach the screen, so the next Send lands in the outbox and
        // shows as waiting.
        shadowOf(Looper.getMainLooper()).idle();
        find(controller.get().getWindow().getDecorView(), EditText.class, null).setText("Sent later");
        tap(controller.get().getWindow().getDecorView(), "Send");
        assertNotNull(find(controller.get().getWindow().getDecorView(), TextView.class, "Waiting for the connection"));
        PairedService.start(app);
        // The service is started again, and the test waits until it is ready and the queued text
        // has reached the phone, then until the waiting row leaves the chat.
        startRequested();
        waitFor("the queued text to go out", () -> PairedService.ready() && PairedTest.sent("c3", "Sent later"));
        waitFor("its row to go", () -> find(controller.get().getWindow().getDecorView(), TextView.class, "Waiting to send") == null);
    }

    /**
     * Opening a chat from its notification clears the notification, marks the chat on screen and
     * sends the read receipt; a bubble shows one chat without a Back control and leaves the
     * on-screen mark alone.
     */
    @Test public void d3_readingClearsTheNotificationAndSendsTheReceipt() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        // Receipts are switched on for this chat before the text arrives, so reading it should
        // clear unread on the phone's side too.
        new ChatSettings(app).setReceipts("c1", true);
        Phone.otherSide("text", "c1", "Read me");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor("the notification", () -> PairedTest.find(notifications, "chat:c1") != null);
        // Sending the content intent starts an activity the shadow records, which the test then
        // opens itself.
        PairedTest.find(notifications, "chat:c1").getNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PairedActivity> opened = open(shadowOf(app).getNextStartedActivity());
        assertNotNull(find(opened.get().getWindow().getDecorView(), TextView.class, "Read me"));
        assertNull(PairedTest.find(notifications, "chat:c1"));
        assertEquals("c1", ChatBubbles.onScreen());
        waitFor("the phone to count it read", () -> !PairedService.sharedStore().chat("c1").optBoolean("unread"));
        assertFalse(new ChatSettings(app).unread(PairedService.sharedStore().chat("c1")));

        opened.get().onBackPressed();
        assertEquals("", ChatBubbles.onScreen());
        // The bubble shows the one chat, with no way back to an inbox, and leaves the bubble alone.
        BubbleActivity bubble = open(BubbleActivity.class, new Intent(app, BubbleActivity.class).setAction(Intent.ACTION_VIEW).putExtra("chat", "c1")).get();
        assertNotNull(find(bubble.getWindow().getDecorView(), TextView.class, "Read me"));
        assertNull(find(bubble.getWindow().getDecorView(), View.class, "Back"));
        assertEquals("", ChatBubbles.onScreen());
        assertFalse(bold(find(opened.get().getWindow().getDecorView(), TextView.class, "Alex Morgan")));

        // A bubble put away while its chat shows comes back after, over a record left from an
        // earlier boot too.
        app.getSharedPreferences("chat_bubbles", 0).edit().putStringSet("hidden", java.util.Set.of("c1")).putInt("boot", 7).commit();
        Notification shown = new Notification.Builder(app, "paired-messages").setSmallIcon(R.drawable.ic_notification).build();
        shown.flags |= Notification.FLAG_BUBBLE;
        notifications.notify("chat:c1", 1, shown);
        // Marking the chat as showing takes its bubble notification away, and marking nothing as
        // showing brings it back after the restore delay.
        ChatBubbles.showing(app, "c1");
        assertNull(PairedTest.find(notifications, "chat:c1"));
        ChatBubbles.showing(app, "");
        // Idling for exactly the restore delay runs the delayed re-post.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ChatBubbles.RESTORE_DELAY_MS));
        assertNotNull(PairedTest.find(notifications, "chat:c1"));
    }
}
