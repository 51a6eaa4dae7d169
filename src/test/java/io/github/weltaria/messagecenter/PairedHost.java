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

    ActivityController<PairedActivity> open() {
        ActivityController<PairedActivity> screen = Robolectric.buildActivity(PairedActivity.class).setup();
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
