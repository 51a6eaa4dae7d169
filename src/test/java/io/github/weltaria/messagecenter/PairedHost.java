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
    private final List<ActivityController<? extends PairedActivity>> screens = new ArrayList<>();

    @Before public void phone() throws Exception {
        // Each test is a fresh process: nothing may keep the application of the one before.
        for (Class<?> holder : new Class<?>[] {Diagnostics.class, HevcSandbox.class, GivenNames.class, ChatBubbles.class}) {
            java.lang.reflect.Field context = holder.getDeclaredField("app");
            context.setAccessible(true);
            context.set(null, null);
        }
        Nicknames.reload(app);
        GivenNames.forget();
        Phone.reset();
        AndroidKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private final String samplePhone = System.getProperty("messagecenter.phone");

    /** The phone starts from the sample data (with earlier changes in this test) as change leaves it. */
    void phone(ThrowingConsumer change) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject(java.nio.file.Files.readString(new java.io.File(System.getProperty("messagecenter.phone")).toPath()));
        change.accept(data);
        java.io.File file = java.io.File.createTempFile("phone", ".json");
        file.deleteOnExit();
        java.nio.file.Files.writeString(file.toPath(), data.toString());
        System.setProperty("messagecenter.phone", file.getPath());
        Phone.reset();
    }

    interface ThrowingConsumer { void accept(org.json.JSONObject data) throws Exception; }

    /**
     * The sample phone plus twelve older inbox chats; the first of them holds 40 texts, the
     * newest of which answers the second.
     */
    void biggerPhone() throws Exception {
        phone(data -> {
            org.json.JSONObject template = data.getJSONArray("conversations").getJSONObject(2);
            for (int i = 1; i <= 12; i++) {
                data.getJSONArray("conversations").put(new org.json.JSONObject(template.toString()).put("conversationID", "x" + i).put("name", "Person " + i));
                org.json.JSONArray texts = new org.json.JSONArray();
                for (int m = 1; m <= (i == 1 ? 40 : 1); m++) texts.put(new org.json.JSONObject().put("messageID", "x" + i + "-" + m)
                        .put("participantID", "3").put("minutesAgo", 3000 + i * 100 - m).put("type", 1)
                        .put("messageStatus", new org.json.JSONObject().put("status", "INCOMING_DISPLAYED"))
                        .put("messageInfo", new org.json.JSONArray().put(new org.json.JSONObject().put("messageContent", new org.json.JSONObject().put("content", "Line " + m)))));
                if (i == 1) texts.getJSONObject(39).put("replyMessage", new org.json.JSONObject().put("messageID", "x1-2"));
                data.getJSONObject("messages").put("x" + i, texts);
            }
        });
    }

    /** Adds to chat an incoming message from participant 2, minutes old, carrying bytes as an attachment. */
    static void attachment(org.json.JSONObject data, String chat, String id, int minutes, String name, String mime, byte[] bytes) throws Exception {
        data.getJSONObject("media").put("media-" + id, new org.json.JSONObject().put("key", "k-" + id)
                .put("base64", java.util.Base64.getEncoder().encodeToString(bytes)));
        data.getJSONObject("messages").getJSONArray(chat).put(new org.json.JSONObject().put("messageID", id).put("participantID", "2")
                .put("minutesAgo", minutes).put("type", 4).put("messageStatus", new org.json.JSONObject().put("status", "INCOMING_DISPLAYED"))
                .put("messageInfo", new org.json.JSONArray().put(new org.json.JSONObject().put("actionMessageID", id + ".0")
                        .put("mediaContent", new org.json.JSONObject().put("mediaID", "media-" + id).put("decryptionKey", "k-" + id)
                                .put("mediaName", name).put("mimeType", mime).put("size", bytes.length)))));
    }

    /** A connected screen showing chat, as a notification's open intent starts it. */
    PairedActivity chat(String chat) throws Exception {
        connect(open().get());
        return openAt(chat);
    }

    /** Another screen on chat, opened the same way. */
    PairedActivity openAt(String chat) throws Exception {
        PairedActivity screen = open(new Intent(app, PairedActivity.class).setAction(PairedActivity.OPEN_CHAT).putExtra("chat", chat)).get();
        waitFor("the chat's messages", () -> !PairedService.sharedStore().messages(chat, 1).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Taps the item labelled label in the menu showing now. */
    static void pick(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(label)) {
            shadowOf(menu).clickOnItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no menu item " + label + " in " + java.util.Arrays.toString(items));
    }

    @After public void stop() throws Exception {
        if (samplePhone != null) System.setProperty("messagecenter.phone", samplePhone);
        // A picture still decoding posts to its screen: it finishes first, so that the screen's
        // destruction drops the post instead of the next test running it.
        java.lang.reflect.Field decoding = PairedActivity.class.getDeclaredField("decoding");
        decoding.setAccessible(true);
        ((java.util.concurrent.ExecutorService) decoding.get(null)).submit(() -> {}).get();
        // Each screen in front counts for PairedService; they leave as Android would take them.
        for (ActivityController<? extends PairedActivity> screen : screens) if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<PairedActivity> open() { return open(null); }

    /** The paired screen as Android starts it for intent (the launcher's when null). */
    ActivityController<PairedActivity> open(Intent intent) { return open(PairedActivity.class, intent); }

    <T extends PairedActivity> ActivityController<T> open(Class<T> kind, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(kind, intent).setup();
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
        // A row's label is not clickable itself: the tap lands on the row around it.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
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
