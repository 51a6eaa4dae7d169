/*
 * Watches notifications posted by the Google Messages package, turns each message in them into a
 * row through MessageStore.add, and broadcasts CHANGED so the app can reload. Posted notifications
 * are checked on the callback thread and remembered per thread id in active. Parsing and storing
 * then run on the single writer thread. The static connected reference lets app code outside the
 * service ask whether a thread can be replied to, send a direct reply, or open the conversation.
 * All of these go through the latest remembered notification for that thread. They return false
 * whenever the listener is not bound.
 */
package io.github.weltaria.messagecenter;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Observes Google Messages notifications and stores their messages locally. */
public final class MessageListener extends NotificationListenerService {
    public static final String GOOGLE_MESSAGES = "com.google.android.apps.messaging";
    /**
     * Set on connect and cleared on disconnect or destroy; volatile so the static helpers, called
     * from other threads, see the current instance.
     */
    private static volatile MessageListener connected;
    /**
     * Latest notification per thread id, the only source the reply and open helpers use for
     * actions and intents.
     */
    private final Map<String, StatusBarNotification> active = new ConcurrentHashMap<>();
    /**
     * One thread keeps database writes in arrival order and off the notification callback thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private MessageStore store;

    @Override public void onCreate() { super.onCreate(); store = new MessageStore(this); }
    @Override public void onListenerConnected() {
        connected = this;
        // Backfills notifications already showing when the listener binds; a SecurityException
        // here just leaves the backfill out.
        try { for (StatusBarNotification n : getActiveNotifications()) onNotificationPosted(n); }
        catch (SecurityException ignored) {}
        changed();
    }
    @Override public void onListenerDisconnected() { connected = null; active.clear(); changed(); }
    /**
     * Clears the static reference only if it still points at this instance, so a newer instance is
     * not dropped.
     */
    @Override public void onDestroy() { if (connected == this) connected = null; writer.shutdown(); super.onDestroy(); }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (!GOOGLE_MESSAGES.equals(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        // Group summaries are skipped. Anything else counts if it has the message category, the
        // messages extra, or a recoverable MessagingStyle.
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                || (!Notification.CATEGORY_MESSAGE.equals(n.category)
                && !n.extras.containsKey(Notification.EXTRA_MESSAGES) && messagingStyle(n) == null)) return;
        // The notification is remembered before capture runs, so canReply and reply can see it
        // before its messages are stored.
        String id = threadId(sbn);
        active.put(id, sbn);
        writer.execute(() -> { capture(sbn, id); changed(); });
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        String id = threadId(sbn);
        // Drops the entry only if it is the notification being removed; with two notifications
        // sharing one shortcut thread id, removing the older one keeps the newer entry.
        active.computeIfPresent(id, (k, v) -> v.getKey().equals(sbn.getKey()) ? null : v);
        // Runs for every removed notification, from any package, because no package filter is
        // applied on removal.
        changed();
    }

    private void capture(StatusBarNotification sbn, String threadId) {
        Notification n = sbn.getNotification();
        String title = title(n);
        Notification.MessagingStyle style = messagingStyle(n);
        List<Notification.MessagingStyle.Message> messages = new ArrayList<>();
        messages.addAll(Notification.MessagingStyle.Message.getMessagesFromBundleArray(
                n.extras.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES)));
        messages.addAll(Notification.MessagingStyle.Message.getMessagesFromBundleArray(
                n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)));
        // The recovered style is read only when both extras arrays are empty, so the same messages
        // are not added twice.
        if (messages.isEmpty() && style != null) {
            messages.addAll(style.getHistoricMessages());
            messages.addAll(style.getMessages());
        }
        if (!messages.isEmpty()) {
            Person local = n.extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person.class);
            if (local == null && style != null) local = style.getUser();
            for (Notification.MessagingStyle.Message m : messages) {
                if (m.getText() == null || m.getText().length() == 0) continue;
                Person p = m.getSenderPerson();
                // Android uses a null sender for the device user's own messages; a sender whose
                // key equals the local person's key also counts as outgoing.
                boolean out = p == null || isSelf(p, local);
                String sender = out ? "You" : p.getName() == null ? title : p.getName().toString();
                // Falls back to the post time when a message has no timestamp. Reposting the same
                // notification stores nothing new, because MessageStore.add derives the row id
                // from thread, time, sender, body and direction and ignores conflicts.
                store.add(threadId, title, sender, m.getText().toString(),
                        m.getTimestamp() > 0 ? m.getTimestamp() : sbn.getPostTime(), out, "observed");
            }
            return;
        }
        // Without structured messages the notification's text becomes one incoming message; in a
        // group the real sender is unknown, so a fixed placeholder is used instead of the title.
        CharSequence body = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (body == null) body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        boolean group = n.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
                || style != null && style.isGroupConversation();
        if (body != null) store.add(threadId, title, group
                ? "Sender not provided by Google Messages" : title,
                body.toString(), sbn.getPostTime(), false, "observed");
    }

    private static boolean isSelf(Person p, Person local) {
        if (local == null) return false;
        // Matching is by key alone, so a null key on either side never counts as self.
        return p.getKey() != null && p.getKey().equals(local.getKey());
    }

    private Notification.MessagingStyle messagingStyle(Notification n) {
        try {
            // Rebuilding the builder can throw on unusual notifications; any RuntimeException
            // yields null instead of failing the callback.
            Notification.Style s = Notification.Builder.recoverBuilder(this, n).getStyle();
            return s instanceof Notification.MessagingStyle ? (Notification.MessagingStyle) s : null;
        } catch (RuntimeException e) { return null; }
    }

    private String title(Notification n) {
        Notification.MessagingStyle style = messagingStyle(n);
        // The title comes from the conversation title extra, then the style's conversation title,
        // then the plain title when the others are null or blank, before NotificationContent.title
        // combines it with the text.
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (title == null && style != null) title = style.getConversationTitle();
        if (title == null || title.toString().trim().isEmpty()) title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return NotificationContent.title(title == null ? null : title.toString(),
                text == null ? null : text.toString());
    }
    private static String threadId(StatusBarNotification sbn) {
        String shortcut = sbn.getNotification().getShortcutId();
        // A shortcut id groups every notification of one conversation under shortcut:<id>; without
        // one, each notification key becomes its own thread.
        return shortcut == null ? "notification:" + sbn.getKey() : "shortcut:" + shortcut;
    }

    private void changed() {
        // Limited to this app's package so the change signal is not delivered to other apps.
        sendBroadcast(new Intent(MessageStore.CHANGED).setPackage(getPackageName()));
    }

    /** Returns whether Android currently binds this listener. */
    public static boolean isConnected() {
        // True while Android has bound this listener.
        return connected != null;
    }

    /**
     * Backfill: capture the service's own current snapshot without rebinding.
     *
     * Returns true only when Android is currently connected.
     */
    public static boolean refreshCurrentNotifications() {
        MessageListener c = connected;
        if (c == null)
            return false;
        try {
            // Each active notification goes through the normal posting path, so filtering and
            // storage match live notifications.
            for (StatusBarNotification n : c.getActiveNotifications())
                c.onNotificationPosted(n);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private static Notification.Action replyAction(Notification n) {
        if (n.actions == null)
            return null;
        for (Notification.Action a : n.actions) {
            // Accepts only reply-type actions whose intent was created by Google Messages and that
            // take free-form text; the first match wins.
            if (a.actionIntent == null
                    || !GOOGLE_MESSAGES.equals(a.actionIntent.getCreatorPackage())
                    || a.getSemanticAction() != Notification.Action.SEMANTIC_ACTION_REPLY)
                continue;
            RemoteInput[] inputs = a.getRemoteInputs();
            if (inputs != null) {
                for (RemoteInput i : inputs)
                    if (i.getAllowFreeFormInput())
                        return a;
            }
        }
        return null;
    }

    public static boolean canReply(String threadId) {
        MessageListener c = connected;
        if (c == null)
            return false;
        StatusBarNotification n = c.active.get(threadId);
        // Reply is possible only while a matching notification is still active and carries a
        // usable reply action.
        return n != null && replyAction(n.getNotification()) != null;
    }

    /** Fire the Google Messages direct-reply action through the user's notification. */
    public static boolean reply(Context caller, String threadId, String localTitle, String text) {
        MessageListener c = connected;
        if (c == null || text.trim().isEmpty())
            return false;
        KeyguardManager keys = caller.getSystemService(KeyguardManager.class);
        // Replies are refused while the device is locked.
        if (keys != null && keys.isDeviceLocked())
            return false;
        StatusBarNotification sbn = c.active.get(threadId);
        Notification.Action action = sbn == null ? null : replyAction(sbn.getNotification());
        if (action == null)
            return false;
        RemoteInput[] inputs = action.getRemoteInputs();
        Bundle results = new Bundle();
        // The same text fills every free-form input; other inputs get no result.
        for (RemoteInput i : inputs)
            if (i.getAllowFreeFormInput())
                results.putCharSequence(i.getResultKey(), text);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(inputs, fill, results);
        RemoteInput.setResultsSource(fill, RemoteInput.SOURCE_FREE_FORM_INPUT);
        try {
            action.actionIntent.send(caller, 0, fill);
            c.writer.execute(() -> {
                // Stored as submitted. When Google Messages later shows the same outgoing text as
                // observed within 120000 ms of this time, MessageStore.add upgrades the row
                // instead of adding a second one.
                c.store.add(threadId, localTitle, "You", text, System.currentTimeMillis(), true, "submitted");
                c.changed();
            });
            return true;
        } catch (PendingIntent.CanceledException | SecurityException ignored) {
            return false;
        }
    }

    public static boolean openThread(Context caller, String threadId) {
        MessageListener c = connected;
        StatusBarNotification n = c == null ? null : c.active.get(threadId);
        PendingIntent pi = n == null ? null : n.getNotification().contentIntent;
        // The content intent is sent only if Google Messages created it; otherwise, or with no
        // active notification, the method returns false.
        if (pi == null || !GOOGLE_MESSAGES.equals(pi.getCreatorPackage()))
            return false;
        try {
            pi.send(caller, 0, new Intent());
            return true;
        } catch (PendingIntent.CanceledException | SecurityException ignored) {
            return false;
        }
    }
}
