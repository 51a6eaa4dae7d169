package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import io.github.weltaria.gm.phone.Phone;
import io.github.weltaria.keystore.AndroidKeyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Android's and the phone's part for the paired screen: the key store, the services that
 * were asked to start, the Google page, and the phone user's taps.
 */
abstract class PairedHost extends ListenerHost {
    ServiceController<PairedService> service;
    private final List<ActivityController<PairedActivity>> screens = new ArrayList<>();

    @Before public void phone() {
        Phone.reset();
        AndroidKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() {
        // Each screen in front counts for PairedService; they leave as Android would take them.
        for (ActivityController<PairedActivity> screen : screens) if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<PairedActivity> open() { return open(null); }

    /** The paired screen as Android starts it for intent (the launcher's when null). */
    ActivityController<PairedActivity> open(Intent intent) {
        ActivityController<PairedActivity> screen = Robolectric.buildActivity(PairedActivity.class, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Starts what the app asked Android to start, as Android would. */
    void startRequested() {
        Intent asked;
        while ((asked = shadowOf(app).getNextStartedService()) != null) {
            if (!PairedService.class.getName().equals(asked.getComponent().getClassName())) continue;
            if (service == null || PairedService.sharedStore() == null)
                service = Robolectric.buildService(PairedService.class, asked).create();
            service.withIntent(asked).startCommand(0, 1);
        }
    }

    /** Lets the service's threads work, delivering what they post to the main thread. */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || v instanceof TextView && ((TextView) v).getText().toString().equals(text)
                || text != null && text.equals(String.valueOf(v.getContentDescription()))))
            return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(View root, String text) {
        View v = find(root, View.class, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat row whose title reads title, as a user taps it. */
    static View row(View root, String title) {
        View v = find(root, TextView.class, title);
        while (v != null && v.getId() != R.id.chat_row) v = (View) v.getParent();
        if (v == null) throw new AssertionError("no chat row " + title);
        return v;
    }

    /** The titles of the inbox's rows, top to bottom. */
    static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getId() == R.id.chat_row) out.add(String.valueOf(find(v, TextView.class, null).getText()));
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A finger drags across the view by dx and lets go, as SwipeRow and TimeRevealLayout see it. */
    static void drag(View v, float dx, boolean lift) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = dx > 0 ? 20 : v.getWidth() - 20, y = 10;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, x + dx, y, 0));
        if (lift) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Signs in on the Google page with the sample account's cookies and approves on the phone. */
    void connect(PairedActivity screen) throws Exception {
        tap(screen.getWindow().getDecorView(), "Sign in");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = find(popup.getWindow().getDecorView(), WebView.class, null);
        CookieManager cookies = CookieManager.getInstance();
        for (String cookie : new String[] {"SID=sample-sid", "SAPISID=sample-sapisid", "HSID=sample-hsid", "NID=tracking"})
            cookies.setCookie(GoogleLogin.CONFIG, cookie);
        shadowOf(page).getWebViewClient().onPageFinished(page, GoogleLogin.CONFIG);
        startRequested();
        waitFor("the emoji", () -> !PairedService.emoji().isEmpty());
        Phone.approve();
        waitFor("the connection", PairedService::ready);
        waitFor("the inbox", () -> !PairedService.sharedStore().chats("", 1).isEmpty());
    }
}
