/*
 * Plain-rule tests for planned texts and chat details. They cover arrival and leave watches with
 * their deadlines, snooze-until-quiet, notification privacy overrides, read-receipt states,
 * contact ranking and insertion, and nicknames. Each case calls static rules or small settings
 * objects directly under Robolectric, so preferences are real but no screen is built.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a chat's details and its planned texts rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void arrivalWatchesSendOnTheRightCrossingOnly() {
        // Started at the place, an arrive text waits for a leave-then-enter.
        String state = ArrivalPlan.startState(20, ArrivalPlan.RADIUS_M);
        assertEquals(ArrivalPlan.AWAY_FIRST, state);
        assertFalse(ArrivalPlan.sends(state, true));
        // Reporting "not there" moves the state on, and only after that does an arrival send.
        state = ArrivalPlan.after(state, false);
        assertTrue(ArrivalPlan.sends(state, true));
        // A leave text started far away waits until you have been there; unmeasured starts armed.
        assertEquals(ArrivalPlan.AWAY_FIRST, ArrivalPlan.startState(5_000, ArrivalPlan.RADIUS_M, true));
        assertEquals(ArrivalPlan.ARMED, ArrivalPlan.startState(-1, ArrivalPlan.RADIUS_M, true));
        // Armed, being away (false) sends the leave text.
        assertTrue(ArrivalPlan.sends(ArrivalPlan.ARMED, false, true));
        // 190 m counts as being there for RADIUS_M.
        assertTrue(ArrivalPlan.there(190, ArrivalPlan.RADIUS_M));
        // The place name is trimmed before it goes into the default text.
        assertEquals("Made it home!", ArrivalPlan.defaultText(" Home "));
        assertEquals("Not at Office yet, running late.", ArrivalPlan.defaultLateText("Office"));
    }

    @Test public void deadlinesRollToTomorrowAndKeepTheWatchAlive() {
        TimeZone zone = TimeZone.getTimeZone("UTC");
        // 18:30 UTC on day zero, in milliseconds.
        long sixThirty = 18 * 3_600_000L + 30 * 60_000L;
        // 18:00 has already passed at 18:30, so the deadline rolls to 18:00 the next day: 18 h +
        // 24 h.
        assertEquals(18 * 3_600_000L + 86_400_000L, ArrivalPlan.deadline(sixThirty, zone, 18, 0));
        // 19:00 is still ahead, so it stays on the same day.
        assertEquals(19 * 3_600_000L, ArrivalPlan.deadline(sixThirty, zone, 19, 0));
        long deadline = 30 * 3_600_000L;
        // With a start of 0 and false, the watch expires 12 hours after the deadline: 30 h + 12 h
        // = 42 h.
        assertEquals(deadline + 12 * 3_600_000L, ArrivalPlan.expires(0, false, deadline));
        assertTrue(ArrivalPlan.late(deadline, deadline, 0, false, false));
        // The same time with 5 instead of 0 as the third argument is not late.
        assertFalse(ArrivalPlan.late(deadline, deadline, 5, false, false));
        // A Long.MAX_VALUE expiry is never reached from time 0.
        assertFalse(ArrivalPlan.expired(0, Long.MAX_VALUE));
    }

    @Test public void snoozeUntilQuietMovesWithActivityAndAnExplicitSnoozeEndsIt() {
        ChatSettings settings = new ChatSettings(app);
        settings.snoozeUntilQuiet("s");
        long first = settings.snoozedUntil("s");
        assertTrue(settings.untilQuiet("s"));
        // Activity may push the snooze end later but never earlier.
        settings.activity("s");
        assertTrue(settings.snoozedUntil("s") >= first);
        // An explicit snooze replaces the until-quiet mode.
        settings.setSnooze("s", System.currentTimeMillis() + 60_000);
        assertFalse(settings.untilQuiet("s"));
        // A snooze time of 0 clears it.
        settings.setSnooze("s", 0);
        assertFalse(settings.snoozed("s"));
    }

    @Test public void privacyOverridesAndReceiptStates() throws Exception {
        NotificationPrivacy.set(app, NotificationPrivacy.NAME);
        NotificationPrivacy.setOwn(app, "a", NotificationPrivacy.ALL);
        // An unknown mode such as "bogus" still counts as an override, yet it does not show text.
        NotificationPrivacy.setOwn(app, "b", "bogus");
        assertTrue(NotificationPrivacy.showText(app, "a"));
        assertFalse(NotificationPrivacy.showText(app, "b"));
        assertEquals(2, NotificationPrivacy.ownCount(app));
        // An empty mode removes the override, so chat "a" falls back to the global NAME label.
        NotificationPrivacy.setOwn(app, "a", "");
        assertEquals("Name only", NotificationPrivacy.label(NotificationPrivacy.mode(app, "a")));
        org.json.JSONObject rcs = new org.json.JSONObject().put("kind", "RCS").put("submitted", false).put("error", "");
        // The receipt states follow from the arguments: first flag false gives "off", SMS kind
        // "sms", count 0 "google_off", third flag false "waiting", and a non-empty error
        // "retrying".
        assertEquals("off", ReadReceiptQueue.state(rcs, false, true, 1));
        assertEquals("sms", ReadReceiptQueue.state(new org.json.JSONObject().put("kind", "SMS"), true, true, 1));
        assertEquals("google_off", ReadReceiptQueue.state(rcs, true, true, 0));
        assertEquals("waiting", ReadReceiptQueue.state(rcs, true, false, 1));
        // put changes rcs in place, adding the error.
        assertEquals("retrying", ReadReceiptQueue.state(rcs.put("error", "x"), true, true, 1));
    }

    @Test public void contactsAreRankedAndInsertedAsText() {
        // Scores: a prefix of the first word is 0, of a later word 1, a digit match in the number
        // 3, and no match -1.
        assertEquals(0, ContactSearch.score("priya shah", "", "+1 650", "pri", ""));
        assertEquals(1, ContactSearch.score("priya shah", "", "+1 650", "sha", ""));
        assertEquals(3, ContactSearch.score("priya shah", "", "+1 650-555", "650", "650"));
        assertEquals(-1, ContactSearch.score("priya shah", "", "+1 650", "zed", ""));
        assertEquals("+1 555: Ann, work", ContactText.of("+1 555", "Ann", "work"));
        // The number is left out when it only repeats the name shown.
        assertEquals("1555", ContactText.of("+1 555", "1555", ""));
        // A sender name with no digits is kept.
        assertEquals("BANK: Alerts", ContactText.of("BANK", "Alerts", ""));
        // Inserting "X" at position 1 of "ab" sets it on its own line; the cursor lands at 3, just
        // after X.
        ContactText.Inserted done = ContactText.insert("ab", 1, 1, "X");
        assertEquals("a\nX\nb", done.text);
        assertEquals(3, done.cursor);
        // Two names are listed and the other three are counted.
        assertEquals("Also in A, B and 3 more", WhoIsThis.alsoIn(List.of("A", "B", "C", "D", "E")));
        // The nickname is trimmed, and a formatted number and its bare digits find the same entry.
        Nicknames.set(app, "+1 (650) 555-0101", "  Al ");
        assertEquals("Al", Nicknames.get("6505550101"));
        // A blank nickname removes it, including for the +1 form of the number.
        Nicknames.set(app, "6505550101", " ");
        assertEquals("", Nicknames.get("+16505550101"));
    }
}
