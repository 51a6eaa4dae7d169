/*
 * Stores message reminders as a JSON array in preferences, arms one AlarmManager broadcast per
 * reminder, and on delivery removes the reminder and posts a notification that opens the chat. add
 * first replaces any reminder on the same message, then saves and arms the new one. The broadcast
 * returns to onReceive, which calls fire. rearmAll schedules every stored reminder again and fires
 * those already past. The synchronized methods lock on the class, so add's nested calls to all and
 * remove reenter the same monitor.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Message reminders: persisted, armed as AlarmManager alarms, and shown as a notification
 *  when the time comes. */
public final class Reminders extends BroadcastReceiver {

    static final String CHANNEL = "reminders";
    static final String FIRE = "io.github.weltaria.messagecenter.REMIND";
    /**
     * All reminder state lives under the single key "items" in this preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /** Persisted reminders. Each: {id, chat, message, title, text, at(ms)}. */
    static synchronized List<JSONObject> all(Context c) {
        // On malformed stored JSON, the items read before the error are returned; an array that
        // cannot be parsed at all gives an empty list.
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("items", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    /** The reminder already set for this message, if any. Matched by message, not chat:
     *  there is one reminder per message. */
    static JSONObject forMessage(Context c, String messageId) {
        // The first stored reminder whose message matches is returned.
        for (JSONObject r : all(c)) if (messageId.equals(r.optString("message"))) return r;
        return null;
    }

    static synchronized void add(Context c, String chat, String message, String title, String text, long at) {
        // One reminder per message: replace any earlier one.
        JSONObject replaced = forMessage(c, message);
        // Removing first also cancels the old alarm, so at most one alarm stays armed for a
        // message.
        if (replaced != null) remove(c, replaced.optString("id"));
        // A fresh random ID keeps each reminder's alarm, notification tag and open intent
        // distinct.
        String id = UUID.randomUUID().toString();
        JSONObject r = new JSONObject();
        try {
            r.put("id", id).put("chat", chat).put("message", message)
                    .put("title", title).put("text", text).put("at", at);
        } catch (Exception ignored) {}
        List<JSONObject> items = all(c);
        items.add(r);
        save(c, items);
        arm(c, r);
    }

    static synchronized void remove(Context c, String id) {
        // The cancel works because pending builds an intent with the same action, data URI and
        // request code as the armed one.
        AlarmManager am = c.getSystemService(AlarmManager.class);
        am.cancel(pending(c, id));
        List<JSONObject> items = all(c);
        // Drops every stored entry carrying this ID.
        items.removeIf(r -> id.equals(r.optString("id")));
        save(c, items);
    }

    /** Re-arm every saved reminder, firing the ones already due. */
    static void rearmAll(Context c) {
        long now = System.currentTimeMillis();
        for (JSONObject r : all(c)) {
            // fire deletes the reminder from storage, so it is not armed again on a later pass.
            if (r.optLong("at") <= now) fire(c, r.optString("id")); // already overdue
            else arm(c, r);
        }
    }

    private static void arm(Context c, JSONObject r) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = pending(c, r.optString("id"));
        long at = r.optLong("at");
        // Fall back to an inexact alarm when exact alarms are not allowed.
        if (am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    private static PendingIntent pending(Context c, String id) {
        Intent i = new Intent(c, Reminders.class).setAction(FIRE)
                // filterEquals ignores extras, so a data URI per reminder keeps their
                // PendingIntents apart and lets cancel(id) find the right one.
                .setData(Uri.parse("messagecenter://reminder/" + id))
                .putExtra("id", id);
        // Request code 7 is the same for every reminder, leaving the data URI as the only
        // distinguishing field. FLAG_UPDATE_CURRENT refreshes the extras when a matching intent
        // already exists.
        return PendingIntent.getBroadcast(c, 7, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void save(Context c, List<JSONObject> items) {
        JSONArray arr = new JSONArray();
        for (JSONObject r : items) arr.put(r);
        // apply persists in the background but updates the in-memory copy at once, so a following
        // call to all sees the new list.
        prefs(c).edit().putString("items", arr.toString()).apply();
    }

    private static void fire(Context c, String id) {
        JSONObject found = null;
        // If IDs repeat, the last match is used.
        for (JSONObject r : all(c)) if (id.equals(r.optString("id"))) found = r;
        if (found == null) return;
        // The reminder is removed before anything is shown, so its alarm is cancelled and its
        // entry deleted even when no notification follows.
        remove(c, id);
        // Without notification permission the reminder is dropped silently.
        if (c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The channel is created only when absent; later fires reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Message reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Reminders you set on messages");
            nm.createNotificationChannel(ch);
        }
        String chat = found.optString("chat");
        String message = found.optString("message");
        // The per-reminder data URI keeps each notification's tap intent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another reminder's chat and message extras.
        PendingIntent open = PendingIntent.getActivity(c, 8,
                new Intent(c, PairedActivity.class)
                        .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
                        .setData(Uri.parse("messagecenter://reminder-open/" + id))
                        .putExtra("chat", chat).putExtra("message", message)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tag per reminder: a second reminder on the same chat must not silently replace the first.
        String tag = "reminder:" + id;
        // The title and text appear only when NotificationPrivacy allows them for this chat;
        // otherwise generic wording is shown.
        String shown = NotificationPrivacy.showName(c, chat)
                ? "Reminder: " + found.optString("title") : "Message reminder";
        String body = NotificationPrivacy.showText(c, chat)
                ? found.optString("text") : "Tap to see the message";
        Notification.Builder builder = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(shown).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).setAutoCancel(true);
        // Notifications are keyed by tag plus id 2, so only a repeat of the same reminder ID would
        // replace an earlier one.
        nm.notify(tag, 2, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored, and a missing id extra does nothing.
        if (!FIRE.equals(intent.getAction())) return;
        String id = intent.getStringExtra("id");
        // The application context is passed on for the system services and the notification.
        if (id != null) fire(context.getApplicationContext(), id);
    }
}
