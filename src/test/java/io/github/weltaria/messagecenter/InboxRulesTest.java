/*
 * Checks the pure rules behind the paired inbox and conversation views: InboxOrder's timestamp
 * styles, separators, message runs and sort order; ChatSettings' unread and pin state; and
 * PairedProtocol's typing names. All times are built with at() in one fixed zone, so the day and
 * week boundaries under test do not depend on the host's zone. Chats are minimal JSON objects
 * holding only the fields these rules read.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the paired inbox and conversation rest on: order, times, runs, unread and pins. */
@RunWith(RobolectricTestRunner.class)
public class InboxRulesTest {
    static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * The month is 1-based here and shifted to Calendar's 0-based month; clear() zeroes seconds
     * and milliseconds, so each result is exact to the minute.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(ZONE);
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * The chat's timestamp field takes milliseconds times 1000.
     */
    static JSONObject chat(String id, long ms) throws Exception {
        return new JSONObject().put("conversationID", id).put("lastMessageTimestamp", ms * 1000);
    }

    @Test public void stampsGoFromTimeToWeekdayToDate() {
        long now = at(2026, 12, 16, 15, 0);
        // Any time on the same calendar day, even 00:01, gets a clock time.
        assertEquals(InboxOrder.Stamp.TIME, InboxOrder.stamp(at(2026, 12, 16, 0, 1), now, ZONE));
        // Six days back from midnight is still this week; seven is not.
        assertEquals(InboxOrder.Stamp.WEEKDAY, InboxOrder.stamp(at(2026, 12, 10, 0, 0), now, ZONE));
        // One minute before the six-day boundary, 23:59 on the 9th, falls to a month-and-day
        // stamp.
        assertEquals(InboxOrder.Stamp.MONTH_DAY, InboxOrder.stamp(at(2026, 12, 9, 23, 59), now, ZONE));
        // A later day (a phone clock ahead) is not this week.
        assertEquals(InboxOrder.Stamp.MONTH_DAY, InboxOrder.stamp(at(2026, 12, 18, 9, 0), now, ZONE));
        // A time in an earlier year gets the full date.
        assertEquals(InboxOrder.Stamp.FULL_DATE, InboxOrder.stamp(at(2025, 12, 31, 9, 0), now, ZONE));
    }

    @Test public void separatorsAndRuns() {
        // With no previous time (0), a separator is always shown.
        assertTrue(InboxOrder.separator(0, at(2026, 12, 16, 10, 0), ZONE));
        // Crossing midnight needs a separator even 20 minutes apart; within one day, 59 minutes
        // apart needs none, while a full hour does.
        assertTrue(InboxOrder.separator(at(2026, 12, 15, 23, 50), at(2026, 12, 16, 0, 10), ZONE));
        assertFalse(InboxOrder.separator(at(2026, 12, 16, 10, 0), at(2026, 12, 16, 10, 59), ZONE));
        assertTrue(InboxOrder.separator(at(2026, 12, 16, 10, 0), at(2026, 12, 16, 11, 0), ZONE));
        long t = at(2026, 12, 16, 10, 0);
        // As the screen calls it: the older message, then the newer one as previous.
        assertTrue(InboxOrder.grouped(false, "2", t, false, "2", t + 120_000));
        // The same sender two minutes apart groups. Thirty minutes apart, another sender id, an
        // outgoing message next to an incoming one, or zero times each break the run.
        assertFalse(InboxOrder.grouped(false, "2", t, false, "2", t + 30 * 60_000));
        assertFalse(InboxOrder.grouped(false, "2", t, false, "3", t));
        assertFalse(InboxOrder.grouped(true, "1", t, false, "1", t));
        assertFalse(InboxOrder.grouped(false, "2", 0, false, "2", 0));
    }

    @Test public void pinnedFirstThenNewestAndTheLocalPinWins() throws Exception {
        ChatSettings settings = new ChatSettings(RuntimeEnvironment.getApplication());
        JSONObject old = chat("a", 1_000_000_000_000L), newer = chat("b", 1_000_000_100_000L),
                relayPinned = chat("c", 1_000_000_000_500L).put("pinned", true);
        // settings::pinned supplies the local pin for each chat id. With nothing set locally, the
        // relay's "pinned" flag puts c first, and the rest follow newest first, so b comes before
        // a.
        List<JSONObject> order = InboxOrder.sort(List.of(old, newer, relayPinned), settings::pinned);
        assertEquals("c", order.get(0).optString("conversationID"));
        assertEquals("b", order.get(1).optString("conversationID"));
        // An unpin here beats the phone's pin; a pin here lifts an unpinned chat.
        settings.setPinned("c", false);
        settings.setPinned("a", true);
        // After the local unpin of c and pin of a, a is the only pinned chat and leads, then b,
        // whose time 1_000_000_100_000 beats c's 1_000_000_000_500.
        order = InboxOrder.sort(List.of(old, newer, relayPinned), settings::pinned);
        assertEquals(List.of("a", "b", "c"), List.of(order.get(0).optString("conversationID"),
                order.get(1).optString("conversationID"), order.get(2).optString("conversationID")));
    }

    @Test public void unreadOnlyForWhatWasNotSeenHereOrWhenMarked() throws Exception {
        ChatSettings settings = new ChatSettings(RuntimeEnvironment.getApplication());
        long ms = 1_700_000_000_000L;
        JSONObject chat = chat("u", ms).put("unread", true);
        assertTrue(settings.unread(chat));
        // Marking the chat seen at its own timestamp clears unread, even though the relay still
        // flags it.
        settings.markSeen("u", ms);
        assertFalse(settings.unread(chat));
        // Seen never moves back, and a newer message is unread again.
        settings.markSeen("u", ms - 5);
        assertEquals(ms, settings.seen("u"));
        assertTrue(settings.unread(chat("u", ms + 1).put("unread", true)));
        // A manual unread mark wins even when the relay's flag is false.
        settings.setMarkedUnread("u", true);
        assertTrue(settings.unread(chat.put("unread", false)));
    }

    @Test public void typingNamesSkipMeAndNameOnce() throws Exception {
        JSONObject group = new JSONObject().put("isGroupChat", true).put("participants", new JSONArray()
                .put(new JSONObject().put("ID", new JSONObject().put("participantID", "1").put("number", "+16505550100")).put("isMe", true))
                .put(new JSONObject().put("ID", new JSONObject().put("participantID", "2").put("number", "+16505550101")).put("firstName", "Alex")));
        // Typing numbers are matched to participants across phone formats. The isMe participant's
        // number is dropped, and the two forms of the other number yield one name. An unmatched
        // number gives "Someone".
        assertEquals(List.of("Alex"), PairedProtocol.typingNames(group, List.of("(650) 555-0101", "+16505550100", "6505550101")));
        assertEquals(List.of("Someone"), PairedProtocol.typingNames(group, List.of("+19995550000")));
    }
}
