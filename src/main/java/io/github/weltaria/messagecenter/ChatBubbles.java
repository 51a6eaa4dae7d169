package io.github.weltaria.messagecenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Keeps the bubble of the chat you are reading out of the way.
 *
 * <p>While a chat is on screen its bubble is taken down, and it is put back, behaving as
 * it did, a short while later once the chat is no longer showing. The record on disk is
 * what puts bubbles back if the process was killed in between.
 */
final class ChatBubbles {

    private static final String PREFS = "chat_bubbles";
    private static final String HIDDEN = "hidden";
    private static final String BOOT = "boot";
    /** Delay before put-away bubbles are restored. */
    static final long RESTORE_DELAY_MS = 1200;

    /** The chat on screen (empty = none). Read and written on different threads. */
    private static volatile String onScreen = "";

    /** Taken down, not yet put back. Removed once put back. */
    private static final java.util.Map<String, Taken> taken =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One shared Runnable, so removeCallbacks can cancel the pending restore before it is
     * reposted. A new lambda each time would not match.
     */
    private static final Runnable restore = ChatBubbles::restoreNow;
    private static Handler main;
    /**
     * Always the application context, so no Activity is kept alive. Set lazily by whichever entry
     * point runs first.
     */
    private static Context app;

    /** Which chat is on screen right now (empty = not reading one). */
    static String onScreen() {
        return onScreen;
    }

    /**
     * Is this chat on screen, or its bubble put away?
     */
    static boolean away(String conversationId) {
        // A null id is never away.
        return conversationId != null
                && (conversationId.equals(onScreen) || taken.containsKey(conversationId));
    }

    /**
     * Put a conversation's bubble away now, and <em>remember it</em>. The notification
     * itself is kept so it can be put back later.
     */
    static void putAway(Context context, android.service.notification.StatusBarNotification sbn,
                        String conversationId) {
        if (app == null) app = context.getApplicationContext();
        // putIfAbsent keeps the first notification taken. The disk record is written only when the
        // chat was not already held.
        if (taken.putIfAbsent(conversationId, new Taken(sbn.getTag(), sbn.getId(),
                sbn.getNotification())) == null) {
            remember(conversationId, true);
        }
        // A failed cancel is ignored. The chat is still held and recorded, so the next restore
        // puts it back.
        try {
            app.getSystemService(NotificationManager.class)
                    .cancel(sbn.getTag(), sbn.getId());
        } catch (Exception ignored) {
        }
    }

    /** This chat is on screen: put its bubble away. */
    static void showing(Context context, String conversationId) {
        app = context.getApplicationContext();
        onScreen = conversationId == null ? "" : conversationId;
        // Each call cancels the pending restore and posts a new one, so the restore runs
        // RESTORE_DELAY_MS after the last call. For example, calls at 0 ms and 1000 ms restore at
        // 2200 ms.
        main().removeCallbacks(restore);
        if (!onScreen.isEmpty()) takeDown(onScreen);
        // Put the other put-away bubbles back after a delay.
        main().postDelayed(restore, RESTORE_DELAY_MS);
    }

    /** Put the put-away bubbles back after a short delay. */
    static void restoreSoon(Context context) {
        if (app == null) app = context.getApplicationContext();
        main().removeCallbacks(restore);
        main().postDelayed(restore, RESTORE_DELAY_MS);
    }

    private static Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    private static void takeDown(String conversationId) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        try {
            for (android.service.notification.StatusBarNotification sbn
                    : nm.getActiveNotifications()) {
                // Only this chat's notification, tagged "chat:" + id, and only if it is a bubble.
                // Its other notifications are left alone.
                if (!("chat:" + conversationId).equals(sbn.getTag())) continue;
                if ((sbn.getNotification().flags & Notification.FLAG_BUBBLE) == 0) continue;
                if (taken.putIfAbsent(conversationId, new Taken(
                        sbn.getTag(), sbn.getId(), sbn.getNotification())) != null) {
                    // Already held: just take it down again.
                    nm.cancel(sbn.getTag(), sbn.getId());
                    return;
                }
                // Record it before taking it down.
                remember(conversationId, true);
                nm.cancel(sbn.getTag(), sbn.getId());
                Diagnostics.note("Bubble put away while its chat is open");
                return;
            }
        } catch (Exception e) {
            Diagnostics.note("Couldn't put the bubble away: " + e);
        }
    }

    private static void restoreNow() {
        // Nothing has set app yet, so there is no context for reading the record.
        if (app == null) return;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A copy, because the set from getStringSet must not be modified. It is joined with the
        // memory map so that records surviving a killed process are included.
        java.util.Set<String> hidden = new java.util.HashSet<>(
                prefs.getStringSet(HIDDEN, new java.util.HashSet<>()));
        hidden.addAll(taken.keySet());
        if (hidden.isEmpty()) return;

        // A record from an earlier boot is stale: forget it instead of restoring.
        if (prefs.getInt(BOOT, -1) != bootCount(app)) {
            taken.clear();
            prefs.edit().clear().apply();
            return;
        }

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // If listing fails, this stays empty, so every recorded chat except the one on screen is
        // put back.
        java.util.Set<String> currentlyActive = new java.util.HashSet<>();
        try {
            for (android.service.notification.StatusBarNotification sbn
                    : nm.getActiveNotifications()) {
                if (sbn.getTag() != null && sbn.getTag().startsWith("chat:")) {
                    currentlyActive.add(sbn.getTag().substring("chat:".length()));
                }
            }
        } catch (Exception ignored) {
        }

        // The chat on screen keeps its bubble down.
        for (String id : toRestore(hidden, onScreen, currentlyActive)) {
            Taken t = taken.remove(id);
            boolean done;
            if (t != null) {
                try {
                    nm.notify(t.tag, t.id, seen(app, id, t.notification));
                } catch (Exception e) {
                    Diagnostics.note("Couldn't put the bubble back: " + e);
                }
                // Counted as done even if notify failed: the held copy has already been removed,
                // so the record goes too.
                done = true;
            } else {
                // Not held in memory: only the record is left, so ask the service.
                done = PairedService.restoreBubble(id);
            }
            // Forgotten only once it has been put back.
            if (done) remember(id, false);
        }

        // A chat that is still active is not one we hold.
        for (String id : hidden) {
            // The chat on screen keeps its record even while it is active.
            if (!id.equals(onScreen) && currentlyActive.contains(id)) {
                taken.remove(id);
                remember(id, false);
            }
        }
    }

    /**
     * Which recorded bubbles will we actually put back: all but the one open here and
     * the ones that are still active.
     */
    static java.util.List<String> toRestore(java.util.Collection<String> recorded,
                                            String openHere,
                                            java.util.Set<String> stillActive) {
        // Keeps the order of recorded. For example, recorded {a, b, c}, openHere "a" and
        // stillActive {c} give [b].
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String id : recorded) {
            if (!id.equals(openHere) && !stillActive.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * The bubble as it goes back, as a <em>quiet</em> one: it alerts only once, in its
     * own group, doesn't expand and suppresses its notification.
     */
    private static Notification seen(Context context, String chatId, Notification built) {
        // recoverBuilder carries over the rest of the posted notification. Each chat gets its own
        // "quiet-" group, so it joins no other chat's group.
        Notification.Builder builder =
                Notification.Builder.recoverBuilder(context, built)
                        .setOnlyAlertOnce(true)
                        .setGroup("quiet-" + chatId)
                        .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        Notification.BubbleMetadata meta = built.getBubbleMetadata();
        if (meta != null) {
            // Rebuild the bubble metadata with the same target.
            Notification.BubbleMetadata.Builder rebuilt;
            // A shortcut-based bubble is rebuilt from its shortcut id, any other from its intent
            // and icon.
            if (meta.getShortcutId() != null) {
                rebuilt = new Notification.BubbleMetadata.Builder(meta.getShortcutId());
            } else {
                rebuilt = new Notification.BubbleMetadata.Builder(
                        meta.getIntent(), meta.getIcon());
            }
            // Only one of height and height res id may be set.
            if (meta.getDesiredHeight() > 0) {
                rebuilt.setDesiredHeight(meta.getDesiredHeight());
            } else if (meta.getDesiredHeightResId() != 0) {
                rebuilt.setDesiredHeightResId(meta.getDesiredHeightResId());
            }
            if (meta.getDeleteIntent() != null) {
                rebuilt.setDeleteIntent(meta.getDeleteIntent());
            }
            // Set whatever the original had, so a bubble that is put back never pops open or shows
            // its notification.
            rebuilt.setAutoExpandBubble(false).setSuppressNotification(true);
            builder.setBubbleMetadata(rebuilt.build());
        }
        return builder.build();
    }

    /**
     * synchronized so that concurrent read-modify-write of the set loses no update. Needs app to
     * be set. The write is applied asynchronously.
     */
    private static synchronized void remember(String chatId, boolean hide) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A record from an earlier boot is not carried on, so this one starts a fresh record that
        // is stamped with this boot.
        java.util.Set<String> hidden = new java.util.HashSet<>(
                prefs.getInt(BOOT, -1) == bootCount(app)
                        ? prefs.getStringSet(HIDDEN, new java.util.HashSet<>())
                        : new java.util.HashSet<>());
        boolean changed = hide ? hidden.add(chatId) : hidden.remove(chatId);
        if (!changed) return;
        // Stamped with the boot count, so a record from an earlier boot can be dropped.
        prefs.edit().putStringSet(HIDDEN, hidden)
                .putInt(BOOT, bootCount(app)).apply();
    }

    /**
     * 0 when unreadable. Then every boot stamps 0 and matches, so records are never treated as
     * stale.
     */
    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** One bubble, taken down, held until it is put back. */
    private static final class Taken {
        /**
         * Tag, id and notification are kept so the same notification can be posted again under the
         * same tag and id.
         */
        final String tag;
        final int id;
        final Notification notification;

        Taken(String tag, int id, Notification notification) {
            this.tag = tag;
            this.id = id;
            this.notification = notification;
        }
    }

    private ChatBubbles() {}
}
