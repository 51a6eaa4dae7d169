/*
 * Stands in for Android in the companion tests. Before each test it creates and connects a
 * MessageListener service and grants it listener access, and after each test it destroys that
 * service. Tests build StatusBarNotification objects from the GM package, optionally with a reply
 * action, and hand them to the listener through post. post then waits in settle for the listener's
 * background writer and the main looper. The remaining helpers walk the activity's view tree to
 * find, tap and type into views by their text.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does Android's part for the companion's tests: binds the listener and posts its notifications. */
abstract class ListenerHost {
    /**
     * Every posted notification and every pending intent built here carries this package name.
     */
    static final String GM = MessageListener.GOOGLE_MESSAGES;
    final Application app = RuntimeEnvironment.getApplication();
    MessageListener listener;

    @Before public void bind() {
        listener = Robolectric.buildService(MessageListener.class).create().get();
        // buildService only creates the service, so the connect callback the system would send is
        // called by hand.
        listener.onListenerConnected();
        access(true);
    }

    @After public void unbind() { listener.onDestroy(); }

    /**
     * Sets the access the NotificationManager shadow reports for this listener's component; tests
     * switch it off to reach the no-access screen.
     */
    void access(boolean granted) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app, MessageListener.class), granted);
    }

    /** A Google Messages notification as Android hands it to the listener. */
    static StatusBarNotification notification(String shortcut, String title, String sender, String text,
                                              Notification.Action... actions) {
        Application app = RuntimeEnvironment.getApplication();
        Person me = new Person.Builder().setName("Me").setKey("me").build();
        // The style's user is "Me", and a message with a null sender is attributed to that user,
        // which is how an outgoing echo is built.
        Notification.MessagingStyle style = new Notification.MessagingStyle(me).setConversationTitle(title);
        style.addMessage(new Notification.MessagingStyle.Message(text, System.currentTimeMillis(),
                sender == null ? null : new Person.Builder().setName(sender).setKey(sender).build()));
        // The content intent opens an activity with action "open." plus the shortcut id, so a test
        // can tell which thread's intent fired.
        Notification n = new Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setCategory(Notification.CATEGORY_MESSAGE).setShortcutId(shortcut).setStyle(style)
                .setActions(actions).setContentIntent(fromGoogle(PendingIntent.getActivity(app, 1,
                        new Intent("open." + shortcut), PendingIntent.FLAG_IMMUTABLE))).build();
        // The shortcut's hash is the notification id, so reposting the same shortcut reuses the
        // id.
        return new StatusBarNotification(GM, GM, shortcut.hashCode(), null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * The shadow's creator package is set to GM so the PendingIntent reports that package as its
     * creator.
     */
    static PendingIntent fromGoogle(PendingIntent pi) { shadowOf(pi).setCreatorPackage(GM); return pi; }

    static Notification.Action replyAction() {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_MUTABLE lets the filled-in RemoteInput results be added to the broadcast when it is
        // sent.
        PendingIntent pi = fromGoogle(PendingIntent.getBroadcast(app, 2, new Intent("gm.REPLY"),
                PendingIntent.FLAG_MUTABLE));
        // The reply semantic action plus one RemoteInput keyed "reply_text" makes a reply action;
        // a4 reads the sent text back under that key.
        return new Notification.Action.Builder(null, "Reply", pi)
                .addRemoteInput(new RemoteInput.Builder("reply_text").build())
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build();
    }

    /** Posts as Android does and waits for the listener's writer thread and its broadcast. */
    void post(StatusBarNotification sbn) throws Exception {
        listener.onNotificationPosted(sbn);
        settle();
    }

    void settle() throws Exception {
        // The writer field is private, so it is reached by reflection. An empty task is submitted
        // and awaited behind the listener's queued work, then the main looper runs what was posted
        // back.
        Field writer = MessageListener.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((ExecutorService) writer.get(listener)).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, each parent before its children, so find returns the first match in layout
     * order.
     */
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Matches the whole text exactly and returns null rather than failing, so tests can assert
     * that a view is absent.
     */
    static TextView find(MainActivity a, String text) {
        for (TextView t : texts(a.getWindow().getDecorView()))
            if (t.getText().toString().equals(text)) return t;
        return null;
    }

    static void click(MainActivity a, String text) {
        View v = find(a, text);
        assertNotNull("no view shows " + text, v);
        // A row's label is not clickable itself: the tap lands on the row around it.
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last EditText in layout order is taken as the composer.
     */
    static EditText composer(MainActivity a) {
        EditText last = null;
        for (TextView t : texts(a.getWindow().getDecorView())) if (t instanceof EditText) last = (EditText) t;
        return last;
    }

}
