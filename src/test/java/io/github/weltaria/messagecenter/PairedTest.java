/*
 * Exercises connecting the paired client and acting from its notifications. The sign-in web view
 * must keep navigation on the accounts site and start pairing only once sign-in cookies exist.
 * Pairing finishes through the emoji approval on the fake phone and later reconnects from the
 * saved session. The Connection menu moves through stop, reconnect and forget. Running and problem
 * notifications must appear, and a chat notification must reply, copy a code and mark read.
 * Service starts are caught through Robolectric's started-service shadow before startRequested is
 * called, and after destroy each test sets service to null so the service can be started again.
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
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs B1–B4 and I1: connecting the paired client, and acting from its notifications. */
@RunWith(RobolectricTestRunner.class)
public class PairedTest extends PairedHost {

    /**
     * Builds a main-frame GET request with a user gesture, no redirect and no headers, so
     * shouldOverrideUrlLoading can be called directly on any URL.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void b1_signInStaysOnGoogleAndHandsOnItsCookies() throws Exception {
        PairedActivity screen = open().get();
        tap(screen.getWindow().getDecorView(), "Sign in");
        WebView page = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class, null);
        assertEquals(GoogleLogin.START, shadowOf(page).getLastLoadedUrl());
        // Returning true means the web view does not load the page: other hosts are refused, while
        // the accounts host loads normally.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://example.com/login")));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://accounts.google.com/signin")));
        // Before the sign-in cookies exist the CONFIG page hands nothing on.
        shadowOf(page).getWebViewClient().onPageFinished(page, GoogleLogin.CONFIG);
        assertNull(shadowOf(app).peekNextStartedService());
        CookieManager.getInstance().setCookie(GoogleLogin.CONFIG, "SID=s");
        CookieManager.getInstance().setCookie(GoogleLogin.CONFIG, "SAPISID=a");
        // Signed in but held on another page: after STABLE_POLLS quiet polls it goes on to CONFIG.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GoogleLogin.STABLE_POLLS + 1));
        assertEquals(GoogleLogin.CONFIG, shadowOf(page).getLastLoadedUrl());
        // Finishing CONFIG with the cookies present starts the service with the PAIR action and
        // closes the sign-in dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, GoogleLogin.CONFIG);
        Intent pair = shadowOf(app).getNextStartedService();
        assertEquals("PAIR", pair.getAction());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void b2_pairsAfterTheEmojiAndReconnectsByItself() throws Exception {
        ActivityController<PairedActivity> controller = open();
        PairedActivity screen = controller.get();
        tap(screen.getWindow().getDecorView(), "Sign in");
        WebView page = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class, null);
        CookieManager.getInstance().setCookie(GoogleLogin.CONFIG, "SID=s");
        CookieManager.getInstance().setCookie(GoogleLogin.CONFIG, "SAPISID=a");
        shadowOf(page).getWebViewClient().onPageFinished(page, GoogleLogin.CONFIG);
        startRequested();
        // The status line names the cookies that sign-in found.
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Signed in with SID, SAPISID"));
        // The emoji must be both known to the service and shown on screen before the phone
        // approves.
        waitFor("the emoji on screen", () -> !PairedService.emoji().isEmpty()
                && find(screen.getWindow().getDecorView(), TextView.class, PairedService.emoji()) != null);
        Phone.approve();
        // Ready alone is not enough; at least one chat must have arrived in the shared store.
        waitFor("the inbox", () -> PairedService.ready() && !PairedService.sharedStore().chats("", 1).isEmpty());
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Alex Morgan"));
        assertTrue(new SessionVault(app).exists());

        // Destroying the service and starting it again stands in for a restart; reconnecting then
        // needs only the saved session, with no emoji step.
        service.destroy();
        service = null;
        PairedService.start(app);
        startRequested();
        waitFor("the saved session to reconnect", PairedService::ready);
    }

    @Test public void b3_connectionControls() throws Exception {
        ActivityController<PairedActivity> controller = open();
        PairedActivity screen = controller.get();
        connect(screen);
        // The background summary notes the app is open while the activity is resumed, and loses
        // that note once it pauses at the end.
        assertTrue(PairedService.backgroundSummary().contains("(app open)"));
        tap(screen.getWindow().getDecorView(), "Connection");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh", shadowOf(menu).getItems()[0].toString());
        // Item 1 stops the service; the stop is only recorded, so the test destroys the service
        // itself before checking the screen.
        shadowOf(menu).clickOnItem(1);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Connection stopped"));
        tap(screen.getWindow().getDecorView(), "Reconnect");
        // Reconnect waits before asking for the start, so the looper is idled 300 ms before the
        // start request is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        startRequested();
        waitFor("the reconnection", PairedService::ready);

        tap(screen.getWindow().getDecorView(), "Connection");
        // Item 2, once confirmed, deletes the saved session; afterwards canReconnect is false and
        // the screen offers Sign in again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionVault(app).exists());
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PairedService.canReconnect(app));
        assertNotNull(find(screen.getWindow().getDecorView(), TextView.class, "Sign in"));
        controller.pause();
        assertFalse(PairedService.backgroundSummary().contains("(app open)"));
    }

    @Test public void b4_runningAndProblemNotifications() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        // While connected the service runs in the foreground with a running notification.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Message Center is running", running.extras.getString(Notification.EXTRA_TITLE));
        service.destroy();
        service = null;
        // A saved session that no longer opens: after the grace period the user is told.
        new SessionVault(app).save("damaged");
        PairedService.start(app);
        startRequested();
        waitFor("the failed open", () -> PairedService.status(app).startsWith("The saved session"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 101 is not posted at the failure itself, only after three minutes of idling
        // pass.
        assertNull(shadowOf(notifications).getNotification(101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Notification problem = shadowOf(notifications).getNotification(101);
        assertEquals("Message Center is disconnected", problem.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Matches actions by title prefix, so Reply also matches longer labels, and throws if no
     * action matches.
     */
    static Notification.Action action(Notification n, String titleStart) {
        for (Notification.Action a : n.actions) if (a.title.toString().startsWith(titleStart)) return a;
        throw new AssertionError("no action " + titleStart);
    }

    @Test public void i1_replyCopyAndMarkReadFromAPairedNotification() throws Exception {
        PairedActivity screen = open().get();
        connect(screen);
        Phone.otherSide("text", "c7", "Your code is 552314");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor("the notification", () -> find(notifications, "chat:c7") != null);
        Notification n = find(notifications, "chat:c7").getNotification();

        Notification.Action reply = action(n, "Reply");
        Bundle typed = new Bundle();
        // The typed reply has spaces around it; the check below expects the trimmed text to be
        // sent.
        typed.putCharSequence(PairedService.KEY_REPLY, "  On my way ");
        Intent fill = new Intent();
        // Packs the typed bundle into the fill-in intent the way the system does for a
        // notification's remote input.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, typed);
        reply.actionIntent.send(app, 0, fill);
        waitFor("the reply to reach the phone", () -> sent("c7", "On my way"));

        // The copy action puts only the code from the notification's text on the clipboard.
        action(n, "Copy").actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("552314", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        action(n, "Mark as read").actionIntent.send();
        // Marking read removes the chat's notification, found by its chat tag.
        waitFor("the notification to go", () -> find(notifications, "chat:c7") == null);
    }

    /**
     * Returns the first active notification with the given tag, or null when none has it.
     */
    static StatusBarNotification find(NotificationManager notifications, String tag) {
        for (StatusBarNotification s : notifications.getActiveNotifications()) if (tag.equals(s.getTag())) return s;
        return null;
    }

    /**
     * Looks through the 50 messages the store returns for the chat and needs an outgoing one whose
     * text matches exactly.
     */
    static boolean sent(String chat, String text) {
        for (JSONObject m : PairedService.sharedStore().messages(chat, 50))
            if (PairedProtocol.outgoing(m) && PairedProtocol.text(m).equals(text)) return true;
        return false;
    }
}
