/*
 * Checks when the reply nudge for a chat is armed and what clears it, using Robolectric's shadow
 * alarm and notification managers. Every test starts from the same setup: chat c1 holds an
 * incoming question two hours old, nudges repeat every 30 minutes, and local time is
 * mid-afternoon. Tests call Nudges.reschedule and fire the armed alarm by sending its
 * PendingIntent. They then settle, so the receiver's background thread finishes before the test
 * reads notifications and the next alarm.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The "needs a reply" nudges: when one is due, and what stops it. */
@RunWith(RobolectricTestRunner.class)
public class NudgesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that restore can put back the zone, which waiting changes for the whole JVM.
     */
    final TimeZone zone = TimeZone.getDefault();
    PairedStore store;
    /**
     * Read once per test instance, so the question's age and every alarm bound share one reference
     * time.
     */
    long now = System.currentTimeMillis();

    @Before public void waiting() throws Exception {
        // Mid-afternoon wherever CI runs, so quiet hours never move the nudge.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 14 minus the UTC hour, so the local hour is 14: at 20:00 UTC the zone is
        // GMT-06:00, and at 02:00 UTC it is GMT+12:00. The format %+03d always writes a sign and
        // two digits, as in +00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - hour)));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit writes synchronously, so the 30-minute interval is in place before the store or
        // Nudges reads it.
        app.getSharedPreferences("paired", 0).edit().putInt("nudge_minutes", 30).commit();
        store = new PairedStore(app);
        // Participant 1 is marked isMe and participant 2 carries Alex's number; message() takes
        // one of these ids as the sender.
        store.chat(new JSONObject().put("conversationID", "c1").put("name", "Alex").put("status", "ACTIVE")
                .put("participants", new JSONArray()
                        .put(new JSONObject().put("ID", new JSONObject().put("participantID", "1")).put("isMe", true))
                        .put(new JSONObject().put("ID", new JSONObject().put("participantID", "2").put("number", "+16505550101")))));
        // The question is two hours old, four 30-minute intervals back, so a nudge is already
        // overdue when each test starts.
        JSONObject question = message("m1", "2", "INCOMING_COMPLETE", "Dinner tonight?", now - 2 * 3_600_000L);
        store.message(question, store.snapshot(), false);
        // Nudges is told of the incoming question on its own, apart from the store.
        Nudges.arrived(app, question);
    }

    @After public void restore() { store.close(); TimeZone.setDefault(zone); }

    static JSONObject message(String id, String from, String status, String text, long at) throws Exception {
        // timestamp holds the given millisecond time times 1000; every message belongs to c1 and
        // carries its text as a single messageContent.
        return new JSONObject().put("messageID", id).put("conversationID", "c1").put("participantID", from)
                .put("timestamp", at * 1000).put("messageStatus", new JSONObject().put("status", status))
                .put("messageInfo", new JSONArray().put(new JSONObject().put("messageContent", new JSONObject().put("content", text))));
    }

    ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    /**
     * Finds the nudge by its tag "nudge:c1"; null means none is showing.
     */
    StatusBarNotification nudge() {
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if ("nudge:c1".equals(s.getTag())) return s;
        return null;
    }

    /** Android fires the armed alarm; the receiver checks on its own thread. */
    void fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("an alarm is armed", alarm);
        // Sends the PendingIntent held by the shadow alarm manager, as the alarm going off would.
        alarm.operation.send();
        settle();
    }

    /** Delivers the broadcast, then waits for the receiver's "nudges" thread to finish. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 10 ms for at most 1000 tries, about ten seconds, while any live thread is
        // named "nudges"; the idle after it delivers what that thread posted to the main looper.
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("nudges")); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aWaitingChatIsNudgedWhenDueAndDoneEndsIt() throws Exception {
        Nudges.reschedule(app);
        // Due at once, because the question is older than one 30-minute interval.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime <= now);
        fire();
        Notification n = nudge().getNotification();
        assertEquals("Alex is waiting for your reply", n.extras.getString(Notification.EXTRA_TITLE));
        // The next one waits a whole interval.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 29 * 60_000L);
        // actions[0] is Done: it cancels the nudge, records a dismissal time, broadcasts CHANGED
        // and leaves no alarm armed.
        n.actions[0].actionIntent.send();
        settle();
        assertNull(nudge());
        assertTrue(new ChatSettings(app).replyDismissed("c1") > 0);
        // An open screen hears of it.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PairedService.CHANGED.equals(i.getAction())));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void laterWaitsAndAReplyStopsIt() throws Exception {
        Nudges.reschedule(app);
        fire();
        // actions[1] is Later: the nudge goes away and the next alarm moves at least 29 minutes
        // on.
        nudge().getNotification().actions[1].actionIntent.send();
        settle();
        assertNull(nudge());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 29 * 60_000L);
        // A snooze of 0 lifts the Later snooze, so only the reply below can explain the missing
        // alarm.
        new ChatSettings(app).snoozeReply("c1", 0);
        // An outgoing message from participant 1, one minute old and so newer than the question,
        // counts as the reply.
        store.message(message("m2", "1", "OUTGOING_DELIVERED", "Yes!", now - 60_000), store.snapshot(), false);
        Nudges.reschedule(app);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void atMostThreeNudgesForOneMessage() throws Exception {
        // Seeds Nudges' own record for c1: two nudges since the question's time, the last an hour
        // ago, so the firing below makes the third.
        app.getSharedPreferences("nudges", 0).edit().putString("c1",
                new JSONObject().put("since", now - 2 * 3_600_000L).put("count", 2).put("last", now - 3_600_000L).toString()).commit();
        Nudges.reschedule(app);
        fire();
        assertNotNull(nudge());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void nothingWhileOffOrAfterDismissing() throws Exception {
        // An interval of 0 turns nudges off.
        app.getSharedPreferences("paired", 0).edit().putInt("nudge_minutes", 0).commit();
        Nudges.reschedule(app);
        assertNull(alarms().peekNextScheduledAlarm());
        app.getSharedPreferences("paired", 0).edit().putInt("nudge_minutes", 30).commit();
        // Dismissed at now, which is after the question, so the waiting chat stays quiet.
        new ChatSettings(app).dismissReply("c1", now);
        Nudges.reschedule(app);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
