/*
 * Checks the outbox of unsent texts. Items persist, so a fresh Outbox on the same application sees
 * them. next hands out the oldest item still waiting. recover and arrived change or drop items by
 * their state and temporary id.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first item added goes out first. Once it is failed, next skips to the second, which
     * keeps its reply id, and once that one is sending, next returns null. The failure text stays
     * readable through forChat.
     */
    @Test public void itemsGoOutOldestFirstAndSurviveANewInstance() {
        Outbox outbox = new Outbox(app);
        JSONObject first = outbox.add("c1", "one", "");
        outbox.add("c2", "two", "m9");
        assertEquals("waiting", first.optString("state"));
        assertEquals("one", new Outbox(app).next().optString("text"));
        outbox.setState(first.optString("id"), "failed", "No signal");
        JSONObject next = new Outbox(app).next();
        assertEquals("two", next.optString("text"));
        assertEquals("m9", next.optString("reply"));
        assertEquals("No signal", outbox.forChat("c1").get(0).optString("error"));
        outbox.setState(next.optString("id"), "sending", "");
        assertNull(outbox.next());
        outbox.remove(first.optString("id"));
        assertTrue(outbox.forChat("c1").isEmpty());
    }

    /**
     * An item left sending, as after the process dies mid-send, becomes unsure on recovery, so
     * next passes it over; waiting items keep their state.
     */
    @Test public void recoverMarksInterruptedSendsUnsure() {
        Outbox outbox = new Outbox(app);
        String sending = outbox.add("c", "maybe sent", "").optString("id");
        outbox.add("c", "still waiting", "");
        outbox.setState(sending, "sending", "");
        new Outbox(app).recover();
        assertEquals("unsure", outbox.forChat("c").get(0).optString("state"));
        assertEquals("waiting", outbox.forChat("c").get(1).optString("state"));
        assertEquals("still waiting", outbox.next().optString("text"));
    }

    /**
     * arrived matches on the tmpID recorded by sent, not on the messageID: an unknown tmpID
     * returns false and keeps the item.
     */
    @Test public void arrivedRemovesOnlyTheSentCopy() throws Exception {
        Outbox outbox = new Outbox(app);
        String id = outbox.add("c", "hello", "").optString("id");
        outbox.sent(id, "tmp_42");
        assertFalse(outbox.arrived(new JSONObject().put("messageID", "other").put("tmpID", "tmp_7")));
        assertEquals(1, outbox.forChat("c").size());
        assertTrue(outbox.arrived(new JSONObject().put("messageID", "m1").put("tmpID", "tmp_42")));
        assertTrue(outbox.forChat("c").isEmpty());
    }
}
