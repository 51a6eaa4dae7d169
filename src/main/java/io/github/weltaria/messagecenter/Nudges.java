package io.github.weltaria.messagecenter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * "Needs a reply" nudges: a chat whose newest incoming text still waits for an answer gets a
 * notification every nudge_minutes (prefs "paired"; 0 or unset is off), outside quiet hours, at
 * most NudgeTiming.MAX_NUDGES times. Noted chats live in prefs "nudges" as
 * {since, count, last}: the waiting message's time, the nudges shown for it and the last one.
 */
public final class Nudges extends BroadcastReceiver {
    static final String CHANNEL = "nudges";
    static final String FIRE = "io.github.weltaria.messagecenter.NUDGE";
    static final String DONE = "io.github.weltaria.messagecenter.NUDGE_DONE";
    static final String LATER = "io.github.weltaria.messagecenter.NUDGE_LATER";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nudges", Context.MODE_PRIVATE);
    }

    static long interval(Context c) {
        // Read whatever type the setting was saved as; unset or unreadable is off.
        Object minutes = c.getSharedPreferences("paired", Context.MODE_PRIVATE).getAll().get("nudge_minutes");
        try { return Math.max(0, Long.parseLong(String.valueOf(minutes))) * 60_000L; }
        catch (NumberFormatException off) { return 0; }
    }

    /** Notes an incoming message's chat; reschedule decides whether it waits for a reply. */
    static synchronized void arrived(Context c, JSONObject message) {
        String chat = message.optString("conversationID");
        if (chat.isEmpty() || prefs(c).contains(chat)) return;
        prefs(c).edit().putString(chat, "{}").apply();
    }

    /** Drops the chat's nudge and its notification. */
    static synchronized void cancel(Context c, String chatId) {
        prefs(c).edit().remove(chatId).apply();
        c.getSystemService(NotificationManager.class).cancel("nudge:" + chatId, 3);
    }

    /**
     * Checks every noted chat against the store and arms one alarm for the earliest nudge due.
     * Off the main thread: it reads the store. With fire, the chats already due are notified.
     */
    static void reschedule(Context c) { check(c, false); }

    private static synchronized void check(Context c, boolean fire) {
        long every = interval(c), now = System.currentTimeMillis(), earliest = Long.MAX_VALUE;
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        if (every <= 0) { alarms.cancel(alarm(c)); return; }
        ChatSettings settings = new ChatSettings(c);
        SharedPreferences.Editor edit = prefs(c).edit();
        try (PairedStore store = new PairedStore(c)) {
            for (Map.Entry<String, ?> entry : prefs(c).getAll().entrySet()) {
                String id = entry.getKey();
                JSONObject chat = store.chat(id);
                List<JSONObject> messages = chat == null ? null : store.messages(id, 200);
                long snoozed = settings.replySnoozed(id);
                if (chat == null || !NeedsReply.pending(messages, chat, settings.replyDismissed(id), snoozed, now)) {
                    // A snoozed chat comes back when Later runs out; any other is answered or gone.
                    if (chat != null && snoozed > now) earliest = Math.min(earliest, snoozed);
                    else { edit.remove(id); c.getSystemService(NotificationManager.class).cancel("nudge:" + id, 3); }
                    continue;
                }
                JSONObject note = new JSONObject(String.valueOf(entry.getValue()));
                long since = NeedsReply.incoming(messages, chat);
                // A newer waiting message starts its own count.
                if (note.optLong("since") != since) note = new JSONObject().put("since", since);
                long due = NudgeTiming.next(since, note.optLong("last"), note.optInt("count"), every, TimeZone.getDefault());
                if (fire && due >= 0 && due <= now) {
                    notify(c, chat);
                    note.put("count", note.optInt("count") + 1).put("last", now);
                    due = NudgeTiming.next(since, now, note.optInt("count"), every, TimeZone.getDefault());
                }
                if (due < 0) { edit.remove(id); continue; }
                edit.putString(id, note.toString());
                earliest = Math.min(earliest, due);
            }
        } catch (Exception unreadable) {
            // A store or note that can't be read leaves the notes for the next check.
        }
        edit.apply();
        if (earliest == Long.MAX_VALUE) alarms.cancel(alarm(c));
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, alarm(c));
    }

    private static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, 9, new Intent(c, Nudges.class).setAction(FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent action(Context c, String action, String chat) {
        // A data URI per chat keeps each chat's Done and Later apart.
        Intent i = new Intent(c, Nudges.class).setAction(action)
                .setData(Uri.parse("messagecenter://nudge/" + Uri.encode(chat))).putExtra("chat", chat);
        return PendingIntent.getBroadcast(c, 10, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notify(Context c, JSONObject chat) {
        if (c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Created only when absent, so the user's changes to the channel are kept.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Needs a reply", NotificationManager.IMPORTANCE_DEFAULT));
        String id = chat.optString("conversationID");
        PendingIntent open = PendingIntent.getActivity(c, 11, new Intent(c, PairedActivity.class)
                        .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
                        .setData(Uri.parse("messagecenter://nudge-open/" + Uri.encode(id))).putExtra("chat", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = NotificationPrivacy.showName(c, id)
                ? PairedProtocol.title(chat) + " is waiting for your reply" : "A chat is waiting for your reply";
        Notification n = new Notification.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText("Tap to answer")
                .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Done", action(c, DONE, id)).build())
                .addAction(new Notification.Action.Builder(null, "Later", action(c, LATER, id)).build())
                .build();
        nm.notify("nudge:" + id, 3, n);
    }

    @Override public void onReceive(Context context, Intent intent) {
        Context c = context.getApplicationContext();
        String action = intent.getAction(), chat = intent.getStringExtra("chat");
        if (DONE.equals(action) && chat != null) {
            new ChatSettings(c).dismissReply(chat, System.currentTimeMillis());
            cancel(c, chat);
        } else if (LATER.equals(action) && chat != null) {
            new ChatSettings(c).snoozeReply(chat, System.currentTimeMillis() + interval(c));
            c.getSystemService(NotificationManager.class).cancel("nudge:" + chat, 3);
        } else if (!FIRE.equals(action)) return;
        // After Done or Later an open screen redraws its "Needs reply" mark, as for other changes.
        if (!FIRE.equals(action)) c.sendBroadcast(new Intent(PairedService.CHANGED).setPackage(c.getPackageName()).putExtra("kind", "NUDGE"));
        // The store is read off the main thread; goAsync keeps the broadcast alive meanwhile.
        PendingResult pending = goAsync();
        new Thread(() -> { try { check(c, FIRE.equals(action)); } finally { pending.finish(); } }, "nudges").start();
    }
}
