/*
 * Keeps messages scheduled for later sending as a JSON array in private preferences, sets one
 * alarm per item, and sends an item when its alarm comes back here as a broadcast. add stores the
 * item and then arms it; remove cancels the alarm and then deletes the item. sendNow removes the
 * item and hands it to Outbox with an immediate flush, so a sent item cannot fire again. rearmAll
 * rebuilds the alarms from storage and sends anything already overdue. The read-modify-write
 * methods are synchronized on the class.
 */
package io.github.weltaria.messagecenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Scheduled extends BroadcastReceiver {
    static final String FIRE = "io.github.weltaria.messagecenter.SEND_SCHEDULED";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("scheduled", Context.MODE_PRIVATE);
    }

    static synchronized List<JSONObject> all(Context context) {
        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            // Items are stored as {id, chat, text, reply, at}, with at in epoch milliseconds;
            // unreadable storage yields the items parsed before the failure, or none.
            JSONArray jsonItems = new JSONArray(prefs(context).getString("items", "[]"));
            for (int i = 0; i < jsonItems.length(); i++) {
                items.add(jsonItems.getJSONObject(i));
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    static List<JSONObject> forChat(Context context, String chatId) {
        ArrayList<JSONObject> items = new ArrayList<>();
        for (JSONObject item : all(context)) {
            if (chatId.equals(item.optString("chat"))) {
                items.add(item);
            }
        }
        // Earliest send time comes first; items without at sort as 0.
        items.sort((left, right) -> Long.compare(left.optLong("at"), right.optLong("at")));
        return items;
    }

    static synchronized void add(Context context, String chatId, String text, String replyId, long time) {
        JSONObject item = new JSONObject();
        try {
            // A random UUID gives each item its own ID, which also names its alarm through
            // pending.
            item.put("id", UUID.randomUUID().toString()).put("chat", chatId)
                .put("text", text).put("reply", replyId).put("at", time);
        } catch (Exception impossible) {
            // A modifiable JSONObject cannot reject this fixed primitive schema.
        }
        List<JSONObject> items = all(context);
        items.add(item);
        // The item is saved before it is armed, so the alarm never fires for an ID that sendNow
        // cannot find yet.
        save(context, items);
        arm(context, item);
    }

    static synchronized void remove(Context context, String id) {
        List<JSONObject> items = all(context);
        for (JSONObject item : items) {
            if (id.equals(item.optString("id"))) {
                // The alarm is cancelled by rebuilding an equal PendingIntent from the same ID.
                alarms(context).cancel(pending(context, id));
            }
        }
        items.removeIf(item -> id.equals(item.optString("id")));
        save(context, items);
    }

    static void sendNow(Context context, String id) {
        JSONObject target = null;
        // If stored IDs repeat, the last match is sent.
        for (JSONObject item : all(context)) {
            if (id.equals(item.optString("id"))) {
                target = item;
            }
        }
        if (target == null) {
            return;
        }
        // Removing first deletes the item and cancels its alarm before queuing, so a later alarm
        // or rearmAll cannot send it twice.
        remove(context, id);
        new Outbox(context).add(target.optString("chat"), target.optString("text"), target.optString("reply"));
        PairedService.flushOutboxNow(context);
    }

    /** Re-arms alarms from durable storage and immediately sends overdue items. */
    static void rearmAll(Context context) {
        long now = System.currentTimeMillis();
        for (JSONObject item : all(context)) {
            // Items whose time has already passed are sent at once rather than armed for a moment
            // in the past.
            if (item.optLong("at") <= now) {
                sendNow(context, item.optString("id"));
            } else {
                arm(context, item);
            }
        }
    }

    private static void arm(Context context, JSONObject item) {
        AlarmManager alarms = alarms(context);
        PendingIntent pending = pending(context, item.optString("id"));
        long at = item.optLong("at");
        // Falls back to an inexact alarm when exact alarms are not permitted, so delivery may come
        // later than at.
        if (alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    private static AlarmManager alarms(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    private static PendingIntent pending(Context context, String id) {
        // Every item shares request code 5. The per-item data URI makes each PendingIntent
        // distinct, because Android compares intents including their data, and FLAG_UPDATE_CURRENT
        // refreshes the extras of a match.
        return PendingIntent.getBroadcast(context, 5,
            new Intent(context, Scheduled.class).setAction(FIRE)
                .setData(Uri.parse("messagecenter://scheduled/" + id)).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void save(Context context, List<JSONObject> items) {
        JSONArray jsonItems = new JSONArray();
        for (JSONObject item : items) {
            jsonItems.put(item);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(context).edit().putString("items", jsonItems.toString()).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!FIRE.equals(intent.getAction())) {
            return;
        }
        String id = intent.getStringExtra("id");
        if (id != null) {
            // Uses the application context, which outlives the receiver's context.
            sendNow(context.getApplicationContext(), id);
        }
    }
}
