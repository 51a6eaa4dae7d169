/*
 * Both lists live in the "arrivals" SharedPreferences file as JSON arrays: places under "places"
 * and watches under "watching". Every read-modify-write of them happens under LOCK. add stores a
 * watch, then registers a LocationManager proximity alert and, when it has a deadline, an
 * AlarmManager alarm; both are PendingIntents aimed back at this receiver and keyed by the watch
 * id. onReceive sends proximity broadcasts to arrived and alarms to late. Each of these may queue
 * a text through Outbox, flush it when a session exists, and post a confirmation notification.
 * registerAll re-creates the alerts and alarms from storage.
 */
package io.github.weltaria.messagecenter;

import android.Manifest;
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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Arrival texts: a stored message queued through Outbox when the user reaches
// or leaves a saved place. Places are watched with proximity alerts; a once
// watch is consumed when it sends, an every-time watch re-arms. An optional
// "running late" alarm texts when the deadline comes and the user isn't there.
public final class Arrivals extends BroadcastReceiver {
    /**
     * Action of the proximity-alert broadcast; onReceive passes it to arrived. LATE does the same
     * for the reminder alarm, which goes to late.
     */
    static final String FIRE = "io.github.weltaria.messagecenter.ARRIVAL";
    static final String LATE = "io.github.weltaria.messagecenter.ARRIVAL_LATE";
    static final String CHANNEL = "arrivals";

    /**
     * list and store read and rewrite the whole array, so two writers without this lock could each
     * drop the other's change.
     */
    private static final Object LOCK = new Object();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("arrivals", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", so the result is an empty list rather than an error. The
     * returned list is a fresh copy, and callers may change it freely.
     */
    private static List<JSONObject> list(Context context, String key) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        } catch (Exception e) {
            // an unreadable list degrades to what was read so far
        }
        return out;
    }

    /**
     * commit writes to disk before returning, so the change is saved before the caller goes on to
     * register alerts or send.
     */
    private static void store(Context context, String key, List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        prefs(context).edit().putString(key, array.toString()).commit();
    }

    static List<JSONObject> all(Context context) {
        synchronized (LOCK) {
            return list(context, "watching");
        }
    }

    static List<JSONObject> forChat(Context context, String chatJid) {
        List<JSONObject> out = all(context);
        // Filters the fresh copy from all, so the stored list is left untouched.
        out.removeIf(w -> !chatJid.equals(w.optString("chat")));
        return out;
    }

    // Saved places: name-keyed lat/lng bookmarks, newest first.
    static List<JSONObject> places(Context context) {
        synchronized (LOCK) {
            return list(context, "places");
        }
    }

    /**
     * A place whose name equals the trimmed name, ignoring case, is replaced, and the new entry
     * goes to index 0. For example, saving " home " when "Home" exists leaves a single entry named
     * "home" at the front.
     */
    static JSONObject savePlace(Context context, String name, double lat, double lng) {
        synchronized (LOCK) {
            List<JSONObject> items = list(context, "places");
            items.removeIf(p -> p.optString("name").equalsIgnoreCase(name.trim()));
            JSONObject place = new JSONObject();
            try {
                place.put("name", name.trim()).put("lat", lat).put("lng", lng);
            } catch (Exception e) {
                // ignored
            }
            items.add(0, place);
            store(context, "places", items);
            return place;
        }
    }

    static void removePlace(Context context, String name) {
        synchronized (LOCK) {
            List<JSONObject> items = list(context, "places");
            // Matches the exact, case-sensitive name, unlike savePlace, which ignores case and
            // trims.
            items.removeIf(p -> p.optString("name").equals(name));
            store(context, "places", items);
        }
    }

    // Both permissions: FINE for accuracy, BACKGROUND because the proximity
    // alert fires while the app isn't in use.
    static boolean allowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static JSONObject add(Context context, String chat, JSONObject place, String text,
                          boolean everyTime, String startState) {
        // Plain arrive watch: no deadline and no late text, so no reminder alarm is set.
        return add(context, chat, place, text, everyTime, startState, false, 0, "");
    }

    static JSONObject add(Context context, String chat, JSONObject place, String text,
                          boolean everyTime, String startState,
                          boolean leaving, long deadline, String lateText) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // A reminder needs a future deadline and something to send;
        // leave texts have no "made it" to be late to.
        boolean reminder = !leaving && !everyTime && deadline > now
                && lateText != null && !lateText.trim().isEmpty();
        JSONObject watch = new JSONObject();
        try {
            // The random id links the stored watch, its proximity PendingIntent and its late
            // alarm. For expiry, a once watch created now with a deadline 20h ahead gets
            // max(now+24h, now+32h) = now+32h; with a deadline 3h ahead it keeps now+24h.
            watch.put("id", UUID.randomUUID().toString())
                    .put("chat", chat)
                    .put("place", place.optString("name"))
                    .put("lat", place.optDouble("lat"))
                    .put("lng", place.optDouble("lng"))
                    .put("radius", ArrivalPlan.RADIUS_M)
                    .put("text", text)
                    .put("everyTime", everyTime)
                    .put("state", startState)
                    .put("created", now)
                    .put("on", leaving ? ArrivalPlan.LEAVE : ArrivalPlan.ARRIVE)
                    .put("deadline", reminder ? deadline : 0)
                    .put("lateText", reminder ? lateText.trim() : "")
                    .put("expires", ArrivalPlan.expires(now, everyTime, reminder ? deadline : 0));
        } catch (Exception e) {
            // ignored
        }
        // The watch is stored before its alert is registered, because a broadcast arriving for an
        // id that isn't stored makes arrived tear the alert down.
        synchronized (LOCK) {
            List<JSONObject> items = list(app, "watching");
            items.add(watch);
            store(app, "watching", items);
        }
        watch(app, watch);
        remind(app, watch);
        return watch;
    }

    static boolean leaving(JSONObject watch) {
        return ArrivalPlan.LEAVE.equals(watch.optString("on"));
    }

    /**
     * Removes the stored entry, then drops the alert and the alarm; an unknown id only rewrites
     * the list unchanged.
     */
    static void cancel(Context context, String id) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            List<JSONObject> items = list(app, "watching");
            items.removeIf(w -> id.equals(w.optString("id")));
            store(app, "watching", items);
        }
        unwatch(app, id);
        unremind(app, id);
    }

    // Re-registers every stored watch: expired ones are dropped, ones whose
    // deadline already passed get their late check now, the rest get their
    // reminder alarm.
    static void registerAll(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // Loops over a snapshot, so calling cancel inside the loop, which rewrites storage,
        // doesn't disturb the iteration.
        for (JSONObject watch : all(app)) {
            if (ArrivalPlan.expired(watch.optLong("expires"), now)) {
                cancel(app, watch.optString("id"));
                continue;
            }
            watch(app, watch);
            // A deadline that passed while nothing was scheduled gets its late check right away,
            // because remind would skip a past deadline.
            if (watch.optLong("deadline") > 0 && watch.optLong("deadline") <= now) {
                late(app, watch.optString("id"));
            } else {
                remind(app, watch);
            }
        }
    }

    // The "running late" alarm, one per watch with a deadline: exact when
    // allowed, inexact otherwise.
    private static PendingIntent pendingLate(Context context, String id) {
        // Extras don't count when Android compares intents, so the per-id data URI is what gives
        // each watch its own PendingIntent.
        Intent intent = new Intent(context, Arrivals.class)
                .setAction(LATE)
                .setData(Uri.parse("messagecenter://arrival-late/" + id))
                .putExtra("id", id);
        return PendingIntent.getBroadcast(context, 8, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns without scheduling when the deadline is 0 or past, when the user already arrived, or
     * when the late text was already sent.
     */
    private static void remind(Context context, JSONObject watch) {
        long deadline = watch.optLong("deadline");
        if (deadline <= System.currentTimeMillis()) return;
        if (watch.optLong("arrivedAt") > 0 || watch.optBoolean("lateSent")) return;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent intent = pendingLate(context, watch.optString("id"));
        try {
            if (alarms.canScheduleExactAlarms()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, intent);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, intent);
            }
        } catch (SecurityException denied) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, intent);
        }
    }

    /**
     * Rebuilding the same intent finds the same PendingIntent, so both the alarm and the
     * PendingIntent itself are cancelled.
     */
    private static void unremind(Context context, String id) {
        PendingIntent intent = pendingLate(context, id);
        context.getSystemService(AlarmManager.class).cancel(intent);
        intent.cancel();
    }

    // The late alarm fired: the late text goes out unless the last known
    // location puts the user at the place, in which case the arrival is
    // recorded instead. True when a text was queued.
    static boolean late(Context context, String id) {
        Context app = context.getApplicationContext();
        JSONObject watch = null;
        // This first lookup happens outside LOCK only to read the coordinates for the location
        // query. The watch is read again under LOCK below, because it may change or be removed in
        // between.
        for (JSONObject w : all(app)) {
            if (id.equals(w.optString("id"))) watch = w;
        }
        if (watch == null) return false;
        // An unknown position (-1) counts as not there, so the late text still goes out.
        boolean there = ArrivalPlan.there(metersFromLastKnown(app, watch),
                (float) watch.optDouble("radius", ArrivalPlan.RADIUS_M));
        boolean send;
        synchronized (LOCK) {
            List<JSONObject> items = list(app, "watching");
            watch = null;
            for (JSONObject w : items) {
                if (id.equals(w.optString("id"))) watch = w;
            }
            if (watch == null) return false; // cancelled between alarm and here
            send = ArrivalPlan.late(watch.optLong("deadline"), System.currentTimeMillis(),
                    watch.optLong("arrivedAt"), watch.optBoolean("lateSent"), there);
            // Setting lateSent stops a second alarm or a registerAll pass from sending again.
            if (send) MediaOutbox.put(watch, "lateSent", true);
            else if (there && watch.optLong("arrivedAt") <= 0) {
                MediaOutbox.put(watch, "arrivedAt", System.currentTimeMillis());
            }
            store(app, "watching", items);
        }
        if (!send) return false;
        // Sending happens after the lock is released, using the watch copy that was updated under
        // it.
        new Outbox(app).add(watch.optString("chat"), watch.optString("lateText"), "");
        Diagnostics.note("Check-in text queued");
        // Sends right away only when SessionVault reports a stored session; otherwise the text
        // waits in the Outbox.
        if (new SessionVault(app).exists()) PairedService.flushOutboxNow(app);
        confirm(app, watch, watch.optString("lateText"),
                "You're not at " + watch.optString("place") + " yet");
        return true;
    }

    // Distance from the freshest last-known fix of any provider, at most 15
    // minutes old, to the place; -1 when there is none.
    private static double metersFromLastKnown(Context context, JSONObject watch) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                // Keeps the newest fix across the enabled providers. A fix 20 minutes old fails
                // the 15-minute check below and yields -1.
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
        } catch (SecurityException denied) {
            // no permission: no reading
        }
        if (best == null || System.currentTimeMillis() - best.getTime() > 15 * 60_000L) return -1;
        return ArrivalPlan.meters(best.getLatitude(), best.getLongitude(),
                watch.optDouble("lat"), watch.optDouble("lng"));
    }

    /**
     * Request code 7 and the arrival URI keep this apart from the late alarm's PendingIntent,
     * which uses code 8.
     */
    private static PendingIntent pending(Context context, String id) {
        Intent intent = new Intent(context, Arrivals.class)
                .setAction(FIRE)
                .setData(Uri.parse("messagecenter://arrival/" + id))
                .putExtra("id", id);
        // Mutable so the location service can add the entering extra.
        return PendingIntent.getBroadcast(context, 7, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void watch(Context context, JSONObject watch) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        long expires = watch.optLong("expires");
        // A once watch's alert lasts until its expiry, with a minimum of 1 ms if the expiry is
        // about to pass. An every-time watch passes -1, which LocationManager treats as never
        // expiring.
        long duration = expires > 0
                ? Math.max(1, expires - System.currentTimeMillis())
                : -1;
        try {
            lm.addProximityAlert(watch.optDouble("lat"), watch.optDouble("lng"),
                    (float) watch.optDouble("radius", ArrivalPlan.RADIUS_M), duration,
                    pending(context, watch.optString("id")));
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or a rejected radius: the watch stays stored
            Diagnostics.note("Arrival text couldn't watch its place: "
                    + e.getClass().getSimpleName());
        }
    }

    private static void unwatch(Context context, String id) {
        try {
            context.getSystemService(LocationManager.class).removeProximityAlert(pending(context, id));
        } catch (SecurityException | IllegalArgumentException e) {
            // gone or permission-less: either way it can't be firing from here
        }
        // The PendingIntent is cancelled as well, so a broadcast already queued for it can't be
        // delivered later.
        pending(context, id).cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both broadcasts carry the id; one without it matches no watch and is ignored.
        String id = intent.getStringExtra("id");
        if (id == null) return;
        if (FIRE.equals(intent.getAction())) {
            arrived(context.getApplicationContext(), id,
                    intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        } else if (LATE.equals(intent.getAction())) {
            late(context.getApplicationContext(), id);
        }
    }

    // true when a text was queued. The decision and the stored state change
    // happen under LOCK; the send happens outside it.
    static boolean arrived(Context context, String id, boolean entering) {
        JSONObject send;
        synchronized (LOCK) {
            List<JSONObject> items = list(context, "watching");
            JSONObject watch = null;
            for (JSONObject w : items) {
                if (id.equals(w.optString("id"))) watch = w;
            }
            if (watch == null) {
                // Removes an alert left behind for an id that is no longer stored.
                unwatch(context, id); // the watch is gone; tear down its alert
                return false;
            }
            // An expired watch is dropped without sending, in case the alert outlives the stored
            // expiry.
            if (ArrivalPlan.expired(watch.optLong("expires"), System.currentTimeMillis())) {
                items.remove(watch);
                store(context, "watching", items);
                unwatch(context, id);
                return false;
            }
            String state = watch.optString("state", ArrivalPlan.ARMED);
            boolean leaving = leaving(watch);
            // Entering an arrive watch's place records the arrival and cancels
            // its "running late" alarm.
            if (entering && !leaving && watch.optLong("arrivedAt") <= 0) {
                // The arrival is recorded even when this crossing doesn't send, so a later late
                // check sees it and stays quiet.
                MediaOutbox.put(watch, "arrivedAt", System.currentTimeMillis());
                unremind(context, id);
            }
            // A sending crossing consumes a once watch and sets an every-time
            // one back to away_first; any other crossing just moves the state.
            if (ArrivalPlan.sends(state, entering, leaving)) {
                if (watch.optBoolean("everyTime")) {
                    MediaOutbox.put(watch, "state", ArrivalPlan.AWAY_FIRST);
                } else {
                    items.remove(watch);
                }
                send = watch;
            } else {
                MediaOutbox.put(watch, "state", ArrivalPlan.after(state, entering, leaving));
                send = null;
            }
            store(context, "watching", items);
        }
        if (send == null) return false;
        // A once watch was already removed from storage, so its alert and alarm go too; an
        // every-time watch keeps both.
        if (!send.optBoolean("everyTime")) {
            unwatch(context, id);
            unremind(context, id);
        }
        new Outbox(context).add(send.optString("chat"), send.optString("text"), "");
        Diagnostics.note("Arrival text queued ("
                + (send.optBoolean("everyTime") ? "every time" : "once") + ")");
        if (new SessionVault(context).exists()) PairedService.flushOutboxNow(context);
        // A silent send is indistinguishable from a missed crossing; say it
        // happened.
        String prefix = leaving(send) ? "You left " : "You arrived at ";
        confirm(context, send, send.optString("text"), prefix + send.optString("place"));
        return true;
    }

    /**
     * The chat title lookup is best effort. NotificationPrivacy decides whether the title and the
     * sent text appear; when either is hidden, a generic title or the head line is shown instead.
     */
    private static void confirm(Context context, JSONObject watch, String text, String head) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String chatId = watch.optString("chat");
        String chatTitle = "";
        try (PairedStore store = new PairedStore(context)) {
            JSONObject chat = store.chat(chatId);
            if (chat != null) chatTitle = PairedProtocol.title(chat);
        } catch (Exception e) {
            // no title: the confirmation must not fail over the nicety
        }
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Arrival texts", NotificationManager.IMPORTANCE_DEFAULT));
        boolean wantName = NotificationPrivacy.showName(context, chatId) && !chatTitle.isEmpty();
        boolean wantText = NotificationPrivacy.showText(context, chatId);
        Intent open = new Intent(context, PairedActivity.class)
                .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
                .setData(Uri.parse("messagecenter://chat/" + chatId))
                .putExtra("chat", chatId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(wantName ? "Texted " + chatTitle : "Location text sent")
                .setContentText(wantText ? text : head)
                .setContentIntent(PendingIntent.getActivity(context, chatId.hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        try {
            // The tag combines the watch id and the text's hash, so a late notice and an arrival
            // notice for the same watch don't replace each other.
            manager.notify("arrival:" + watch.optString("id") + ":" + text.hashCode(), 1,
                    notification);
        } catch (SecurityException e) {
            // notifications off: the queued text still sends, just quietly
        }
    }
}
