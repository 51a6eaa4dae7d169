/*
 * Runs the app's connection to Google Messages as a foreground Android service. It keeps one
 * bridge Client open and turns the bridge's callback events into stored chats and messages, chat
 * notifications, bubbles and CHANGED broadcasts, and screens, widgets and notification actions
 * reach it through static methods that read the `current` instance. Work is split over executors:
 * session and sync on `network`, callback parsing on `events`, sends on `sending`, phone and
 * receipt requests on their own threads. Timers and completion callbacks run on the main-thread
 * Handler. The `generation` counter rises on every open, disconnect and destroy, and queued work
 * captures it and drops out once it has changed, so a replaced client's late results are ignored.
 * Text, attachment and read-receipt outboxes are flushed one item at a time when the bridge
 * reports READY or RECOVERED, and again after each item completes.
 */
package io.github.weltaria.messagecenter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.system.Os;
import android.util.Base64;

import io.github.weltaria.gm.bridge.Bridge;
import io.github.weltaria.gm.bridge.Client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the single native Google Messages bridge inside a foreground service.
 */
public final class PairedService extends Service {
    /**
     * Broadcast sent by changed() with a "kind" extra (STATUS, CONVERSATION, MESSAGE, OUTBOX,
     * MEDIA_OUTBOX, TYPING, READ_RECEIPT or SETTINGS); setPackage limits delivery to this app's
     * own package.
     */
    static final String CHANGED = "io.github.example.messagecenter.PAIRED_CHANGED";
    /**
     * RemoteInput result key of the Reply action built in replyAction(); whatever reads the typed
     * reply has to use the same key.
     */
    static final String KEY_REPLY = "reply";
    /**
     * Channel for the ongoing foreground notification, created at IMPORTANCE_MIN in onCreate; the
     * notification's Hide action opens this channel's settings page.
     */
    static final String RUNNING = "paired-running";
    /**
     * Parent channel for chat notifications; openConversationSettings derives per-chat
     * conversation channels named MESSAGES + ":" + chat ID from it.
     */
    private static final String MESSAGES = "paired-messages";
    /**
     * Channel of the connection-problem notification, created with no sound in onCreate.
     */
    static final String PROBLEMS = "paired-problems";
    /**
     * Channel ID that onCreate deletes on every start; any error from the deletion is ignored.
     */
    private static final String OLD_CONNECTION = "paired-connection";
    // Category under which chat shortcuts are offered as share targets.
    static final String SHARE_CATEGORY = "io.github.example.messagecenter.SHARE_TARGET";

    /**
     * Both IDs are posted without a tag, while chat notifications use the tag "chat:<id>" with ID
     * 1, so none of them replaces another.
     */
    private static final int FOREGROUND_ID = 100;
    private static final int PROBLEM_ID = 101;
    // How long to keep reconnecting alone before telling the user.
    private static final long PROBLEM_GRACE_MS = 3 * 60 * 1000;

    /**
     * The live instance: set first thing in onCreate and cleared in onDestroy only if it still
     * points at that instance. Static methods copy it into a local once, so the reference they act
     * on cannot turn null halfway through.
     */
    private static volatile PairedService current;
    /**
     * One-shot hand-off from pair() to onStartCommand, which reads it and sets it back to null, so
     * a later plain start does not pair again.
     */
    private static volatile String pendingCookies;

    static final long ASK_AGAIN_MS = 3 * 60 * 1000;
    // Asks after which an attachment counts as gone from the phone.
    static final int MISSING_AFTER = 3;
    /**
     * Counts sync() runs for backgroundSummary; being static, it keeps counting across service
     * restarts within one process.
     */
    private static final AtomicInteger syncs = new AtomicInteger();
    /**
     * Counts applyChat calls whose store write reported a change.
     */
    private static final AtomicInteger chatWrites = new AtomicInteger();
    /**
     * Captured when the class loads; backgroundSummary turns the time since then into hours.
     */
    private static final long startedAt = System.currentTimeMillis();
    // How many app screens are currently in front.
    private static int visibleScreens;
    // Google Messages has no reliable typing-stopped event, so typing is a short lease.
    private static final long TYPING_TIMEOUT_MS = 15_000;
    // chatID -> number -> lease expiry. Trimmed on read, never persisted.
    private static final Map<String, Map<String, Long>> typing = new ConcurrentHashMap<>();

    /**
     * Serializes opening and replacing the Client, session saves, chat and history loading, sync
     * and every lane-0 operation from execute(), so none of these overlaps open() swapping
     * clients.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Parses bridge callbacks in arrival order, off the native callback thread; once onDestroy
     * shuts it down, open()'s callback stops handing it work.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    // Sends must not queue behind session/sync work.
    private final ExecutorService sending = Executors.newSingleThreadExecutor();
    // Attachments get their own two workers.
    private final ExecutorService media = Executors.newFixedThreadPool(2);
    /**
     * Runs full-attachment asks to the phone on their own thread, apart from the other executors.
     */
    private final ExecutorService phoneRequests = Executors.newSingleThreadExecutor();
    /**
     * Runs read-receipt sends and the reactivate call from refreshReceiptSettings, one at a time.
     */
    private final ExecutorService readRequests = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on `network` and read from the main thread and every
     * executor; it is null between closing one client and publishing the next, and after
     * onDestroy.
     */
    private volatile Client client;
    private PairedStore store;
    private SessionVault vault;
    private Outbox outbox;
    private MediaOutbox attachmentOutbox;
    private ReadReceiptQueue receipts;
    /**
     * Main-thread Handler: the sync ticks, reconnect back-off, problem grace, code sweep, caption
     * and receipt retries and widget debounce are all posted here, and the outbox loops resume
     * from here after each item.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Token for the current connection attempt. Example: open() takes token 5; a disconnect raises
     * it to 6; a READY callback still queued for token 5 then fails its generation.get() == token
     * check and is dropped.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Set true only by READY and RECOVERED events; run(), the three flush loops and requestSync
     * all refuse to work while it is false.
     */
    private volatile boolean ready;
    /**
     * Last text given to update(). checkProblem and canReconnect act on its prefixes, so rewording
     * a status string passed to update() changes which problem notification and Reconnect offer
     * appear.
     */
    private volatile String status = "Disconnected";
    /**
     * Pairing emoji from a PAIR_EMOJI event; emptied by open(), by READY and by a failed open.
     */
    private volatile String emoji = "";
    /**
     * One-in-flight guards for the text outbox, attachment outbox and receipt loops: each is set
     * when an item starts and cleared in that item's completion callback, which then starts the
     * next item.
     */
    private boolean flushing;
    private boolean flushingMedia;
    private boolean readingReceipt;
    /**
     * Set by an INACTIVE event and cleared only by syncNow(); while set, automatic reconnects
     * stop, sync() does not reactivate the session, and the problem notification reads "paused".
     */
    private boolean inactive;
    /**
     * Sync intervals picked by scheduleSync: one minute while an app screen is visible, five with
     * the screen on, fifteen with it off.
     */
    private static final long SYNC_VISIBLE_MS = 60_000;
    private static final long SYNC_SCREEN_ON_MS = 5 * 60_000;
    private static final long SYNC_SCREEN_OFF_MS = 15 * 60_000;
    // Back-off steps between automatic reconnect attempts.
    private static final long[] AUTO_RECONNECT_MS = {60_000, 120_000, 300_000, 900_000, 1_800_000};
    // Minimum time between checks triggered outside the timed schedule.
    private static final long SYNC_MIN_GAP_MS = 10 * 1000;
    /**
     * Lets only one sync be queued at a time; lastSync records when the last one was requested,
     * for both the nudge gap and the next tick's delay.
     */
    private boolean syncing;
    private long lastSync;
    /**
     * Registered in watchWakeAndNetwork and unregistered in onDestroy; networkCallback stays null
     * if its registration failed.
     */
    private BroadcastReceiver screenReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Kept as fixed Runnable instances so removeCallbacks can cancel a pending retry or tick
     * before a new one is posted.
     */
    private final Runnable receiptRetry = this::flushReadReceipts;
    private final Runnable syncTick = () -> requestSync(false);
    // Newest timestamp already caught up to per chat, so one re-check fetches the
    // missed messages exactly once instead of re-fetching on every wake.
    private final Map<String, Long> caughtUp = new ConcurrentHashMap<>();
    // Messages currently shown per chat notification.
    private final Map<String, List<JSONObject>> notified = new HashMap<>();
    /**
     * Index into AUTO_RECONNECT_MS; raised by each automatic attempt and reset to zero by
     * stopAutoReconnect.
     */
    private int autoTries;
    /**
     * Reason recorded with each automatic attempt in the diagnostics log.
     */
    private String autoWhy = "";
    private final Runnable autoReconnect = this::autoReconnectNow;
    // When a problem began; the grace window hides short outages.
    private long problemSince;
    /**
     * Posted by checkProblem to fire PROBLEM_GRACE_MS after an outage begins; cancelled if the
     * connection returns first.
     */
    private final Runnable problemCheck = () -> showProblem(false);
    // Message IDs whose code has already been copied.
    private final Set<String> autoCopied =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    // The last code copied, shown on its notification.
    private volatile String copiedCode = "";
    /**
     * Fixed instances so the code sweep and the caption wake-up can each be cancelled and
     * re-posted without piling up duplicates.
     */
    private final Runnable codeSweep = this::sweepCodes;
    private final Runnable captionCheck = this::flushMediaOutbox;
    /**
     * Chat IDs with a delayed reload already pending after an attachment send; touched only inside
     * main-thread callbacks.
     */
    private final Set<String> mediaRefreshes = new HashSet<>();
    /**
     * Lets at most one icon refresh be queued on `media` at a time.
     */
    private final AtomicBoolean refreshingIcons = new AtomicBoolean();

    /**
     * Debounced by changed(); the widget updates on the main thread, while the nudge schedule is
     * recomputed on a separate short-lived thread.
     */
    private final Runnable widgetRefresh = () -> {
        try { MessagesWidget.update(this); } catch (Exception ignored) {}
        new Thread(() -> Nudges.reschedule(this), "nudges").start();
    };

    /**
     * Counts visible app screens in visibleScreens, clamped at zero so an unmatched hide cannot
     * make it negative, then posts scheduleSync so the interval switches between one minute and
     * the screen-on or screen-off interval.
     */
    static void screenVisible(boolean on) {
        visibleScreens = Math.max(0, visibleScreens + (on ? 1 : -1));
        PairedService s = current;
        if (s != null) s.main.post(s::scheduleSync);
    }

    static String backgroundSummary() {
        // Elapsed hours are rounded down but never below one: 30 minutes after start gives 0,
        // raised to 1, so the text never reads "0 h".
        long hours = Math.max(1, (System.currentTimeMillis() - startedAt) / 3_600_000L);
        return "Background: " + syncs.get() + " catch-up checks and "
            + chatWrites.get() + " chat saves in about " + hours
            + " h; checking every " + (visibleScreens > 0 ? "minute (app open)" :
            "5 min (screen on) / 15 min (screen off)");
    }

    static void start(Context context) {
        // Sets the "enabled" flag before starting; autoReconnectNow refuses to run while it is
        // false.
        context.getSharedPreferences("paired", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", true).apply();
        context.startForegroundService(new Intent(context, PairedService.class));
    }

    static void pair(Context context, String cookies) {
        // The cookies travel through a static field rather than the Intent; onStartCommand picks
        // them up for the "PAIR" action.
        pendingCookies = cookies;
        context.startForegroundService(new Intent(context, PairedService.class).setAction("PAIR"));
    }

    static String status(Context context) {
        PairedService service = current;
        // "Connection stopped" when no service instance is alive.
        return service == null ? "Connection stopped" : service.status;
    }

    static String emoji() {
        PairedService service = current;
        return service == null ? "" : service.emoji;
    }

    static boolean ready() {
        PairedService service = current;
        return service != null && service.ready;
    }

    static void execute(Operation operation, Result result) {
        // Lane 0 runs on the `network` executor, in the same queue as session and sync work.
        run(operation, result, 0);
    }

    // Attachment transfers run on their own workers.
    static void executeMedia(Operation operation, Result result) {
        // Lane 1 runs on the two-thread `media` pool.
        run(operation, result, 1);
    }

    static void executeSend(Operation operation, Result result) {
        // Lane 2 runs on `sending`, which no sync or session work uses.
        run(operation, result, 2);
    }

    private static void run(Operation operation, Result result, int lane) {
        // Shared body of the three execute methods. The connection is checked before queuing,
        // where a failure calls result.done directly on the caller's thread, and again on the
        // worker, because it can drop while the task waits. Whatever the operation returns or
        // throws is posted to the main thread as done(value, "") or done("", message).
        PairedService service = current;
        if (service == null || !service.ready || service.client == null) {
            result.done("", "Connect to Google Messages first.");
            return;
        }
        // Lane 2 maps to sending, lane 1 to media, any other value to network.
        ExecutorService owner = lane == 2 ? service.sending
            : lane == 1 ? service.media : service.network;
        owner.execute(() -> {
            String success = "";
            String error = "";
            try {
                if (!service.ready || service.client == null) {
                    // The same text as above, which the outbox reads as "not sent, wait".
                    throw new IllegalStateException("Connect to Google Messages first.");
                }
                success = operation.run(service.client);
            } catch (Exception failure) {
                String message = failure.getMessage();
                // An exception without a message still yields a non-empty error, so callers can
                // treat an empty error as success.
                error = message == null ? "This operation failed." : message;
            }
            // Copies into effectively final locals for the posted lambda.
            String finalSuccess = success;
            String finalError = error;
            service.main.post(() -> result.done(finalSuccess, finalError));
        });
    }

    static void disconnect(Context context, boolean forgetMessages) {
        // Clearing "enabled" stops automatic reconnects; with forgetMessages the saved session and
        // the local chats, avatars, chat settings, receipts, queued attachments and photo text are
        // wiped as well.
        context.getSharedPreferences("paired", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).apply();
        if (forgetMessages) {
            new SessionVault(context).clear();
            // try-with-resources closes the temporary store opened just for clearing.
            try (PairedStore store = new PairedStore(context)) { store.clear(); }
            Avatars.clear(context);
            new ChatSettings(context).clear();
            new ReadReceiptQueue(context).clear();
            new MediaOutbox(context).clear();
            PhotoText.clear(context);
        }
        PairedService service = current;
        if (service != null) {
            // Raising generation and clearing ready before stopService makes queued work of the
            // current client drop out at once, without waiting for onDestroy.
            service.generation.incrementAndGet();
            service.ready = false;
        }
        context.stopService(new Intent(context, PairedService.class));
    }

    /**
     * Sets `current`, loads helpers and stores, starts watching screen and network, creates the
     * three channels and enters the foreground. RUNNING must exist before connectionNotification
     * is posted on it, and startForeground has to follow startForegroundService promptly or
     * Android stops the app.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        Diagnostics.init(this);
        HevcSandbox.init(this);
        GivenNames.init(this);
        Nicknames.load(this);
        store = new PairedStore(this);
        vault = new SessionVault(this);
        outbox = new Outbox(this);
        receipts = new ReadReceiptQueue(this);
        attachmentOutbox = new MediaOutbox(this);
        // recover() runs on both outboxes here; no flush can start until READY or RECOVERED sets
        // `ready`.
        attachmentOutbox.recover();
        outbox.recover();
        watchWakeAndNetwork();
        Arrivals.registerAll(this);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The old connection channel is no longer used.
        try { notifications.deleteNotificationChannel(OLD_CONNECTION); }
        catch (Exception ignored) {}
        // Minimum importance keeps this required notification out of the way; the user may switch
        // the channel off entirely.
        NotificationChannel running = new NotificationChannel(
            RUNNING, "Running in background", NotificationManager.IMPORTANCE_MIN);
        running.setDescription(
            "Android requires this while Message Center stays connected. You can turn it off; messages keep arriving.");
        running.setShowBadge(false);
        notifications.createNotificationChannel(running);
        NotificationChannel problems = new NotificationChannel(
            PROBLEMS, "Connection problems", NotificationManager.IMPORTANCE_DEFAULT);
        problems.setDescription(
            "Only when Message Center loses its connection to Google Messages and can't get it back.");
        problems.setSound(null, null);
        notifications.createNotificationChannel(problems);
        NotificationChannel messages = new NotificationChannel(
            MESSAGES, "Incoming messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Messages received through your paired Google Messages connection");
        notifications.createNotificationChannel(messages);

        Notification notification = connectionNotification();
        // From API 34 a foreground service must name its type when it starts; older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(FOREGROUND_ID, notification);
        }
        ChatBubbles.restoreSoon(this);
    }

    /**
     * Three cases: a "PAIR" start consumes pendingCookies and pairs; otherwise a saved session
     * with no client is reopened on `network`, re-checking client there since an earlier queued
     * open may have set it; with neither a session nor a client the service stops itself.
     * START_STICKY is returned only while a saved session exists, so Android restarts the service
     * only when there is something to reconnect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "PAIR".equals(intent.getAction())) {
            String cookies = pendingCookies;
            pendingCookies = null;
            // A PAIR start whose cookies were already taken does nothing here.
            if (cookies != null) network.execute(() -> open(cookies));
        } else if (client == null && vault.exists()) {
            network.execute(() -> { if (client == null) open(null); });
        } else if (client == null && !vault.exists()) {
            update("Sign in to connect");
            stopSelf();
        }
        // Each start also nudges the attachment outbox while connected.
        if (ready) main.post(this::flushMediaOutbox);
        return vault.exists() ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Takes a new generation and marks the service not ready before closing the old client, so
     * run(), the flushes and queued events all see the gap. Pairing (cookies present) starts from
     * an empty session and wipes local data once paired; a reopen loads the saved session. After
     * start() the session is saved again.
     */
    private void open(String cookies) {
        int token = generation.incrementAndGet();
        ready = false;
        emoji = "";
        Client previous = client;
        client = null;
        if (previous != null) previous.close();
        try {
            update(cookies == null ? "Connecting to Google Messages…" : "Starting device pairing…");
            // The callback runs on the bridge's thread and returns quickly: MEDIA_PROGRESS is
            // handled inline, everything else is queued on `events` with this open's token.
            Client next = Bridge.newClient(cookies == null ? vault.load() : "", (kind, payload) -> {
                // Progress is handled on the arrival thread so it does not queue behind other events.
                if ("MEDIA_PROGRESS".equals(kind)) {
                    if (generation.get() == token) mediaProgress(payload);
                    return;
                }
                // The native callback returns at once; parsing and storage continue on the events worker.
                if (!events.isShutdown()) events.execute(
                    () -> { if (generation.get() == token) event(token, kind, payload); });
            });
            // Published before pairing, so events handled while pair() is still blocking already
            // find the new client.
            client = next;
            if (cookies != null) {
                next.pair(cookies);
                // If a disconnect or another open changed the generation while pair() blocked,
                // this attempt stops before touching any stored data.
                if (generation.get() != token) return;
                // A fresh pairing replaces the account, so what was stored for the previous one is
                // cleared before the new session is saved.
                store.clear();
                receipts.clear();
                attachmentOutbox.clear();
                PhotoText.clear(this);
                Avatars.clear(this);
                // Saved at once so a service restart can reopen this pairing even if start() below
                // fails.
                vault.save(next.exportSession());
                emoji = "";
                getSharedPreferences("paired", MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
                update("Paired. Connecting…");
            }
            // start() is skipped when the attempt has become stale; the session is exported again
            // after start().
            if (generation.get() == token) {
                next.start();
                vault.save(next.exportSession());
            }
        } catch (Exception failure) {
            ready = false;
            emoji = "";
            // The fallback text starts with "Could not open", which checkProblem shows at once
            // instead of waiting out the grace period.
            String problem = failure.getMessage() == null
                ? "Could not open the saved connection. Sign in again." : failure.getMessage();
            update(problem);
            // Only a saved connection that is still the current attempt retries on its own.
            if (cookies == null && generation.get() == token) {
                // Posted because scheduleAutoReconnect works with the main Handler's queue and the
                // back-off fields.
                main.post(() -> scheduleAutoReconnect("couldn't connect"));
            }
        }
    }

    /**
     * Queues one retry using the back-off step for autoTries, clamped to the last entry: tries
     * 0→60 s, 1→120 s, 2→5 min, 3→15 min, 4 and above→30 min. The hasCallbacks check keeps a
     * waiting retry's original delay instead of pushing it back.
     */
    private void scheduleAutoReconnect(String why) {
        // An already waiting retry is not restarted.
        if (main.hasCallbacks(autoReconnect)) return;
        autoWhy = why;
        main.postDelayed(autoReconnect, AUTO_RECONNECT_MS[Math.min(autoTries, AUTO_RECONNECT_MS.length - 1)]);
    }

    /**
     * Cancels any waiting retry and restarts the back-off from the first step.
     */
    private void stopAutoReconnect() {
        main.removeCallbacks(autoReconnect);
        autoTries = 0;
    }

    // Everything is checked again when the retry actually runs.
    private void autoReconnectNow() {
        // The retry is dropped if connected, paused by INACTIVE, signed out, or disabled by
        // disconnect or AUTH_REQUIRED. Offline, it checks again in 60 s without counting a try.
        // Otherwise it counts the try, opens on `network` and queues the next step at once, so an
        // open that fails without any later event is still retried; READY cancels that queued
        // step.
        if (ready || inactive || !vault.exists()
                || !getSharedPreferences("paired", MODE_PRIVATE).getBoolean("enabled", false)) return;
        if (!online()) {
            main.postDelayed(autoReconnect, 60_000);
            return;
        }
        autoTries++;
        Diagnostics.note("Reconnecting on its own (try " + autoTries + ", "
            + autoWhy + ")");
        network.execute(() -> open(null));
        scheduleAutoReconnect(autoWhy);
    }

    private boolean online() {
        // Any error while asking counts as online, so a failed check does not hold reconnects
        // back.
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            Network active = manager.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null
                : manager.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception failure) {
            return true;
        }
    }

    static void restart(Context context) {
        // Stops the service with data kept, then starts it again 300 ms later; start() turns
        // "enabled" back on.
        Diagnostics.note("Reconnect tapped");
        disconnect(context, false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> start(context), 300);
    }

    // Whether a manual Reconnect should be offered.
    static boolean canReconnect(Context context) {
        // False while connected, or while the status shows a connection or pairing under way, a
        // sign-in or approval needed, an expired session, or a web session open elsewhere; these
        // prefixes must stay in step with the texts passed to update(). Otherwise true only if a
        // saved session exists.
        if (ready()) return false;
        String state = status(context);
        if (state == null || state.startsWith("Connecting") || state.startsWith("Sign in")
                || state.startsWith("Approve") || state.startsWith("Starting device pairing")
                || state.startsWith("Paired.") || state.startsWith("Google session expired")
                || state.startsWith("Google Messages for web is open")) return false;
        return new SessionVault(context).exists();
    }

    /**
     * Runs on `events` for each callback except MEDIA_PROGRESS; token is the generation of the
     * open() that created the client and is passed on to work queued from here.
     */
    private void event(int token, String kind, String payload) {
        try {
            switch (kind) {
                case "PAIR_EMOJI" -> {
                    emoji = new JSONObject(payload).optString("emoji");
                    update("Approve the matching emoji in Google Messages");
                }
                case "READY" -> {
                    // Only READY saves the session, loads the first chat page and refreshes icons;
                    // RECOVERED repeats the rest. The outbox, receipt and media flushes and the
                    // sync are posted to main, where their guard flags are read and set.
                    ready = true;
                    emoji = "";
                    stopAutoReconnect();
                    update("Connected to Google Messages");
                    scheduleCodeSweep();
                    saveSession(token);
                    main.post(this::flushOutbox);
                    main.post(this::flushReadReceipts);
                    main.post(this::flushMediaOutbox);
                    main.post(() -> requestSync(false));
                    network.execute(() -> {
                        if (generation.get() == token) {
                            // Empty cursor with folder 1 asks for the first page of that folder.
                            try { chats(client, "", 1); refreshConversationIcons(); }
                            catch (Exception ignored) { update("Connected • tap Refresh to load conversations"); }
                        }
                    });
                }
                case "SAVE_SESSION" -> saveSession(token);
                case "SETTINGS" -> {
                    JSONObject settings = new JSONObject(payload);
                    ChatSettings local = new ChatSettings(this);
                    // When the phone's settings move receipt availability from 0 to 1, the receipt
                    // queue is told through googleEnabled(); the flush posted next re-evaluates
                    // what can be sent.
                    int previous = local.receiptAvailability();
                    local.setPhoneRcs(settings.optBoolean("rcsEnabled"));
                    local.setPhoneReceipts(settings.optBoolean("sendReadReceipts"));
                    if (previous == 0 && local.receiptAvailability() == 1) receipts.googleEnabled();
                    main.post(this::flushReadReceipts);
                    changed(kind);
                }
                case "CONVERSATION" -> {
                    // Broadcasts only when the store reports that the chat actually changed.
                    if (applyChat(new JSONObject(payload))) changed(kind);
                }
                case "MESSAGE" -> {
                    // The steps run in order: store the message and note whether it was already
                    // known, refresh the list preview, clear pending attachment asks, match it
                    // against both outboxes, clear typing, count it for nudges, then notify.
                    JSONObject event = new JSONObject(payload);
                    JSONObject message = event.getJSONObject("message");
                    boolean known = store.message(message, 0, true);
                    touch(message);
                    fullArrived(message);
                    // A match means a queued attachment has shown up as a real message: its file
                    // is kept as the cached full copy, finished entries are retired and the next
                    // queued attachment may start.
                    if (attachmentOutbox.reconcile(message)) {
                        keepSentCopy(this, attachmentOutbox, message);
                        attachmentOutbox.retireCompleted();
                        changed("MEDIA_OUTBOX");
                        main.post(this::flushMediaOutbox);
                    }
                    if (outbox.arrived(message)) changed("OUTBOX");
                    // A real incoming message clears the typing indicator.
                    if (!PairedProtocol.outgoing(message) && typing.remove(
                        message.optString("conversationID")) != null) changed("TYPING");
                    // Replying is itself proof the conversation has been seen.
                    if (PairedProtocol.outgoing(message) && !event.optBoolean("old", true)) {
                        dismiss(message.optString("conversationID"));
                    }
                    // Counted for nudges only the first time the message is seen.
                    if (!known && !PairedProtocol.outgoing(message)) {
                        Nudges.arrived(this, message);
                    }
                    // autoCopy runs before notifyMessage so that copiedCode is already set when
                    // the notification decides on its "copied" subtext.
                    if (PairedProtocol.notifyLive(
                        event.optBoolean("old", true), known, message)) {
                        autoCopy(message);
                        notifyMessage(message);
                        maybeAutoReply(message);
                    }
                    changed(kind);
                }
                case "TYPING" -> {
                    // Each "typing" event renews a 15 s lease for that number: typing at t expires
                    // at t + 15 000 ms, and typing() drops it after that. A stop with an empty
                    // number clears the whole chat. An empty chat ID returns from event() without
                    // a broadcast.
                    JSONObject event = new JSONObject(payload);
                    String chatID = event.optString("conversationID");
                    String phoneID = event.optString("number");
                    if (chatID.isEmpty()) return;
                    Map<String, Long> active = typing.computeIfAbsent(
                        chatID, ignored -> new ConcurrentHashMap<>());
                    if (event.optBoolean("typing")) {
                        active.put(phoneID, System.currentTimeMillis() + TYPING_TIMEOUT_MS);
                    } else if (phoneID.isEmpty()) {
                        active.clear();
                    } else {
                        active.remove(phoneID);
                    }
                    changed(kind);
                }
                case "AUTH_REQUIRED" -> {
                    // Turning "enabled" off makes autoReconnectNow refuse, so an expired session
                    // waits for the user to sign in again.
                    ready = false;
                    stopAutoReconnect();
                    getSharedPreferences("paired", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                    update("Google session expired. Sign in again.");
                }
                case "DISCONNECTED" -> {
                    // Marks the connection down and queues an automatic retry; the status text
                    // starts checkProblem's grace period.
                    ready = false;
                    update("Connection ended • reconnecting on its own");
                    scheduleAutoReconnect("connection ended");
                }
                case "RECONNECTING" -> {
                    ready = false;
                    update("Waiting for Google Messages • reconnecting on its own");
                    scheduleAutoReconnect("waiting for Google Messages");
                }
                case "RECOVERED" -> {
                    // Same recovery steps as READY, except that the session is not saved and the
                    // chat list and icons are not reloaded.
                    ready = true;
                    stopAutoReconnect();
                    update("Connected to Google Messages");
                    scheduleCodeSweep();
                    main.post(this::flushOutbox);
                    main.post(this::flushReadReceipts);
                    main.post(this::flushMediaOutbox);
                    main.post(() -> requestSync(false));
                }
                // A nudge, so it is skipped if a sync was requested within the last 10 s.
                case "STALE" -> main.post(() -> requestSync(true));
                case "INACTIVE" -> {
                    // Automatic reconnects stop here; only syncNow clears the flag and reactivates
                    // the session.
                    inactive = true;
                    stopAutoReconnect();
                    update("Google Messages for web is open somewhere else. Open Message Center to switch back.");
                }
                default -> {}
            }
        } catch (Exception failure) {
            // A failure while parsing or storing an event of any kind ends up as this one status
            // text.
            update("A Google update could not be saved. Refresh the conversation.");
        }
    }

    private void saveSession(int token) {
        // Runs on `network` so exporting does not overlap open(); it saves only for the current
        // generation while connected, and a failure is shown as a status.
        if (network.isShutdown()) return;
        network.execute(() -> {
            if (generation.get() == token && client != null && ready) {
                try { vault.save(client.exportSession()); }
                catch (Exception failure) {
                    update("Session could not be saved. Keep the app open and reconnect.");
                }
            }
        });
    }

    private void touch(JSONObject message) throws Exception {
        // Keeps the chat list preview in step with a new message. For an unknown chat a minimal
        // ACTIVE placeholder is used and the full chat is fetched on `network` afterwards. The
        // preview is replaced only when the message is not older than the chat's current time: a
        // delayed message at 150 leaves a preview at 200 untouched.
        String id = message.optString("conversationID");
        JSONObject current = store.chat(id);
        if (current == null) {
            current = new JSONObject().put("conversationID", id).put("status", "ACTIVE");
            if (!network.isShutdown()) network.execute(() -> {
                // Reads the client field when the task runs; any failure, including no client,
                // leaves whatever was stored in place.
                try { store.chat(new JSONObject(client.chat(id))); changed("CONVERSATION"); }
                catch (Exception ignored) {}
            });
        }
        // Do not allow a delayed older message to bury a newer list preview.
        if (PairedProtocol.time(message) >= PairedProtocol.time(current)) {
            current.put("lastMessageTimestamp", String.valueOf(message.optLong("timestamp")));
            current.put("latestMessage", new JSONObject().put("displayContent",
                "invisible ink".equals(PairedProtocol.effect(message))
                    ? "Sent with invisible ink" : PairedProtocol.body(message)));
            store.chat(current);
        }
    }

    private String chats(Client client, String cursor, int folder) throws Exception {
        // Folder 3 is requested as 5; every other folder number is passed as is. Paging state is
        // stored under the local number, such as "folder:3", and chats are applied one by one so
        // each can count as a write and dismiss read notifications.
        JSONObject response = new JSONObject(client.chats(cursor, folder == 3 ? 5L : folder));
        JSONArray chats = response.optJSONArray("conversations");
        if (chats != null) {
            for (int index = 0; index < chats.length(); index++) applyChat(chats.getJSONObject(index));
        }
        String nextCursor = PairedProtocol.cursor(response);
        String state = "";
        // A server that hands back the same cursor would make paging loop forever; it stops with a
        // note instead.
        if (!nextCursor.isEmpty() && nextCursor.equals(cursor)) {
            state = "Google repeated a history cursor; stopped to prevent a loop.";
            nextCursor = "";
        }
        // With no next cursor, an empty "cursorBytes" means the last page, and a non-empty one
        // means a cursor this code could not use.
        if (nextCursor.isEmpty() && state.isEmpty()) state = response
            .optString("cursorBytes", "").isEmpty()
            ? "End of the conversation pages Google supplied."
            : "Google returned an unsupported conversation cursor. Some older chats may be unavailable.";
        store.page("folder:" + folder, nextCursor, state);
        changed("CONVERSATION");
        // The empty string is the Result's success value.
        return "";
    }

    private boolean applyChat(JSONObject chat) {
        // A chat the bridge reports as read also clears the notification this service posted for
        // it.
        boolean changed = store.chat(chat);
        if (changed) chatWrites.incrementAndGet();
        // A chat read elsewhere clears the notification posted here.
        if (!chat.optBoolean("unread")) dismiss(chat.optString("conversationID"));
        return changed;
    }

    private void dismiss(String id) {
        // Only chats with an entry in `notified` are cleared, and postConversation creates that
        // entry for each chat it posts.
        synchronized (notified) {
            if (notified.remove(id) == null) return; // never posted here
        }
        clearNotification(this, id);
    }

    static void syncNow() {
        // User-requested refresh: a paused session is taken back first (only while ready), then a
        // nudge sync runs, still subject to the 10 s gap.
        PairedService service = current;
        if (service == null) return;
        if (service.inactive && service.ready) {
            service.inactive = false;
            service.network.execute(() -> {
                try {
                    if (service.client != null) {
                        service.client.reactivate();
                        service.update("Connected to Google Messages");
                    }
                } catch (Exception ignored) {}
            });
        }
        service.requestSync(true);
    }

    // `nudge` marks checks triggered outside the timed schedule; those are rate-limited.
    private void requestSync(boolean nudge) {
        // Skipped while disconnected, while a sync is in flight or after shutdown. Timed ticks
        // ignore the minimum gap; nudges respect it: last sync at 100 000 and a nudge at 105 000
        // give 5 000 < 10 000, so nothing runs. The generation is captured so a sync queued before
        // a reconnect does not use the new client.
        if (!ready || syncing || network.isShutdown()) return;
        long now = System.currentTimeMillis();
        if (nudge && now - lastSync < SYNC_MIN_GAP_MS) return;
        syncing = true;
        lastSync = now;
        int token = generation.get();
        network.execute(() -> {
            try {
                if (generation.get() == token && client != null && ready) sync(client);
            } catch (Exception ignored) {
            } finally {
                // Reset in finally so a failing sync still clears `syncing` and schedules the next
                // tick.
                main.post(() -> {
                    syncing = false;
                    scheduleSync();
                });
            }
        });
    }

    // Fetches the newest conversations and catches up on chats that are newer than what is stored.
    private void sync(Client client) throws Exception {
        // Asks for the 8 newest chats and marks a chat as behind when its time is more than 1 500
        // ms past the newer of the stored newest message and the last catch-up: stored 10 000 with
        // remote 11 000 is not behind; remote 12 000 is. Up to five behind chats get one page
        // stored (empty cursor). Newly stored incoming messages feed nudges, and those from the
        // last 30 minutes in an unread, not-quiet chat are auto-copied and notified.
        JSONArray chats = new JSONObject(client.latest(8L)).optJSONArray("conversations");
        if (chats == null) return;
        List<String> behind = new ArrayList<>();
        Map<String, Long> newest = new HashMap<>();
        syncs.incrementAndGet();
        boolean changedAny = false;
        for (int index = 0; index < chats.length(); index++) {
            JSONObject chat = chats.getJSONObject(index);
            String id = chat.optString("conversationID");
            long time = PairedProtocol.time(chat);
            if (time > Math.max(store.newestTime(id), caughtUp.getOrDefault(id, 0L)) + 1500L) {
                behind.add(id);
                newest.put(id, time);
            }
            changedAny |= applyChat(chat);
        }
        if (!behind.isEmpty()) {
            long recent = System.currentTimeMillis() - 1_800_000L;
            new ChatSettings(this);
            // At most five chats per sync; the others are still behind on the next run and are
            // fetched then.
            for (String id : behind.subList(0, Math.min(5, behind.size()))) {
                JSONObject chat = store.chat(id);
                long snapshot = store.snapshot();
                JSONArray messages = new JSONObject(client.messages(id, "")).optJSONArray("messages");
                if (messages == null) continue;
                // Recorded as soon as the page arrives, so the next sync skips this chat until
                // something newer appears, even if no message was newly stored.
                caughtUp.put(id, newest.get(id));
                int missed = 0;
                for (int slot = 0; slot < messages.length(); slot++) {
                    JSONObject message = messages.getJSONObject(slot);
                    boolean known = store.message(message, snapshot, false);
                    // Messages stored for the first time and not sent by the user count as missed.
                    if (!known && !PairedProtocol.outgoing(message, chat)) {
                        missed++;
                        Nudges.arrived(this, message);
                    }
                    if (!known && !PairedProtocol.outgoing(message, chat)
                            && PairedProtocol.time(message) > recent && chat != null && chat.optBoolean("unread")
                            && !quiet(id, message)) {
                        autoCopy(message);
                        // Posted to main, where notifications are built; each lambda captures its
                        // own message.
                        main.post(() -> postConversation(id, message, false, false));
                    }
                }
                if (missed > 0) {
                    Diagnostics.note("Caught up " + missed + " missed message" + (missed != 1 ? "s" : "")
                        + " in a chat");
                }
            }
            // A session opened elsewhere is taken back only when the user asks (syncNow).
            if (!inactive) try { client.reactivate(); } catch (Exception ignored) {}
            changed("MESSAGE");
        }
        if (changedAny || !behind.isEmpty()) changed("CONVERSATION");
    }

    private void scheduleSync() {
        // Replaces any pending tick. The delay is the chosen interval counted from the last sync,
        // at most one interval and never negative: screen on with the last sync 4 min ago gives
        // min(300 000, 60 000) = 60 000 ms; with lastSync still 0 the tick fires at once.
        main.removeCallbacks(syncTick);
        if (!ready) return;
        long every;
        if (!getSystemService(PowerManager.class).isInteractive()) {
            every = SYNC_SCREEN_OFF_MS;
        } else if (visibleScreens > 0) {
            every = SYNC_VISIBLE_MS;
        } else {
            every = SYNC_SCREEN_ON_MS;
        }
        main.postDelayed(syncTick, Math.max(0, Math.min(every, lastSync + every - System.currentTimeMillis())));
    }

    private void notifyMessage(JSONObject message) {
        // Muted or snoozed chats without a keyword or a mention get no notification.
        String id = message.optString("conversationID");
        if (quiet(id, message)) return;
        postConversation(id, message, false, false);
    }

    // Names that count as addressing the user: the configured ones plus the user's own name in the chat.
    static List<String> mentionNames(Context context, JSONObject chat) {
        // The configured "mention_name" entries are split on commas and trimmed, skipping blanks;
        // for the user's own participant the full and first names are added along with their first
        // word, so "first last" adds both "first last" and "first". Duplicates are kept.
        List<String> names = new ArrayList<>();
        for (String token : context.getSharedPreferences("paired", MODE_PRIVATE)
            .getString("mention_name", "").split(",")) {
            if (!token.trim().isEmpty()) names.add(token.trim());
        }
        JSONArray people = chat == null ? null : chat.optJSONArray("participants");
        if (people != null) for (int slot = 0; slot < people.length(); slot++) {
            JSONObject person = people.optJSONObject(slot);
            if (person == null || !person.optBoolean("isMe")) continue;
            for (String key : new String[]{"fullName", "firstName"}) {
                String mine = person.optString(key).trim();
                if (!mine.isEmpty()) { names.add(mine); names.add(mine.split("\\s+")[0]); }
            }
        }
        return names;
    }

    // Muted or snoozed chats stay quiet unless a keyword or a mention breaks through.
    private boolean quiet(String id, JSONObject message) {
        // Returns false at once for a chat that is neither muted nor snoozed; otherwise only a
        // matching alert keyword or a mention of one of mentionNames lets the message through.
        ChatSettings settings = new ChatSettings(this);
        settings.activity(id);
        if (!settings.muted(id) && !settings.snoozed(id)) return false;
        String text = PairedProtocol.text(message);
        List<String> keywords = SmartText.splitList(getSharedPreferences("paired", MODE_PRIVATE)
            .getString("alert_keywords", ""));
        if (!SmartText.keyword(text, keywords).isEmpty()) return false;
        if (ChatText.mentions(text, mentionNames(this, store.chat(id)))) return false;
        return true;
    }

    static long autoReplyUntil(Context context) {
        // 0 when never set, which is always in the past, so auto-reply is off.
        return context.getSharedPreferences("paired", MODE_PRIVATE).getLong("autoreply_until", 0);
    }

    static void setAutoReply(Context context, long until) {
        // BusyTile is told after every change.
        context.getSharedPreferences("paired", MODE_PRIVATE).edit().putLong("autoreply_until", until).apply();
        BusyTile.changed(context);
    }

    static String autoReplyText(Context context) {
        return context.getSharedPreferences("paired", MODE_PRIVATE).getString(
            "autoreply_text", "Auto-reply: I'm busy right now and will text you back soon.");
    }

    private void maybeAutoReply(JSONObject message) {
        // Replies only while auto-reply is on, only in one-to-one chats (other is null for groups)
        // with a known contact that is not a short code, only to messages under 10 minutes old,
        // and at most once an hour per chat: a reply 40 minutes ago gives 2 400 000 < 3 600 000,
        // so none is sent.
        if (autoReplyUntil(this) <= System.currentTimeMillis()) return;
        String chatID = message.optString("conversationID");
        // Only known contacts that are not short codes get a reply.
        JSONObject other = PairedProtocol.other(store.chat(chatID));
        if (other == null || !PairedProtocol.known(other)
                || SmartText.shortCodeSender(PairedProtocol.number(other))) return;
        // An old message is the bridge catching up, not a live text.
        if (System.currentTimeMillis() - PairedProtocol.time(message) > 10 * 60_000) return;
        SharedPreferences memory = getSharedPreferences("autoreply", MODE_PRIVATE);
        long lastReply = memory.getLong(chatID, 0);
        // At most one auto-reply per chat per hour.
        if (System.currentTimeMillis() - lastReply < 3_600_000L) return;
        // The time is stored before sending, so a failed or queued send still uses up the hour.
        memory.edit().putLong(chatID, System.currentTimeMillis()).apply();
        String text = autoReplyText(this);
        // Goes through sendOrQueue, which queues in the outbox when not connected; the result is
        // ignored.
        main.post(() -> sendOrQueue(this, chatID, text, "", (ignoredId, ignoredError) -> {}));
    }

    /**
     * Ordinary post, not a bubble resume.
     */
    private void postConversation(String id, JSONObject latest, boolean quietForCatchUp,
            boolean expandBubble) {
        postConversation(id, latest, quietForCatchUp, expandBubble, false);
    }

    // `bubbleResume` restores a bubble without it being on screen.
    private void postConversation(String id, JSONObject latest, boolean quietForCatchUp,
            boolean expandBubble, boolean bubbleResume) {
        // Builds and posts a chat's notification. It does nothing without notification permission,
        // or when the chat is open in an on-screen bubble, unless that bubble is being expanded or
        // resumed. `latest` is appended to the chat's list in `notified`; null only re-posts.
        // Privacy settings then choose between full text, names only and postNameless; shortcut
        // and bubble metadata are added only if the shortcut could be published.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                || (!expandBubble && !bubbleResume && id.equals(ChatBubbles.onScreen()))) return;
        JSONObject chat = store.chat(id);
        String title = chat == null ? "New message" : PairedProtocol.title(chat);
        // A stored chat without a single other participant is shown as a group.
        boolean group = chat != null && PairedProtocol.other(chat) == null;

        // Everything currently waiting in this chat, so a second message becomes a second line.
        List<JSONObject> conversation;
        // The list is copied under the lock so the rest can read it without holding `notified`.
        synchronized (notified) {
            List<JSONObject> pending = notified.computeIfAbsent(id, ignored -> new ArrayList<>());
            if (latest != null) pending.add(latest);
            // Bounded: only the last few are shown.
            while (pending.size() > 6) pending.remove(0);
            conversation = new ArrayList<>(pending);
        }
        // Nothing of our own to add: fill the list from the store.
        if (conversation.isEmpty()) for (JSONObject stored : store.messages(id, 3)) {
            if (!PairedProtocol.body(stored).isEmpty()) conversation.add(stored);
        }

        boolean readable = NotificationPrivacy.showText(this, id);
        // An expanded bubble always says who.
        boolean named = NotificationPrivacy.showName(this, id) || expandBubble;
        int unreadIn = 0;
        JSONObject newestIn = null;
        // Counts incoming lines and remembers the last incoming one; the user's own lines are
        // skipped.
        for (JSONObject message : conversation) if (!PairedProtocol.outgoing(message, chat)) {
            unreadIn++;
            newestIn = message;
        }
        // When the user's own line is last, the summary says "You replied" instead of a count.
        boolean replyDraft = !conversation.isEmpty()
            && PairedProtocol.outgoing(conversation.get(conversation.size() - 1), chat);
        String bubbleText = replyDraft ? "You replied" : NotificationPrivacy.count(unreadIn);
        // Without a name nothing identifying may be shown, so the simpler notification is used.
        if (!named) {
            postNameless(id, chat, conversation, bubbleText, quietForCatchUp);
            return;
        }

        Notification.MessagingStyle style = new Notification.MessagingStyle(
            new Person.Builder().setName("You").build());
        if (group) {
            style.setConversationTitle(title);
            style.setGroupConversation(true);
        }

        String preview = "";
        Bitmap icon = null;
        if (!readable) {
            // Names on, text off: who and how many, never the contents.
            if (newestIn != null) {
                String personKey = newestIn.optString("participantID");
                String who = PairedProtocol.person(chat, personKey, newestIn.optJSONObject("senderParticipant"));
                icon = photo(chat, personKey, who);
                Person.Builder back = new Person.Builder().setName(who)
                    .setKey(personKey.isEmpty() ? who : personKey);
                if (icon != null) back.setIcon(Icon.createWithBitmap(icon));
                preview = bubbleText;
                style.addMessage(new Notification.MessagingStyle.Message(
                    preview, PairedProtocol.time(newestIn), back.build()));
                if (group) preview = who + ": " + preview;
            }
            // Adds a sender-less line when the user replied last or nothing incoming is listed, so
            // the style is not left without a line.
            if (replyDraft || newestIn == null) {
                style.addMessage(new Notification.MessagingStyle.Message(
                    bubbleText, conversation.isEmpty() ? System.currentTimeMillis()
                        : PairedProtocol.time(conversation.get(conversation.size() - 1)), (Person) null));
                preview = bubbleText;
            }
        } else {
            // Every listed message becomes a line; own lines use a null Person, which the style
            // shows as its user, "You".
            for (JSONObject message : conversation) {
                boolean outgoing = PairedProtocol.outgoing(message, chat);
                String personKey = message.optString("participantID");
                String who = PairedProtocol.person(chat, personKey,
                    message.optJSONObject("senderParticipant"));
                if (outgoing) {
                    style.addMessage(new Notification.MessagingStyle.Message(
                        notificationText("You", message), PairedProtocol.time(message), (Person) null));
                    preview = "You: " + notificationText("You", message);
                    continue;
                }
                String line = notificationText(who, message);
                icon = photo(chat, personKey, who);
                Person.Builder back = new Person.Builder().setName(who)
                    .setKey(personKey.isEmpty() ? who : personKey);
                if (icon != null) back.setIcon(Icon.createWithBitmap(icon));
                style.addMessage(new Notification.MessagingStyle.Message(
                    line, PairedProtocol.time(message), back.build()));
                // The collapsed text is the last line, prefixed by the sender in groups.
                preview = group ? who + ": " + line : line;
            }
        }

        Notification.Builder builder = new Notification.Builder(this, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(style)
            .setContentTitle(title)
            .setContentText(preview)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(openIntent(id))
            .setAutoCancel(true)
            .setWhen(conversation.isEmpty() ? System.currentTimeMillis()
                : PairedProtocol.time(conversation.get(conversation.size() - 1)))
            .setShowWhen(true)
            // The bubble's count badge reads the notification's own number.
            .setNumber(latest == null ? 0 : conversation.size());
        // Only one-to-one chats take the photo as large icon; groups rely on the conversation
        // icon.
        if (!group && icon != null) builder.setLargeIcon(icon);
        builder.addAction(replyAction(id));
        builder.addAction(readAction(id));
        // The copy action carries the newest code; the subtext says "copied" only when autoCopy
        // copied that same code.
        String code = newestCode(conversation, chat);
        if (!code.isEmpty()) {
            builder.addAction(copyAction(id, code, readable));
            if (code.equals(copiedCode)) builder.setSubText(readable ? "Code " + code + " copied" : "Code copied");
        }
        // A catch-up arrival is a new line, not a second alert.
        if (quietForCatchUp) builder.setGroup("quiet-" + id).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY).setOnlyAlertOnce(true);
        Bitmap bubbleIcon = chatIcon(chat, title);
        // Conversation features need a published shortcut; if Android refuses it, the notification
        // goes out without bubble metadata.
        String shortcutID = publishShortcut(id, title, bubbleIcon);
        if (shortcutID != null) {
            builder.setShortcutId(shortcutID);
            builder.setBubbleMetadata(bubble(id, bubbleIcon, expandBubble, bubbleResume));
        }
        // Tag "chat:<id>" with ID 1 identifies a chat's notification throughout this class.
        getSystemService(NotificationManager.class).notify("chat:" + id, 1, builder.build());
    }

    // The chat's icon: a group composite, the contact's photo, or a colored initial.
    private Bitmap chatIcon(JSONObject chat, String title) {
        // Sized from the display density, clamped to a sane range.
        int size = Math.max(216, Math.min(288, Math.round(
            72 * getResources().getDisplayMetrics().density)));
        // Builds the chat icon at `size` pixels, 72 dp clamped to 216–288: density 2 (144) becomes
        // 216, density 3 gives 216, density 4 gives 288. Groups get a composite after
        // Avatars.fromPhone is called for up to three members; one-to-one chats use the best
        // stored photo, or the title's initial on the contact's color, then the chat's, then one
        // derived from the title.
        if (Avatars.isGroup(chat)) {
            List<JSONObject> people = Avatars.groupMembers(chat);
            for (int slot = 0; slot < Math.min(3, people.size()); slot++) {
                JSONObject person = people.get(slot);
                Avatars.fromPhone(this, PairedProtocol.participantID(person),
                    PairedProtocol.number(person));
            }
            return Avatars.adaptive(Avatars.group(this, chat, size), "", 0xff334766, size);
        }
        JSONObject other = PairedProtocol.other(chat);
        String person = PairedProtocol.participantID(other);
        Bitmap photo = null;
        if (!person.isEmpty()) {
            Avatars.fromPhone(this, person, PairedProtocol.number(other));
            File avatar = Avatars.best(this, person);
            if (avatar.isFile()) {
                photo = BitmapFactory.decodeFile(avatar.getPath());
            }
        }
        String color = "";
        if (other != null) {
            color = other.optString("avatarHexColor", "");
        } else if (chat != null) {
            color = chat.optString("avatarHexColor", "");
        }
        return Avatars.adaptive(
            photo,
            PairedProtocol.initial(title),
            PairedProtocol.color(color, Avatars.fallbackColor(title)),
            size);
    }

    static void refreshConversationIcons() {
        // Lets only one refresh be queued: compareAndSet fails while one is pending, and the flag
        // is released when it finishes or when the executor rejects the task after shutdown.
        PairedService service = current;
        if (service == null || service.media.isShutdown()
                || !service.refreshingIcons.compareAndSet(false, true)) return;
        try {
            service.media.execute(() -> {
                try { service.refreshGroupBubbles(); }
                finally { service.refreshingIcons.set(false); }
            });
        } catch (RejectedExecutionException raced) {
            service.refreshingIcons.set(false);
        }
    }

    private void refreshGroupBubbles() {
        // Walks the active chat notifications and re-posts those that are group chats with a
        // bubble, are not away by ChatBubbles.away and may show names, with a fresh composite
        // icon. The rebuilt metadata keeps the old shortcut or intent, height, delete intent and
        // suppression, and never auto-expands.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        for (StatusBarNotification active : notifications.getActiveNotifications()) {
            String tag = active.getTag();
            if (tag == null || !tag.startsWith("chat:")) continue;
            String id = tag.substring("chat:".length());
            if (ChatBubbles.away(id)) continue;
            JSONObject chat = store.chat(id);
            Notification existing = active.getNotification();
            Notification.BubbleMetadata old = existing.getBubbleMetadata();
            // Only group chats that already have a bubble are touched.
            if (old == null || !Avatars.isGroup(chat)
                    || !NotificationPrivacy.showName(this, id)) continue;
            try {
                Bitmap icon = chatIcon(chat, PairedProtocol.title(chat));
                publishShortcut(id, PairedProtocol.title(chat), icon);
                Notification.BubbleMetadata.Builder bubble;
                // A shortcut-based bubble takes its icon from the shortcut republished above; an
                // intent-based one gets the new bitmap directly.
                if (old.getShortcutId() != null) bubble = new Notification.BubbleMetadata.Builder(old.getShortcutId());
                else bubble = new Notification.BubbleMetadata.Builder(
                    old.getIntent(), Icon.createWithAdaptiveBitmap(icon));
                if (old.getDesiredHeight() > 0) bubble.setDesiredHeight(old.getDesiredHeight());
                else if (old.getDesiredHeightResId() != 0) bubble.setDesiredHeightResId(old.getDesiredHeightResId());
                if (old.getDeleteIntent() != null) bubble.setDeleteIntent(old.getDeleteIntent());
                bubble.setAutoExpandBubble(false).setSuppressNotification(old.isNotificationSuppressed());
                // setOnlyAlertOnce keeps an icon replacement from making a sound.
                notifications.notify(tag, active.getId(), Notification.Builder
                    .recoverBuilder(this, existing).setBubbleMetadata(bubble.build())
                    .setOnlyAlertOnce(true).build());
            } catch (Exception ignored) {}
        }
    }

    // A long-lived conversation shortcut, needed for conversation notifications and bubbles.
    // Returns null if Android refuses it.
    private String publishShortcut(String id, String label, Bitmap icon) {
        try {
            // "chat-<id>" is the same conversation ID openConversationSettings uses, so the
            // per-chat channel attaches to this shortcut. Long-lived plus the conversation
            // category make it usable for conversation notifications, and SHARE_CATEGORY offers
            // the chat as a share target. pushDynamicShortcut adds or replaces it.
            String shortcutID = "chat-" + id;
            Intent intent = new Intent(this, PairedActivity.class)
                .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
                .setData(chatUri(id))
                .putExtra("chat", id);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, shortcutID)
                .setShortLabel(label)
                .setLongLived(true)
                .setIntent(intent)
                .setIcon(Icon.createWithAdaptiveBitmap(icon))
                .setPerson(new Person.Builder()
                    .setName(label)
                    .setKey(id)
                    .build())
                .setCategories(new HashSet<>(Arrays.asList(
                    ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION, SHARE_CATEGORY)))
                .build();
            getSystemService(ShortcutManager.class).pushDynamicShortcut(shortcut);
            return shortcut.getId();
        } catch (Exception ignored) {
            return null;
        }
    }

    private Notification.BubbleMetadata bubble(String id, Bitmap icon, boolean expand,
            boolean resume) {
        // Request code 2 is shared by all chats; the chat URI as data keeps each chat's
        // PendingIntent separate. An expanded or resumed bubble suppresses the notification so
        // only the bubble shows.
        PendingIntent action = PendingIntent.getActivity(this, 2,
            new Intent(this, BubbleActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(chatUri(id)).putExtra("chat", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new Notification.BubbleMetadata.Builder(action, Icon.createWithAdaptiveBitmap(icon))
            .setDesiredHeight(640)
            .setAutoExpandBubble(expand)
            .setSuppressNotification(expand || resume)
            .build();
    }

    // Marks an action as not opening any UI.
    private static Bundle noUi() {
        Bundle out = new Bundle();
        out.putBoolean("android.support.action.showsUserInterface", false);
        return out;
    }

    private Notification.Action replyAction(String id) {
        // Mutable because the system has to add the typed reply to the Intent through RemoteInput;
        // request code 3 plus the chat URI gives one PendingIntent per chat.
        PendingIntent intent = PendingIntent.getBroadcast(this, 3,
            new Intent(this, NotificationActions.class)
                .setAction("io.github.weltaria.messagecenter.REPLY")
                .setData(chatUri(id))
                .putExtra("chat", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return new Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_send),
            "Reply",
            intent)
            .addRemoteInput(new RemoteInput.Builder(KEY_REPLY).setLabel("Reply").build())
            .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY)
            .addExtras(noUi())
            .setAllowGeneratedReplies(true)
            .build();
    }

    private Notification.Action copyAction(String id, String code, boolean visible) {
        // FLAG_UPDATE_CURRENT replaces the extras of this chat's existing PendingIntent, so the
        // action carries the code shown with it; the label shows the code itself only when message
        // text may be shown.
        PendingIntent intent = PendingIntent.getBroadcast(this, 6,
            new Intent(this, NotificationActions.class)
                .setAction("io.github.weltaria.messagecenter.COPY_CODE")
                .setData(chatUri(id))
                .putExtra("chat", id)
                .putExtra("code", code),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_notification),
            visible ? "Copy " + code : "Copy code", intent)
            .addExtras(noUi()).build();
    }

    // Several messages can be waiting; use the NEWEST code present.
    private static String newestCode(List<JSONObject> conversation, JSONObject chat) {
        // The last code found in list order wins, so with two waiting codes the later one is
        // offered.
        String code = "";
        for (JSONObject message : conversation) {
            if (PairedProtocol.outgoing(message, chat)) continue;
            String found = ChatText.oneTimeCode(PairedProtocol.text(message));
            if (!found.isEmpty()) code = found;
        }
        return code;
    }

    // With no name to show, the notification only says that something arrived.
    private void postNameless(String id, JSONObject chat, List<JSONObject> conversation,
            String text, boolean quiet) {
        // Used when even the chat's name is hidden: public visibility, the count text as title, no
        // sender, photo, shortcut or bubble, but still the reply, read and copy actions, with a
        // copy label that never shows the code.
        Notification.Builder builder = new Notification.Builder(this, MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(text)
            .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openIntent(id)).setAutoCancel(true)
            .setWhen(conversation.isEmpty() ? System.currentTimeMillis()
                : PairedProtocol.time(conversation.get(conversation.size() - 1)))
            .setShowWhen(true);
        builder.addAction(replyAction(id));
        builder.addAction(readAction(id));
        String code = newestCode(conversation, chat);
        if (!code.isEmpty()) {
            builder.addAction(copyAction(id, code, false));
            if (code.equals(copiedCode)) builder.setSubText("Code copied");
        }
        if (quiet) builder.setGroup("quiet-" + id).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY).setOnlyAlertOnce(true);
        getSystemService(NotificationManager.class).notify("chat:" + id, 1, builder.build());
    }

    // Re-posts the visible chat notifications so a privacy setting change applies at once.
    static void refreshChatNotifications(Context context) {
        // Re-posts every chat notification whose chat is not away by ChatBubbles.away, adding no
        // new line and alerting silently, so changed privacy settings apply to what is already
        // shown.
        PairedService service = current;
        if (service == null) return;
        service.main.post(() -> {
            StatusBarNotification[] active = service.getSystemService(NotificationManager.class)
                .getActiveNotifications();
            for (StatusBarNotification notification : active) {
                String tag = notification.getTag();
                if (tag != null && tag.startsWith("chat:")
                        && !ChatBubbles.away(tag.substring("chat:".length()))) {
                    service.postConversation(tag.substring("chat:".length()), null, true, false);
                }
            }
        });
    }

    // Opens this chat's conversation notification settings, creating its channel if needed.
    static void openConversationSettings(Context context, String id, String title) {
        // Creates the per-chat conversation channel on first use, copying the parent channel's
        // importance, sound and vibration (high importance if the parent channel does not exist),
        // then deep-links to its settings. The lookup by conversation ID returns null until such a
        // channel exists.
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        String shortcutID = "chat-" + id;
        if (notifications.getNotificationChannel(MESSAGES, shortcutID) == null) {
            NotificationChannel defaults = notifications.getNotificationChannel(MESSAGES);
            NotificationChannel custom = new NotificationChannel(
                MESSAGES + ":" + id, title,
                defaults == null ? NotificationManager.IMPORTANCE_HIGH : defaults.getImportance());
            custom.setConversationId(MESSAGES, shortcutID);
            if (defaults != null) {
                custom.setSound(defaults.getSound(), defaults.getAudioAttributes());
                custom.enableVibration(defaults.shouldVibrate());
            }
            notifications.createNotificationChannel(custom);
        }
        Intent deepLink = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, MESSAGES)
            .putExtra(Settings.EXTRA_CONVERSATION_ID, shortcutID)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(deepLink);
        } catch (Exception unhandled) {
            // Settings apps without conversation support get the app's notification page.
            context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    static void ensureShortcut(Context context, String id) {
        // Publishes or updates the chat's shortcut on demand; without a running service or a
        // stored chat nothing happens.
        PairedService service = current;
        if (service == null) return;
        JSONObject chat = service.store.chat(id);
        if (chat == null) return;
        String title = PairedProtocol.title(chat);
        service.publishShortcut(id, title, service.chatIcon(chat, title));
    }

    private Notification.Action readAction(String id) {
        // Immutable, since nothing is added to the Intent; request code 4, made per-chat by the
        // URI.
        PendingIntent intent = PendingIntent.getBroadcast(this, 4,
            new Intent(this, NotificationActions.class)
                .setAction("io.github.weltaria.messagecenter.MARK_READ")
                .setData(chatUri(id))
                .putExtra("chat", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_ticks),
            "Mark as read",
            intent)
            .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .addExtras(noUi())
            .build();
    }

    // The chat URI keeps each chat's PendingIntent distinct.
    private PendingIntent openIntent(String id) {
        // An empty ID opens the app (request code 0); a chat ID opens that chat (request code 1),
        // with the chat URI keeping chats apart. SINGLE_TOP with CLEAR_TOP reuses an open
        // PairedActivity instead of stacking another.
        Intent open = new Intent(this, PairedActivity.class)
            .setAction("io.github.weltaria.messagecenter.OPEN_CHAT")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!id.isEmpty()) open.setData(chatUri(id)).putExtra("chat", id);
        return PendingIntent.getActivity(this, id.isEmpty() ? 0 : 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification connectionNotification() {
        // The Hide action opens the system settings page of the RUNNING channel, where the user
        // can switch it off; tapping the notification opens the app.
        PendingIntent hide = PendingIntent.getActivity(this, 16862,
            channelSettings(this, RUNNING),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action hideAction = new Notification.Action.Builder(null, "Hide", hide).build();
        return new Notification.Builder(this, RUNNING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Message Center is running")
            .setContentText("Keeps your messages coming. Tap Hide to turn off this notification.")
            .setContentIntent(openIntent(""))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            // Hide opens Android's own setting for this channel.
            .addAction(hideAction)
            .build();
    }

    static Intent channelSettings(Context context, String channel) {
        // Deep link to a single channel's system settings page.
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // Runs on the main thread (posted from update()).
    private void checkProblem() {
        // Decides the problem notification on each status change: connected clears it; states
        // waiting on the user stop the timer; an expired session, a failed open, an unsaved
        // session or a pause show it at once; any other state starts the three-minute grace on its
        // first report. Example: a drop at t posts problemCheck for t + 180 000 ms, and a READY
        // before then cancels it.
        String where = status == null ? "" : status;
        if (ready && !inactive) {
            problemSince = 0;
            main.removeCallbacks(problemCheck);
            getSystemService(NotificationManager.class).cancel(PROBLEM_ID);
            return;
        }
        // States the user must act on are not outages.
        if (where.startsWith("Sign in") || where.startsWith("Approve")
                || where.startsWith("Starting device pairing") || where.startsWith("Paired.")) {
            main.removeCallbacks(problemCheck);
            problemSince = 0;
            return;
        }
        // Terminal states are shown immediately. Everything else must persist past the grace.
        boolean blocked = inactive || where.startsWith("Google session expired")
            || where.startsWith("Could not open") || where.startsWith("Session could not");
        if (blocked) {
            showProblem(true);
            return;
        }
        if (problemSince == 0) {
            problemSince = System.currentTimeMillis();
            main.removeCallbacks(problemCheck);
            main.postDelayed(problemCheck, PROBLEM_GRACE_MS);
            return;
        }
        // problemSince stays set after the grace, so each new status during the same outage
        // updates the text already shown.
        if (isProblemShowing()) showProblem(true);
    }

    private boolean isProblemShowing() {
        // Matched by notification ID alone.
        StatusBarNotification[] active = getSystemService(NotificationManager.class).getActiveNotifications();
        for (StatusBarNotification notification : active) {
            if (notification.getId() == PROBLEM_ID) return true;
        }
        return false;
    }

    private void showProblem(boolean forced) {
        // Re-checks the state because the grace timer can fire just as the connection returns;
        // nothing is posted without notification permission, and onlyAlertOnce keeps text updates
        // silent.
        if (ready && !inactive) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        String text = status == null || status.isEmpty() ? "Trying to reconnect…" : status;
        Notification notification = new Notification.Builder(this, PROBLEMS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(inactive
                ? "Message Center is paused" : "Message Center is disconnected")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(openIntent(""))
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build();
        getSystemService(NotificationManager.class).notify(PROBLEM_ID, notification);
    }

    static boolean autoCopyCodes(Context context) {
        // On when never set.
        return context.getSharedPreferences("paired", MODE_PRIVATE)
            .getBoolean("auto_copy_codes", true);
    }

    static boolean autoDeleteCodes(Context context) {
        return context.getSharedPreferences("paired", MODE_PRIVATE)
            .getBoolean("auto_delete_codes", true);
    }

    /**
     * Sweeps repeat every six hours, the first one two minutes after READY or RECOVERED.
     */
    private static final long CODE_SWEEP_HOURS = 6;
    // Codes older than this are deleted.
    private static final long CODE_MAX_AGE_MS = 24 * 60 * 60_000L;

    private void scheduleCodeSweep() {
        // Posted because it is called from the events thread; removing first keeps a single
        // pending sweep.
        main.post(() -> {
            main.removeCallbacks(codeSweep);
            main.postDelayed(codeSweep, 2 * 60_000L);
        });
    }

    private void sweepCodes() {
        // Re-posts itself every six hours while connected, even with deletion switched off; once
        // disconnected it stops until the next READY or RECOVERED schedules it. The scan runs on
        // `events` and collects up to 40 incoming messages older than 24 hours that hold a code
        // and come from a one-to-one sender who is not a known contact.
        main.removeCallbacks(codeSweep);
        if (!ready) return;
        main.postDelayed(codeSweep, CODE_SWEEP_HOURS * 3_600_000L);
        if (!autoDeleteCodes(this)) return;
        long cutoff = System.currentTimeMillis() - CODE_MAX_AGE_MS;
        events.execute(() -> {
            List<String> stale = new ArrayList<>();
            try {
                // With 100 matching messages, 40 are deleted now and the next 40 six hours later.
                for (JSONObject message : store.recent(5_000, 0)) {
                    if (PairedProtocol.outgoing(message)) continue;
                    if (PairedProtocol.time(message) >= cutoff) continue;
                    if (ChatText.oneTimeCode(PairedProtocol.text(message)).isEmpty()) continue;
                    // Only codes from senders that are not known contacts.
                    JSONObject chat = store.chat(message.optString("conversationID"));
                    JSONObject other = chat == null ? null : PairedProtocol.other(chat);
                    if (other == null || PairedProtocol.known(other)) continue;
                    stale.add(message.optString("messageID"));
                    if (stale.size() >= 40) break; // the rest waits for the next cycle
                }
            } catch (Exception failure) {
                Diagnostics.note("Code cleanup failed: " + failure);
                return;
            }
            if (stale.isEmpty()) return;
            Diagnostics.note("Deleting " + stale.size() + " verification codes older than a day");
            // Each deletion is its own lane-0 operation; only a successful remote delete removes
            // the local copy.
            for (String id : stale) execute(bridge -> {
                bridge.deleteMessage(id);
                return "";
            }, (value, failure) -> {
                // Removed locally only once Google has removed it.
                if (!failure.isEmpty()) return;
                store.deleteMessage(id);
                changed("MESSAGE");
            });
        });
    }

    private void autoCopy(JSONObject message) {
        // Copies a code only from incoming messages under 10 minutes old in chats that are not
        // muted, and only once per message ID, so a message seen both live and in catch-up is
        // copied once. copiedCode is set before the copy and reset if the copy throws.
        if (!autoCopyCodes(this) || PairedProtocol.outgoing(message)
                || System.currentTimeMillis() - PairedProtocol.time(message) > 10 * 60_000) return;
        String code = ChatText.oneTimeCode(PairedProtocol.text(message));
        if (code.isEmpty()) return;
        if (new ChatSettings(this).muted(message.optString("conversationID"))) return;
        if (!autoCopied.add(message.optString("messageID"))) return;
        copiedCode = code;
        main.post(() -> {
            try { NotificationActions.copyCode(this, code); }
            catch (Exception failure) {
                copiedCode = "";
            }
        });
    }

    static void replyFromNotification(Context context, String chatID, String text, Runnable done) {
        // Sends right away when connected and the chat is stored: success adds the reply as a
        // notification line, failure queues it as "unsure" or "failed" with a note. Otherwise it
        // is queued as waiting, and the service is started if none runs. `done` runs once in every
        // path.
        PairedService service = current;
        if (service != null && service.ready && service.store.chat(chatID) != null) {
            JSONObject chat = service.store.chat(chatID);
            execute(bridge -> bridge.sendText(chat.toString(), text, ""), (value, error) -> {
                if (error.isEmpty()) {
                    service.showReply(chatID, text, null);
                } else {
                    Outbox queue = new Outbox(context);
                    queue.setState(queue.add(chatID, text, "").optString("id"),
                        error.startsWith("Send outcome unknown") ? "unsure" : "failed", error);
                    service.changed("OUTBOX");
                    service.showReply(chatID, text, "not sent, open the chat to retry");
                }
                done.run();
            });
            return;
        }
        new Outbox(context).add(chatID, text, "");
        if (service != null) {
            service.changed("OUTBOX");
            service.showReply(chatID, text, "will send when connected");
        } else {
            try { start(context); } catch (Exception ignored) {}
        }
        done.run();
    }

    // Adds the user's own reply as a line in the chat's notification.
    private void showReply(String chatID, String text, String note) {
        // Builds a minimal message in the shape the notification code reads: this chat, outgoing
        // status, the text with the note in brackets, and a timestamp of the current milliseconds
        // times 1 000. It is appended to `notified` and the chat re-posted silently.
        JSONObject echo = new JSONObject();
        try {
            echo.put("conversationID", chatID).put("timestamp", System.currentTimeMillis() * 1000L)
                .put("messageStatus", new JSONObject().put("status", "OUTGOING_COMPLETE"))
                .put("messageInfo", new JSONArray().put(new JSONObject()
                    .put("messageContent", new JSONObject()
                        .put("content", note != null ? text + " (" + note + ")" : text))));
        } catch (Exception ignored) {}
        synchronized (notified) {
            List<JSONObject> pending = notified.computeIfAbsent(chatID, key -> new ArrayList<>());
            pending.add(echo);
            while (pending.size() > 6) pending.remove(0);
        }
        postConversation(chatID, null, true, false);
    }

    static void markReadFromNotification(Context context, String chatID, Runnable done) {
        // Clears the chat's notification, nudges and marked-unread flag, records the newer of the
        // chat time and the latest incoming time as seen, and, if receipts are on, queues one for
        // the latest incoming message, starting the service when none runs and a saved session
        // exists.
        PairedService service = current;
        if (service != null) {
            synchronized (service.notified) { service.notified.remove(chatID); }
        }
        context.getSystemService(NotificationManager.class).cancel("chat:" + chatID, 1);
        Nudges.cancel(context, chatID);
        ChatSettings settings = new ChatSettings(context);
        settings.setMarkedUnread(chatID, false);
        // Without a running service, a store is opened just for this read.
        PairedStore opened = service == null ? new PairedStore(context) : null;
        PairedStore source = opened != null ? opened : service.store;
        JSONObject chat = source.chat(chatID);
        JSONObject latest = source.latestIncoming(chatID);
        if (opened != null) opened.close();
        long seen = Math.max(chat == null ? 0L : PairedProtocol.time(chat),
            latest == null ? 0L : PairedProtocol.time(latest));
        if (seen > 0) settings.markSeen(chatID, seen);
        if (settings.receipts(chatID) && latest != null) {
            viewedForReceipts(context, chat, latest, false);
            if (service == null && new SessionVault(context).exists()) {
                try { start(context); } catch (RuntimeException ignored) {}
            }
        }
        if (service != null) service.changed("CONVERSATION");
        done.run();
    }

    static void flushAttachments(Context context) {
        // With a service the outbox flush is posted to its main thread; without one the service is
        // started only if a saved session exists.
        PairedService service = current;
        if (service != null) {
            service.main.post(service::flushMediaOutbox);
            return;
        }
        if (new SessionVault(context).exists()) {
            try { start(context); } catch (Exception ignored) {}
        }
    }

    // Progress jobs are named "<outbox id>|<attempt>".
    private void mediaProgress(String payload) {
        // Splits at the last "|": "abc|3" gives outbox ID "abc" and attempt 3. split > 0 requires
        // a non-empty ID; a non-numeric attempt throws and is only logged. Runs on the bridge's
        // callback thread.
        try {
            JSONObject progress = new JSONObject(payload);
            String job = progress.optString("job");
            int split = job.lastIndexOf('|');
            if (split > 0) {
                attachmentOutbox.progress(job.substring(0, split), Long.parseLong(job.substring(split + 1)),
                    progress.optString("phase"), -1, progress.optString("tmpID"));
                changed("MEDIA_OUTBOX");
            }
        } catch (Exception failure) {
            Diagnostics.note("Attachment progress couldn't be saved: " + failure.getClass().getSimpleName());
        }
    }

    // Wakes the media outbox when the earliest pending caption becomes due.
    private void scheduleCaptionCheck() {
        // Finds the earliest caption due time still in the future and wakes the outbox 500 ms
        // after it: with now 1 000 and due times 5 000, 3 000 and 0, due is 3 000 and the delay 2
        // 500 ms. With no future time no wake-up is set.
        long now = System.currentTimeMillis();
        long due = 0;
        for (JSONObject item : attachmentOutbox.all()) {
            long caption = MediaOutbox.captionDue(item);
            if (caption > now && (due == 0 || caption < due)) due = caption;
        }
        main.removeCallbacks(captionCheck);
        if (due > 0) main.postDelayed(captionCheck, due - now + 500);
    }

    private void flushMediaOutbox() {
        // Sends one attachment or caption at a time on `sending`. Entries whose chat is not stored
        // fail and the loop moves on. The worker prepares or reuses a sized copy, checks the size
        // limit and that the connection is unchanged, uploads with progress ID "<id>|<attempt>"
        // (the form mediaProgress parses) and records the result. Any exception marks the attempt
        // failed; the finally block clears the guard on main and tries the next item.
        if (flushingMedia || !ready || client == null || sending.isShutdown()) return;
        long now = System.currentTimeMillis();
        JSONObject item = attachmentOutbox.next(now);
        if (item == null) {
            scheduleCaptionCheck();
            return;
        }
        String id = item.optString("id");
        String chatID = item.optString("chat");
        JSONObject chat = store.chat(chatID);
        boolean captionNext = MediaOutbox.captionNext(item, now);
        if (chat == null) {
            attachmentOutbox.failed(id, item.optLong("attempt"),
                "This conversation isn't synced. Open it, then retry.", captionNext);
            changed("MEDIA_OUTBOX");
            main.post(this::flushMediaOutbox);
            return;
        }
        JSONObject job = attachmentOutbox.begin(id, captionNext);
        // A null job leaves the loop idle until the next trigger.
        if (job == null) return;
        long attempt = job.optLong("attempt");
        flushingMedia = true;
        // The client and generation are captured now: the worker keeps this client even if another
        // is published later, and compares the generation to learn whether the connection changed
        // meanwhile.
        Client bridge = client;
        int token = generation.get();
        changed("MEDIA_OUTBOX");
        sending.execute(() -> {
            try {
                try {
                    if (captionNext) {
                        attachmentOutbox.captionAccepted(id, attempt,
                            bridge.sendText(chat.toString(), job.optString("caption"), ""));
                    } else {
                        File file = new File(job.optString("file"));
                        if (!file.isFile()) {
                            throw new IOException("The saved attachment is missing. Choose it again.");
                        }
                        // MMS sizing is used when forced or when the chat is not RCS.
                        boolean small = job.optBoolean("forceSmall") || !PairedProtocol.rcs(chat);
                        File preparedFile = new File(job.optString("prepared"));
                        // A copy prepared by an earlier attempt is reused when it matches.
                        PhotoPrep.Ready prepared = preparedFile.isFile() && job.optBoolean("mms") == small
                            ? new PhotoPrep.Ready(preparedFile, job.optString("preparedName"),
                                job.optString("preparedMime"))
                            : null;
                        if (prepared == null) {
                            if (job.optString("mime").startsWith("video/")) {
                                int[] lastStep = {-1};
                                prepared = VideoPrep.prepare(this, file, job.optString("name"),
                                    job.optString("mime"), small, job.optString("quality"), percent -> {
                                        // Reported in steps of five percent.
                                        int step = percent / 5;
                                        if (step != lastStep[0]) {
                                            lastStep[0] = step;
                                            attachmentOutbox.progress(id, attempt, "preparing", percent, "");
                                            changed("MEDIA_OUTBOX");
                                        }
                                    });
                            } else {
                                prepared = PhotoPrep.prepare(file, job.optString("name"),
                                    job.optString("mime"), small, job.optString("quality"));
                            }
                            if (!prepared.error.isEmpty()) throw new IOException(prepared.error);
                            attachmentOutbox.prepared(id, attempt, prepared);
                        }
                        // The limit comes from PhotoQuality.bytes("full", small), so MMS and
                        // non-MMS sends have separate limits.
                        if (prepared.file.length() > PhotoQuality.bytes("full", small)) {
                            throw new IOException(small
                                ? "This attachment is too large for MMS. Choose a smaller file or use an RCS chat."
                                : "This attachment is over 100 MB.");
                        }
                        // Checked after preparation, which can take long, and just before upload.
                        if (current != this || generation.get() != token || !this.ready) {
                            throw new IOException("The connection changed before submission. Retry when connected.");
                        }
                        attachmentOutbox.bridgeStarting(id, attempt);
                        attachmentOutbox.progress(id, attempt, "uploading", -1, "");
                        changed("MEDIA_OUTBOX");
                        JSONObject sent = new JSONObject(bridge.sendMediaTracked(chat.toString(),
                            prepared.file.getPath(), prepared.name, prepared.mime, "",
                            job.optString("reply"), id + "|" + attempt));
                        attachmentOutbox.finish(id, attempt, sent);
                        // A retried send replaces its failed copy.
                        String replaces = job.optString("replaces");
                        // The failed copy is deleted remotely first and locally only if that
                        // succeeds; a failure is logged and does not fail the send.
                        if (!replaces.isEmpty()) {
                            try {
                                bridge.deleteMessage(replaces);
                                store.deleteMessage(replaces);
                            } catch (Exception failure) {
                                Diagnostics.note("The failed copy couldn't be removed: "
                                    + failure.getClass().getSimpleName());
                            }
                        }
                    }
                    // Matches the chat's last 100 stored messages, in case the sent message was
                    // stored before finish() was recorded.
                    for (JSONObject message : store.messages(chatID, 100)) {
                        if (attachmentOutbox.reconcile(message)) {
                            keepSentCopy(this, attachmentOutbox, message);
                        }
                    }
                    attachmentOutbox.retireCompleted();
                } catch (Exception failure) {
                    attachmentOutbox.failed(id, attempt,
                        failure.getMessage() == null
                            ? captionNext ? "The text couldn't be sent." : "This attachment couldn't be sent."
                            : failure.getMessage(), captionNext);
                }
            } finally {
                main.post(() -> {
                    flushingMedia = false;
                    // Only while this instance is still current; several sends to one chat within
                    // a second trigger a single reload of its first page.
                    if (current == this) {
                        changed("MEDIA_OUTBOX");
                        changed("MESSAGE");
                        // One delayed reload of the chat per burst.
                        if (mediaRefreshes.add(chatID)) {
                            main.postDelayed(() -> {
                                mediaRefreshes.remove(chatID);
                                if (current == this && this.ready) {
                                    loadMessages(chatID, "", (value, error) -> {});
                                }
                            }, 1000L);
                        }
                        flushMediaOutbox();
                    }
                });
            }
        });
    }

    private void flushOutbox() {
        // Sends queued texts one at a time on lane 0. A draft whose chat is not stored fails and
        // the next is tried. On success the draft is marked sent, and removed at once if the sent
        // message is already stored or the bridge gave no ID. The exact not-connected error puts
        // the draft back to waiting and stops the loop; other errors mark it failed or unsure and
        // the loop goes on.
        if (flushing || !ready) return;
        JSONObject draft = outbox.next();
        if (draft == null) return;
        String id = draft.optString("id");
        JSONObject chat = store.chat(draft.optString("chat"));
        if (chat == null) {
            outbox.setState(id, "failed", "This conversation isn't synced yet. Open it, then retry.");
            changed("OUTBOX");
            main.post(this::flushOutbox);
            return;
        }
        flushing = true;
        outbox.setState(id, "sending", "");
        changed("OUTBOX");
        String chatID = draft.optString("chat");
        execute(bridge -> bridge.sendText(chat.toString(), draft.optString("text"),
            draft.optString("reply")), (sentID, error) -> {
            flushing = false;
            if (error.isEmpty()) {
                if (sentID != null && !sentID.isEmpty()) {
                    outbox.sent(id, sentID);
                    // Otherwise the draft stays marked sent until outbox.arrived() sees the real
                    // message in the MESSAGE handler or loadMessages.
                    if (store.hasSent(chatID, sentID)) outbox.remove(id);
                } else {
                    outbox.remove(id);
                }
            } else {
                // This matches the exact text run() reports when not connected, before or on the
                // worker. Changing one string means changing all. The draft goes back to waiting,
                // and the loop stops instead of retrying at once.
                if (error.equals("Connect to Google Messages first.")) {
                    outbox.setState(id, "waiting", "");
                    changed("OUTBOX");
                    return;
                }
                outbox.setState(id, error.startsWith("Send outcome unknown") ? "unsure" : "failed", error);
            }
            changed("OUTBOX");
            flushOutbox();
        });
    }

    static void sendOrQueue(Context context, String chatId, String draft,
            String replyToId, Result result) {
        PairedService service = current;
        if (service == null || !service.ready) {
            new Outbox(context).add(chatId, draft, replyToId);
            if (service != null) service.changed("OUTBOX");
            result.done("queued", "");
            return;
        }
        JSONObject chat = service.store.chat(chatId);
        if (chat == null) {
            result.done("", "Refresh this conversation before sending.");
            return;
        }
        execute(bridge -> bridge.sendText(chat.toString(), draft, replyToId), result);
    }

    static void flushOutboxNow(Context context) {
        // Posts a flush to the running service's main thread, or starts the service, which flushes
        // once READY arrives.
        PairedService service = current;
        if (service != null) {
            service.main.post(() -> {
                service.changed("OUTBOX");
                service.flushOutbox();
            });
        } else {
            try { start(context); } catch (Exception ignored) {}
        }
    }

    static void retryOutbox(Context context, String draftId) {
        // Resets the draft to waiting even without a running service, so it goes out on the next
        // flush.
        new Outbox(context).setState(draftId, "waiting", "");
        PairedService service = current;
        if (service != null) {
            service.changed("OUTBOX");
            service.flushOutbox();
        }
    }

    private static Uri chatUri(String id) {
        return new Uri.Builder().scheme("messagecenter").authority("chat").appendPath(id).build();
    }

    private static String notificationText(String sender, JSONObject message) {
        // Checks in order: invisible ink, an effect with no body, a reply fallback body, a
        // reaction line, a message that references another by ID, and finally the raw body.
        String effect = PairedProtocol.effect(message);
        if ("invisible ink".equals(effect)) return "Sent with invisible ink";
        String raw = PairedProtocol.body(message);
        String reply = ChatText.replyFallbackBody(raw);
        if (raw.isEmpty() && !effect.isEmpty()) return "Sent with " + Effects.label(effect);
        if (reply != null) return "↩ " + reply;
        String reaction = ChatText.reactionLine("", raw);
        if (reaction != null) return reaction.trim();
        JSONObject reference = message.optJSONObject("replyMessage");
        if (reference != null && !PairedProtocol.string(reference, "messageID").isEmpty()) return "↩ " + raw;
        return raw;
    }

    private Bitmap photo(JSONObject chat, String personID, String name) {
        // A stored photo is decoded and passed to Avatars.circle at 128 px; without one, a 128 px
        // initial in the participant's color or in one derived from the name.
        if (!personID.isEmpty()) {
            File avatar = Avatars.best(this, personID);
            Bitmap decoded = avatar.isFile() ? BitmapFactory.decodeFile(avatar.getPath()) : null;
            if (decoded != null) return Avatars.circle(decoded, 128);
        }
        JSONObject person = PairedProtocol.participant(chat, personID);
        return Avatars.initial(PairedProtocol.initial(name),
            PairedProtocol.color(person == null ? "" : person.optString("avatarHexColor"),
                Avatars.fallbackColor(name)), 128);
    }

    private void update(String value) {
        // Logs only real changes, but always re-runs checkProblem on main and broadcasts STATUS.
        if (value != null && !value.equals(status)) Diagnostics.note("Connection: " + value);
        status = value;
        main.post(this::checkProblem);
        changed("STATUS");
    }

    private void changed(String kind) {
        // Each CONVERSATION or MESSAGE change restarts a 2 s timer, so a burst of 50 changes
        // refreshes the widget once, 2 s after the last.
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName())
            .putExtra("kind", kind));
        // Only changes to what the widget shows refresh it, debounced.
        if (kind.equals("CONVERSATION") || kind.equals("MESSAGE")) {
            main.removeCallbacks(widgetRefresh);
            main.postDelayed(widgetRefresh, 2_000);
        }
    }

    /**
     * Not bindable; other components use the static methods.
     */
    @Override public IBinder onBind(Intent ignored) { return null; }

    /**
     * Order matters: generation and ready go first so queued work and flushes stop, then timers
     * are cancelled, `current` is cleared only if a newer instance has not replaced it, STATUS is
     * broadcast, receivers are removed and executors interrupted. The client is closed on its own
     * thread and the store last.
     */
    @Override
    public void onDestroy() {
        generation.incrementAndGet();
        ready = false;
        main.removeCallbacks(autoReconnect);
        main.removeCallbacks(syncTick);
        main.removeCallbacks(problemCheck);
        main.removeCallbacks(codeSweep);
        main.removeCallbacks(receiptRetry);
        if (current == this) current = null;
        // An open screen learns that the connection has stopped.
        changed("STATUS");
        try {
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {}
        try {
            if (networkCallback != null) getSystemService(ConnectivityManager.class)
                .unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        Client closing = client;
        client = null;
        network.shutdownNow();
        events.shutdownNow();
        media.shutdownNow();
        sending.shutdownNow();
        phoneRequests.shutdownNow();
        readRequests.shutdownNow();
        // Closing may block in native code, so it runs on its own thread.
        if (closing != null) new Thread(closing::close, "paired-disconnect").start();
        // Each start opens its own store; a late reader reopens it.
        store.close();
        super.onDestroy();
    }

    /**
     * done() gets a success value with an empty error, or an empty success with an error. run()
     * posts it on the main thread, except when it rejects at once for lack of a connection, where
     * it is called directly.
     */
    interface Result {
        void done(String success, String error);
    }

    interface Operation {
        /**
         * Runs on a worker with the current client; its return value becomes the success string
         * and any exception's message the error.
         */
        String run(Client client) throws Exception;
    }

    // Screen and network changes pull a due check forward.
    private void watchWakeAndNetwork() {
        // SCREEN_OFF only reschedules with the longer interval; SCREEN_ON and USER_PRESENT request
        // a nudge sync. A new default network requests one 4 s after it appears, still subject to
        // the 10 s gap.
        screenReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) scheduleSync();
                else requestSync(true);
            }
        };
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screen, Context.RECEIVER_NOT_EXPORTED);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Gives the new network a moment to settle.
                main.postDelayed(() -> requestSync(true), 4_000);
            }
        };
        try {
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
            networkCallback = null;
        }
    }

    static void loadChats(String cursor, int folder, Result result) {
        // Reads `current` when the task runs on `network`.
        execute(bridge -> current.chats(bridge, cursor, folder), result);
    }

    static void loadMessages(String chatID, String cursor, Result result) {
        // Stores each message of the page, matches it against both outboxes, and records the
        // cursor it came from as "source-page:<id>" so refreshReply can refetch exactly that page.
        // Reloading the newest page thus never resets how far back older pages have been loaded.
        // The chat itself is refreshed last, ignoring failure.
        execute(bridge -> {
            PairedService service = current;
            long before = service.store.snapshot();
            JSONObject response = new JSONObject(bridge.messages(chatID, cursor));
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null) for (int slot = 0; slot < messages.length(); slot++) {
                JSONObject message = messages.getJSONObject(slot);
                service.store.message(message, before, false);
                JSONObject stored = service.store.message(message.optString("messageID"));
                if (stored != null) {
                    if (service.attachmentOutbox.reconcile(stored)) {
                        keepSentCopy(service, service.attachmentOutbox, stored);
                    }
                    service.outbox.arrived(stored);
                }
                service.store.page("source-page:" + message.optString("messageID"),
                    cursor, "known");
            }
            service.attachmentOutbox.retireCompleted();
            // Posted because this page may have completed a queued attachment.
            service.main.post(service::flushMediaOutbox);
            String nextCursor = PairedProtocol.cursor(response);
            String state = "";
            if (!nextCursor.isEmpty() && nextCursor.equals(cursor)) {
                state = "Google repeated a history cursor; stopped to prevent a loop.";
                nextCursor = "";
            }
            // With no next cursor, an empty "someBytes" means the end of the history, and a
            // non-empty one means a format this code cannot page.
            if (nextCursor.isEmpty() && state.isEmpty()) state = response
                .optString("someBytes", "").isEmpty()
                ? "End of the history pages Google supplied. This does not prove the full phone archive was shared."
                : "Google returned a history format this version cannot page. More messages may exist in Google Messages.";
            // The first page only records paging state when none exists yet.
            if (!cursor.isEmpty() || service.store.page("messages:" + chatID, true).isEmpty()
                    && service.store.page("messages:" + chatID, false).isEmpty()) {
                service.store.page("messages:" + chatID, nextCursor, state);
            }
            try { service.store.chat(new JSONObject(bridge.chat(chatID))); }
            catch (Exception ignored) {}
            service.changed("MESSAGE");
            return "";
        }, result);
    }

    // Pages back through the chat until the replied-to message is found.
    static void refreshReply(String chatID, String messageID, Result result) {
        // When the message's page is known from an earlier load, only that page is fetched;
        // otherwise up to eight pages back from the newest. The visited set and the same-cursor
        // check stop cursor loops, and each page's messages are stored and tagged with their page.
        // It reports success whether or not the message was found.
        execute(bridge -> {
            PairedService service = current;
            Set<String> visited = new HashSet<>();
            boolean known = "known".equals(service.store.page(
                "source-page:" + messageID, true));
            String cursor = known ? service.store.page("source-page:" + messageID, false) : "";
            for (int page = 0; page < (known ? 1 : 8); page++) {
                if (!visited.add(cursor)) break;
                long before = service.store.snapshot();
                JSONObject response = new JSONObject(bridge.messages(chatID, cursor));
                JSONArray messages = response.optJSONArray("messages");
                boolean found = false;
                if (messages != null) for (int slot = 0; slot < messages.length(); slot++) {
                    JSONObject message = messages.getJSONObject(slot);
                    service.store.message(message, before, false);
                    service.store.page("source-page:" + message.optString("messageID"),
                        cursor, "known");
                    if (messageID.equals(message.optString("messageID"))) found = true;
                }
                if (found) {
                    service.changed("MESSAGE");
                    return "";
                }
                String next = PairedProtocol.cursor(response);
                if (next.isEmpty() || next.equals(cursor)) break;
                cursor = next;
            }
            service.changed("MESSAGE");
            return "";
        }, result);
    }

    private static SharedPreferences askedPrefs(Context context) {
        // Persistent count per "<message>:<part>" of asks the phone took without the attachment
        // arriving.
        return context.getSharedPreferences("phone_media", MODE_PRIVATE);
    }

    // Repeated unanswered asks mean the attachment is gone from the phone.
    static boolean missingOnPhone(Context context, JSONObject media) {
        // Three such asks mark the attachment as missing: after the third unanswered ask this
        // returns true.
        return askedPrefs(context).getInt(media.optString("_message")
            + ":" + media.optString("_part"), 0) >= MISSING_AFTER;
    }

    // In memory only: whether an ask is still being answered.
    private static final Map<String, Long> fullAskedAt = new ConcurrentHashMap<>();
    // When and how an attachment's last ask failed.
    private static final Map<String, Long> fullFailedAt = new ConcurrentHashMap<>();
    /**
     * Reason of the last failed ask, reported again while the failure is cached.
     */
    private static final Map<String, String> fullFailure = new ConcurrentHashMap<>();
    /**
     * A launched ask is not repeated for three minutes; a failure is replayed for two.
     */
    private static final long FULL_RETRY_MS = 3 * 60_000;
    private static final long FULL_CACHE_FAILED_MS = 120_000;

    static long askedAt(JSONObject media) {
        // 0 when no ask is pending in this process.
        Long then = fullAskedAt.get(media.optString("_message")
            + ":" + media.optString("_part"));
        return then == null ? 0 : then;
    }

    static void requestFullMedia(JSONObject media, boolean again, Result result) {
        // Checks in order: unusable IDs fail; a failure under two minutes old is reported again
        // without asking; an ask under three minutes old returns an empty success and asks
        // nothing; no connection fails. `again` skips both time checks. Example: asked at t, a
        // call at t + 60 s returns at once, at t + 200 s it asks again.
        String messageID = media.optString("_message");
        String partID = media.optString("_part");
        if (messageID.isEmpty() || partID.isEmpty()) {
            result.done("", "This attachment can't be requested from your phone.");
            return;
        }
        String id = messageID + ":" + partID;
        long now = System.currentTimeMillis();
        Long failedAt = fullFailedAt.get(id);
        Long when = fullAskedAt.get(id);
        if (!again && failedAt != null && now - failedAt < FULL_CACHE_FAILED_MS) {
            result.done("", fullFailure.getOrDefault(id, "Your phone didn't send it."));
            return;
        }
        if (!again && when != null && now - when < FULL_RETRY_MS) {
            result.done("", "");
            return;
        }
        PairedService service = current;
        if (service == null || !service.ready || service.client == null) {
            result.done("", "Connect to Google Messages first.");
            return;
        }
        // Recorded when the ask is launched, not when it is answered.
        fullAskedAt.put(id, now);
        service.phoneRequests.execute(() -> {
            String failure = "";
            try { service.client.requestFullMedia(messageID, partID); }
            catch (Exception error) {
                failure = error.getMessage() == null ? "Your phone didn't respond." : error.getMessage();
            }
            // A failed ask clears its pending mark and caches the reason; a successful one adds to
            // the persistent count used by missingOnPhone.
            if (!failure.isEmpty()) {
                // The attempt never reached the phone: it does not hold the cooldown.
                fullAskedAt.remove(id);
                fullFailedAt.put(id, System.currentTimeMillis());
                fullFailure.put(id, failure);
            } else {
                fullFailedAt.remove(id);
                SharedPreferences asked = askedPrefs(service);
                asked.edit().putInt(id, asked.getInt(id, 0) + 1).apply();
            }
            Diagnostics.note(failure.isEmpty()
                ? "Asked phone for attachment " + shortId(id)
                + (when == null ? "" : " (again)")
                : "Phone refused attachment " + shortId(id) + ": " + failure);
            String finalFailure = failure;
            service.main.post(() -> result.done("", finalFailure));
        });
    }

    // Shortened for the log: only the readable tail of the ID.
    private static String shortId(String id) {
        // Keeps only letters, digits and colons, then at most the last 14 of them after an
        // ellipsis.
        String tail = id.replaceAll("[^A-Za-z0-9:]", "");
        return tail.length() > 14 ? "…" + tail.substring(tail.length() - 14) : tail;
    }

    // Clears the ask markers once the full attachment has arrived.
    private void fullArrived(JSONObject message) {
        // For each part for which MediaCache.hasFull is true, the persistent ask count and the
        // pending ask are cleared, and if an ask was pending the seconds since it went out are
        // logged.
        for (JSONObject media : PairedProtocol.media(message)) {
            if (!MediaCache.hasFull(media)) continue;
            String id = media.optString("_message") + ":" + media.optString("_part");
            if (askedPrefs(this).contains(id))
                askedPrefs(this).edit().remove(id).apply();
            Long asked = fullAskedAt.remove(id);
            if (asked != null) Diagnostics.note("Phone sent attachment " + shortId(id) + " after "
                + Math.max(0, (System.currentTimeMillis() - asked) / 1000) + "s");
        }
    }

    static void loadPhotos(List<String> personIDs, Result result) {
        // The person IDs are sent comma-joined; each returned Base64 thumbnail is decoded and
        // saved, and a bad entry is skipped without affecting the others.
        execute(bridge -> {
            JSONObject thumbnails = new JSONObject(bridge.thumbnails(String.join(",", personIDs)));
            Iterator<String> keys = thumbnails.keys();
            while (keys.hasNext()) {
                String personID = keys.next();
                try { Avatars.save(current, personID, Base64.decode(
                    thumbnails.getString(personID), Base64.DEFAULT)); }
                catch (Exception ignored) {}
            }
            return "";
        }, result);
    }

    static void markRead(String chatID, String messageID, Result result) {
        // A direct lane-0 call that does not go through the read-receipt queue.
        execute(bridge -> {
            bridge.markRead(chatID, messageID);
            return "";
        }, result);
    }

    static void viewedForReceipts(Context context, JSONObject chat, JSONObject message,
            boolean foreground) {
        // Does nothing unless receipts are on for the chat; the queue records the view, a change
        // is broadcast, and a flush is posted when the service runs.
        if (chat == null || message == null
                || !new ChatSettings(context).receipts(chat.optString("conversationID"))) return;
        boolean changed = new ReadReceiptQueue(context).viewed(chat, message, foreground);
        PairedService service = current;
        if (service != null) {
            if (changed) service.changed("READ_RECEIPT");
            service.main.post(service::flushReadReceipts);
        }
    }

    static void refreshReceiptSettings() {
        // Reactivates on the receipt worker, behind any read request in flight, then posts a
        // flush.
        PairedService service = current;
        if (service == null || !service.ready) return;
        service.readRequests.execute(() -> {
            try {
                if (service.client != null) service.client.reactivate();
            } catch (Exception ignored) {}
            service.main.post(service::flushReadReceipts);
        });
    }

    private void flushReadReceipts() {
        // Cancels any pending retry, then sends at most one receipt. With none due, a non-negative
        // retryDelay becomes the wait, at least 500 ms: 200 becomes 500. The send uses the client
        // captured here; if the generation changed before it finishes, the outcome is not recorded
        // and the queue is tried again under the new client. Otherwise it is marked accepted or
        // failed with its revision, and the loop continues.
        main.removeCallbacks(receiptRetry);
        if (readingReceipt || !ready || client == null || readRequests.isShutdown()) return;
        ChatSettings settings = new ChatSettings(this);
        int availability = settings.receiptAvailability();
        Predicate<String> eligible = conversation -> settings.receipts(conversation)
            && store.chat(conversation) != null;
        JSONObject receipt = receipts.next(System.currentTimeMillis(), availability, eligible);
        if (receipt == null) {
            long wait = receipts.retryDelay(System.currentTimeMillis(), availability, eligible);
            if (wait >= 0) main.postDelayed(receiptRetry, Math.max(500, wait));
            return;
        }
        String chatID = receipt.optString("chat");
        String messageID = receipt.optString("messageID");
        long revision = receipt.optLong("revision");
        int epoch = generation.get();
        Client sendingClient = client;
        readingReceipt = true;
        readRequests.execute(() -> {
            String error = "Could not deliver the read request to Google Messages.";
            try {
                sendingClient.markRead(chatID, messageID);
                error = "";
            } catch (Exception ignored) {}
            String result = error;
            main.post(() -> {
                readingReceipt = false;
                if (generation.get() != epoch) {
                    // A newer bridge owns the queue now.
                    main.post(receiptRetry);
                    return;
                }
                if (result.isEmpty()) receipts.accepted(
                    chatID, messageID, revision, System.currentTimeMillis());
                else receipts.failed(
                    chatID, messageID, revision, result, System.currentTimeMillis());
                changed("READ_RECEIPT");
                main.post(receiptRetry);
            });
        });
    }

    static List<String> typing(String chatID) {
        // Returns the numbers still typing and drops expired leases as it goes: a lease ending at
        // 10 000 read at 10 001 is removed. ConcurrentHashMap allows the removal during iteration.
        List<String> names = new ArrayList<>();
        Map<String, Long> active = typing.get(chatID);
        if (active == null) return names;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : active.entrySet()) {
            if (entry.getValue() < now) active.remove(entry.getKey()); // expired lease
            else names.add(entry.getKey());
        }
        return names;
    }

    static void sendTyping(String chatID) {
        // Fire-and-forget: skipped when not connected, and errors are ignored.
        PairedService service = current;
        if (service == null || !service.ready) return;
        execute(bridge -> { bridge.setTyping(chatID); return ""; }, (value, error) -> {});
    }

    static PairedStore sharedStore() {
        // Null without a running service; the store is closed in onDestroy.
        PairedService service = current;
        return service == null ? null : service.store;
    }

    // Removes a chat's notification; a bubble is put away or quieted instead of cancelled.
    static void clearNotification(Context context, String id) {
        // A chat without a bubble just has its notification cancelled. For a bubble, one on screen
        // is handed to ChatBubbles.putAway, one not away by ChatBubbles.away is re-posted with its
        // notification suppressed, and the bubble itself stays.
        PairedService service = current;
        if (service != null) {
            synchronized (service.notified) { service.notified.remove(id); }
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Nudges.cancel(context, id);
        for (StatusBarNotification active : notifications.getActiveNotifications()) {
            if (!("chat:" + id).equals(active.getTag())
                    || (active.getNotification().flags & Notification.FLAG_BUBBLE) == 0) continue;
            if (id.equals(ChatBubbles.onScreen())) {
                ChatBubbles.putAway(context, active, id);
                return;
            }
            if (!ChatBubbles.away(id)) quietBubble(context, notifications, active);
            return;
        }
        notifications.cancel("chat:" + id, 1);
    }

    // Re-posts a bubble with its notification suppressed, keeping the rest of its metadata.
    private static void quietBubble(Context context, NotificationManager notifications,
            StatusBarNotification active) {
        // Does nothing if the bubble is already suppressed; otherwise it rebuilds the metadata
        // from the shortcut or intent and icon, keeps height and delete intent, and re-posts
        // silently with auto-expand off.
        try {
            Notification notification = active.getNotification();
            Notification.BubbleMetadata bubble = notification.getBubbleMetadata();
            if (bubble == null || bubble.isNotificationSuppressed()) return;
            Notification.BubbleMetadata.Builder quiet;
            if (bubble.getShortcutId() != null) quiet = new Notification.BubbleMetadata.Builder(bubble.getShortcutId());
            else quiet = new Notification.BubbleMetadata.Builder(
                bubble.getIntent(), bubble.getIcon());
            if (bubble.getDesiredHeight() > 0) quiet.setDesiredHeight(bubble.getDesiredHeight());
            if (bubble.getDeleteIntent() != null) quiet.setDeleteIntent(bubble.getDeleteIntent());
            quiet.setAutoExpandBubble(false).setSuppressNotification(true);
            notifications.notify(active.getTag(), active.getId(),
                Notification.Builder.recoverBuilder(context, notification)
                    .setBubbleMetadata(quiet.build()).setOnlyAlertOnce(true).build());
        } catch (Exception ignored) {}
    }

    // Empty on success, else the reason to show.
    static String showBubble(Context context, String id) {
        // Returns a message for the first unmet condition: notification permission, bubbles
        // allowed (the bubble settings page is opened too), a running service, and a chat whose
        // name may be shown. Otherwise it posts the chat as an expanded bubble and returns "".
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            return "Allow Message Center notifications first; bubbles are a kind of notification.";
        if (!notifications.areBubblesEnabled() || notifications.getBubblePreference()
                == NotificationManager.BUBBLE_PREFERENCE_NONE) {
            try { context.startActivity(new Intent(
                Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE,
                    context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) {}
            return "Turn on bubbles for Message Center (and in your phone's notification settings), then try again.";
        }
        PairedService service = current;
        if (service == null) return "Connect to Google Messages first, then try again.";
        if (!NotificationPrivacy.showName(context, id))
            return "Bubbles show the chat's name and photo, so they're off while this chat's notifications show nothing. "
                + "Change it in this chat's Details, or in Settings → Notifications.";
        service.postConversation(id, null, true, true);
        return "";
    }

    // Installs the sent file as the cached full attachment, so it need not be downloaded again.
    static void keepSentCopy(Context context, MediaOutbox outbox, JSONObject message) {
        // Uses the first media part for which MediaCache.hasFull is true, and stops if its cache
        // file already exists. The sent file is hard-linked, or copied when linking fails, to a
        // ".sent" temporary beside the target, removed beforehand so the link cannot clash, then
        // renamed into place.
        List<JSONObject> media = PairedProtocol.media(message);
        if (media.isEmpty()) return;
        File sent = outbox.sentFile(message);
        if (sent == null) return;
        for (JSONObject candidate : media) {
            if (!MediaCache.hasFull(candidate)) continue;
            File target = MediaCache.file(context, candidate, false);
            if (target.isFile()) return;
            File temporary = new File(target.getPath() + ".sent");
            temporary.delete();
            try {
                try { Os.link(sent.getPath(), temporary.getPath()); }
                catch (Exception unsupported) {
                    Files.copy(sent.toPath(), temporary.toPath());
                }
                // Installed by rename, so no reader sees a partial file.
                if (!temporary.renameTo(target)) temporary.delete();
            } catch (Exception failure) {
                temporary.delete();
                Diagnostics.note("Couldn't keep the sent attachment: "
                    + failure.getClass().getSimpleName());
            }
            return;
        }
    }

    static boolean restoreBubble(String id) {
        // Returns false only when no service runs. With a stored chat whose name may be shown, the
        // notification is re-posted as a resumed bubble, which suppresses the notification and
        // passes the on-screen check.
        PairedService service = current;
        if (service == null || service.store == null) return false;
        if (service.store.chat(id) != null && NotificationPrivacy.showName(service, id)) {
            service.postConversation(id, null, true, false, true);
        }
        return true;
    }
}
