/*
 * Tests for what the listener keeps of a notification and how MessageStore holds it. Listener
 * tests post notifications through helpers inherited from ListenerHost, then open a fresh
 * MessageStore to read what was written. Store tests call add directly, or write rows through raw
 * SQL, to check echo confirmation, pruning and upgrades. Every store is opened in
 * try-with-resources, so it is closed even when an assertion fails.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What MessageListener keeps of a notification, and how MessageStore holds and prunes it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest extends ListenerHost {

    /**
     * Both the notification id and the key come from key, so two calls with the same key describe
     * the same notification. The post time is the current time, which keeps the message inside the
     * store's age window.
     */
    static StatusBarNotification plain(String pkg, String key, Notification n) {
        return new StatusBarNotification(pkg, pkg, key.hashCode(), key, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * Three notifications are posted but only one thread is expected. The one from another package
     * and the group summary are dropped. The group conversation's text is taken from its
     * BigTextStyle, "the long text", rather than from its content text "short". It has no sender,
     * so the placeholder sender is expected and the message counts as incoming.
     */
    @Test public void listenerSkipsOtherAppsAndSummariesAndFallsBackToBigText() throws Exception {
        Notification other = notification("x", "Spam", "Spam", "buy now").getNotification();
        post(plain("com.example.other", "o", other));
        Notification summary = new Notification.Builder(app, "c").setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup("g").setGroupSummary(true).setContentTitle("2 chats").setContentText("new").build();
        post(plain(GM, "summary", summary));
        Notification group = new Notification.Builder(app, "c").setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle("Team").setContentText("short").setStyle(new Notification.BigTextStyle().bigText("the long text"))
                .build();
        group.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true);
        post(plain(GM, "team", group));
        try (MessageStore store = new MessageStore(app)) {
            List<MessageStore.ThreadInfo> threads = store.threads("");
            assertEquals(1, threads.size());
            MessageStore.Message m = store.messages(threads.get(0).id).get(0);
            assertEquals("the long text", m.text);
            assertEquals("Sender not provided by Google Messages", m.sender);
            assertFalse(m.outgoing);
        }
    }

    /**
     * The helper's fourth argument, "me", is expected to mark the message as outgoing with sender
     * "You". The replay returns true only while the listener is connected, and settle runs before
     * the store is read. After a disconnect, both the replay and canReply report false.
     */
    @Test public void listenerTellsOwnMessagesByPersonKeyAndReplaysShowingOnes() throws Exception {
        shadowOf(listener).addActiveNotification(notification("s1", "Alex", "me", "from my phone"));
        assertTrue(MessageListener.refreshCurrentNotifications());
        settle();
        try (MessageStore store = new MessageStore(app)) {
            MessageStore.Message m = store.messages("shortcut:s1").get(0);
            assertTrue(m.outgoing);
            assertEquals("You", m.sender);
        }
        listener.onListenerDisconnected();
        assertFalse(MessageListener.refreshCurrentNotifications());
        assertFalse(MessageListener.canReply("shortcut:s1"));
    }

    /**
     * Seven adds are expected to leave four rows. The blank body is dropped and the repeated
     * "same" is kept once. The "yo" echo 60 s after its submission adds no row. The "hi" echo 200
     * s later stays a row of its own, since the test expects only a recent echo to confirm.
     */
    @Test public void storeConfirmsOnlyARecentMatchingEchoAndIgnoresRepeats() {
        try (MessageStore store = new MessageStore(app)) {
            long now = System.currentTimeMillis();
            store.add("t", "Alex", "You", "hi", now, true, "submitted");
            store.add("t", "Alex", "You", "hi", now + 200_000, true, "observed");
            store.add("t", "Alex", "You", "yo", now, true, "submitted");
            store.add("t", "Alex", "You", "yo", now + 60_000, true, "observed");
            store.add("t", "Alex", "Alex", "same", now, false, "observed");
            store.add("t", "Alex", "Alex", "same", now, false, "observed");
            store.add("t", "Alex", "Alex", "  ", now, false, "observed");
            List<MessageStore.Message> m = store.messages("t");
            assertEquals(4, m.size());
            assertEquals("submitted", m.get(0).status);
            assertEquals("observed", m.get(3).status);
        }
    }

    @Test public void storePrunesByAgeAndCountAndDropsEmptyThreads() {
        try (MessageStore store = new MessageStore(app)) {
            long now = System.currentTimeMillis();
            store.add("old", "Old", "Old", "recent", now - 1000, false, "observed");
            store.add("gone", "Gone", "Gone", "last words", now - 1000, false, "observed");
            SQLiteDatabase db = store.getWritableDatabase();
            // This moves "gone" back 91 days, so the add on the next line prunes it. Only "new"
            // and "old" are then left, newest first.
            db.execSQL("UPDATE messages SET time=? WHERE thread_id=?", new Object[]{now - 91L * 24 * 3600 * 1000, "gone"});
            store.add("new", "New", "New", "fresh", now, false, "observed");
            assertEquals(2, store.threads("").size());
            assertEquals("new", store.threads("").get(0).id);
            db.beginTransaction();
            // Writing the 5000 rows in one transaction avoids 5000 separate commits. Their times
            // start 80,000,000 ms (about 22 h) back, inside the age window, and are older than
            // "recent", so b0, b1 and b2 are the oldest rows in the store.
            for (int i = 0; i < 5000; i++) {
                ContentValues v = new ContentValues();
                v.put("id", "m" + i); v.put("thread_id", "old"); v.put("sender", "Old"); v.put("body", "b" + i);
                v.put("time", now - 80_000_000 + i); v.put("outgoing", 0); v.put("status", "observed");
                db.insert("messages", null, v);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            store.add("new", "New", "New", "fresher", now + 1, false, "observed");
            // 5003 held: the three oldest go.
            List<MessageStore.Message> old = store.messages("old");
            // "old" held 5001 rows and loses three, leaving 4998, which starts at b3.
            assertEquals(4998, old.size());
            assertEquals("b3", old.get(0).text);
            store.clear();
            assertTrue(store.threads("").isEmpty());
        }
    }

    /**
     * The store must throw instead of upgrading a schema it has no migration for.
     */
    @Test public void storeRefusesAnUpgradeWithoutMigration() {
        try (MessageStore store = new MessageStore(app)) {
            assertThrows(IllegalStateException.class, () -> store.onUpgrade(store.getWritableDatabase(), 1, 2));
        }
    }
}
