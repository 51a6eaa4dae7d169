/*
 * Drives the companion's main screen end to end under Robolectric. Each test posts notifications
 * through the listener that ListenerHost binds, then builds MainActivity. It then finds and taps
 * views by their visible text and checks what the screen, the store, started intents and dialogs
 * show. Notifications reach the screen only through post, which waits for the listener's writer
 * and the main looper, so tests post before building the activity or call settle after a send.
 * MessageStore is read directly to check stored status, and it is cleared to reach the empty
 * states.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1–A7: the notification companion as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest extends ListenerHost {
    /**
     * A captured notification must show in the inbox row, and again in the thread opened by
     * tapping that row, which also names the app it came from.
     */
    @Test public void a1_capturedNotificationShowsInInboxAndThread() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "Alex Morgan"));
        assertNotNull(find(a, "Dinner at seven?"));
        click(a, "Alex Morgan");
        assertNotNull(find(a, "Via Google Messages"));
        assertNotNull(find(a, "Dinner at seven?"));
    }

    @Test public void a2_inboxSearchesAndShowsTheRightCard() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        post(notification("s2", "Sam Rivera", "Sam Rivera", "Coffee at 10"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "Recent notifications, not your full history"));
        ((EditText) find(a, "")).setText("coffee");
        assertNull(find(a, "Alex Morgan"));
        assertNotNull(find(a, "Sam Rivera"));
        ((EditText) find(a, "coffee")).setText("nobody");
        assertNotNull(find(a, "No conversations found"));

        // With listener access revoked and the store emptied, the screen falls back to its
        // onboarding texts instead of a list.
        access(false);
        new MessageStore(app).clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "Keep your RCS. Make it yours."));
        assertNotNull(find(a, "Make room for a little calm"));
    }

    @Test public void a3_threadFoldsReactionsAndPagesEarlierMessages() throws Exception {
        MessageStore store = new MessageStore(app);
        // Starting 400 seconds back keeps all 303 messages in the past: spaced a second apart, the
        // last lands at now plus 302 seconds, still 98 seconds before the real time.
        long now = System.currentTimeMillis() - 400_000;
        // Three hundred incoming messages exceed one page of the thread, so an early one such as
        // "message 2" stays hidden until the load-earlier row is tapped.
        for (int i = 0; i < 300; i++) store.add("t", "Alex", "Alex", "message " + i, now + i * 1000, false, "observed");
        store.add("t", "Alex", "You", "Dinner at seven?", now + 300_000, true, "observed");
        // A "Loved" text quoting an earlier message is folded into a heart on that message rather
        // than shown as its own bubble.
        store.add("t", "Alex", "Alex", "Loved “Dinner at seven?”", now + 301_000, false, "observed");
        store.add("t", "Alex", "Alex", "Sensitive notification content hidden", now + 302_000, false, "observed");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Alex");
        assertNotNull(find(a, "❤️"));
        assertNull(find(a, "Loved “Dinner at seven?”"));
        assertNotNull(find(a, "Content hidden by Android"));
        assertNotNull(find(a, "Quick reply is unavailable for this conversation. Open Google Messages to send a message."));
        assertNull(find(a, "message 2"));
        click(a, "Load earlier captured messages");
        assertNotNull(find(a, "message 2"));
    }

    @Test public void a4_sendFiresGoogleReplyActionAndEchoConfirms() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?", replyAction()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Alex Morgan");
        // Blank text sends nothing and opens no dialog, unlike the no-action case in the next
        // test.
        composer(a).setText("   ");
        click(a, "Send");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        composer(a).setText("See you there");
        click(a, "Send");
        // Robolectric records each broadcast sent; the reply PendingIntent from replyAction
        // carries action "gm.REPLY", and its RemoteInput key "reply_text" must hold the typed
        // text.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "gm.REPLY".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(sent);
        assertEquals("See you there", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
        assertEquals("", composer(a).getText().toString());
        // The store write runs on the listener's writer thread, so settle waits before the second
        // message's status is read.
        settle();
        assertEquals("submitted", new MessageStore(app).messages("shortcut:s1").get(1).status);
        // Google Messages echoes the sent text as an outgoing message: the local copy is confirmed.
        post(notification("s1", "Alex Morgan", null, "See you there", replyAction()));
        List<MessageStore.Message> stored = new MessageStore(app).messages("shortcut:s1");
        // Two messages, not three: the echo is matched to the submitted copy and upgrades its
        // status instead of adding a duplicate.
        assertEquals(2, stored.size());
        assertEquals("observed", stored.get(1).status);
    }

    /**
     * With no reply action, Send opens a dialog that sends the user to the other app and leaves
     * the typed draft in place.
     */
    @Test public void a4_withoutReplyActionTheDraftStays() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Alex Morgan");
        composer(a).setText("Hello");
        click(a, "Send");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Continue in Google Messages", shadowOf(d).getTitle().toString());
        assertEquals("Hello", composer(a).getText().toString());
    }

    @Test public void a5_opensThreadOrGoogleMessages() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plus button starts an smsto: intent with no recipient.
        click(a, "＋");
        assertEquals("smsto:", shadowOf(a).getNextStartedActivity().getDataString());
        click(a, "Alex Morgan");
        click(a, "Open ↗");
        // The thread's open button fires the notification's content intent, whose action "open.s1"
        // notification() built from the shortcut id.
        assertEquals("open.s1", shadowOf(app).getNextStartedActivity().getAction());

        new MessageStore(app).clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No launcher activity exists yet for the GM package, so a toast is expected. Registering
        // one with a MAIN and LAUNCHER filter then lets the same tap start an activity in that
        // package.
        click(a, "Open Google Messages");
        assertEquals("Install or enable Google Messages first.", ShadowToast.getTextOfLatestToast());
        ComponentName main = new ComponentName(GM, GM + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        click(a, "Open Google Messages");
        assertEquals(GM, shadowOf(a).getNextStartedActivity().getPackage());
    }

    @Test public void a6_settingsMenu() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Settings");
        // Settings items are tapped by position. Item 0 opens listener access settings, 2 opens a
        // release page, 3 clears captured data and 4 opens the design preview. Items 0, 2 and 3
        // each ask for confirmation first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, "Settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        confirm();
        assertEquals("https://releases.example/message-center/releases", shadowOf(a).getNextStartedActivity().getDataString());
        click(a, "Settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        confirm();
        assertNull(find(a, "Alex Morgan"));
        assertTrue(new MessageStore(app).threads("").isEmpty());
        click(a, "Settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // The preview item needs no confirmation, only the queued main-looper work to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(a, "DESIGN PREVIEW"));
        assertNotNull(find(a, "Sam Rivera"));
    }

    @Test public void a7_draftSurvivesRecreationAndBackStepsOut() throws Exception {
        post(notification("s1", "Alex Morgan", "Alex Morgan", "Dinner at seven?"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get(), "Alex Morgan");
        composer(c.get()).setText("half a thought");
        // recreate destroys and rebuilds the activity, so the draft must come back from saved
        // state; c.get() then returns the new instance.
        c.recreate();
        MainActivity a = c.get();
        assertEquals("half a thought", composer(a).getText().toString());
        // Back from the thread returns to the inbox, and reopening the thread must restore the
        // same draft.
        a.onBackPressed();
        assertNotNull(find(a, "Messages"));
        click(a, "Alex Morgan");
        assertEquals("half a thought", composer(a).getText().toString());
        a.onBackPressed();
        click(a, "Settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the preview steps to the companion's home heading without finishing; only the
        // next back finishes the activity.
        a.onBackPressed();
        assertNotNull(find(a, "GOOGLE MESSAGES COMPANION"));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
