/*
 * Checks the rules behind the message menu, replies, send effects, the emoji picker and search
 * syntax. The emoji test reads the shipped asset file from the project path and a small inline
 * table. The reply test writes messages into a PairedStore on the Robolectric application and
 * closes it through try-with-resources. The other tests call static parsers with literal text and
 * compare the parts they return.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the message menu, replies, effects, the emoji picker and search rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    @Test public void theShippedCatalogFillsEveryTabAndRanksSearches() throws Exception {
        EmojiIndex index;
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        try (FileReader in = new FileReader("src/main/assets/emoji.tsv", StandardCharsets.UTF_8)) { index = EmojiIndex.read(in); }
        for (int category : EmojiIndex.CATEGORIES) assertFalse("category " + category, index.category(category).isEmpty());
        assertEquals("👍", index.search("thumbs up", 5).get(0).emoji);
        // Every word must match: no red things and no cars alone.
        for (EmojiIndex.Emoji e : index.search("red car", 20))
            assertTrue(e.name, (e.name + " " + String.join(" ", e.keywords)).contains("car"));
        // find maps an emoji with a skin-tone modifier back to its base entry, which lists five
        // skin variants.
        assertEquals("👋", index.find("👋🏽").emoji);
        assertEquals(5, index.find("👋").skins.length);
        // A malformed line is skipped, not fatal; a short one is ignored.
        EmojiIndex small = EmojiIndex.read(new StringReader("# head\n😀\t0\tx\tgrinning face\t\t\t\n😀\t0\t1\tgrinning face\tsmile\t\t\nshort\t0\n"));
        assertEquals(1, small.all().size());
        assertTrue(EmojiIndex.empty().search("smile", 5).isEmpty());
    }

    @Test public void searchSyntaxSplitsFiltersFromWords() {
        // from: takes a quoted value, has:photos sets photo, and last:7d gives 7 days; what
        // remains becomes the plain text.
        SmartText.Search s = SmartText.parseSearch("from:\"Alex M\" has:photos last:7d rent");
        assertEquals("Alex M", s.from);
        assertTrue(s.photo);
        assertEquals(7, s.days);
        assertEquals("rent", s.text);
        assertTrue(SmartText.hasFilters(s));
        // Incomplete filters stay words.
        SmartText.Search plain = SmartText.parseSearch("from: last:5 dinner");
        assertEquals("from: last:5 dinner", plain.text);
        assertFalse(SmartText.hasFilters(plain));
    }

    static JSONObject message(String id, long ms, String text) throws Exception {
        // As in the inbox tests, the timestamp is milliseconds times 1000.
        return new JSONObject().put("messageID", id).put("conversationID", "r").put("timestamp", ms * 1000)
                .put("messageStatus", new JSONObject().put("status", "INCOMING_COMPLETE"))
                .put("messageInfo", new JSONArray().put(new JSONObject().put("messageContent", new JSONObject().put("content", text))));
    }

    @Test public void aReplyFindsItsOriginalAndRefusesALaterOne() throws Exception {
        try (PairedStore store = new PairedStore(RuntimeEnvironment.getApplication())) {
            long t = 1_700_000_000_000L;
            store.message(message("a", t, "First"), 0, true);
            store.message(message("b", t + 1000, "Second"), 0, true);
            JSONObject reply = message("c", t + 2000, "Answer").put("replyMessage", new JSONObject().put("messageID", "a"));
            store.message(reply, 0, true);
            store.message(message("d", t + 3000, "Later"), 0, true);
            // replyTarget follows the messageID named in replyMessage.
            assertEquals("a", store.replyTarget(reply));
            // Candidates are earlier messages with a body, never the reply itself or later ones.
            assertEquals(2, store.replyCandidates(reply, "", 10).size());
            assertEquals("b", store.replyCandidates(reply, "sec", 10).get(0).optString("messageID"));
            try {
                // Linking to a later message throws IllegalArgumentException with a message meant
                // for the user.
                store.linkReply(reply, "d");
                throw new AssertionError("a later message was accepted");
            } catch (IllegalArgumentException refused) {
                assertEquals("Choose an earlier message in this conversation.", refused.getMessage());
            }
            // A reply that names nothing it can be matched by falls back to the one chosen by hand.
            JSONObject loose = message("e", t + 4000, "Replied to a message: ok").put("replyMessage", new JSONObject());
            store.message(loose, 0, true);
            // An empty replyMessage gives an empty target until linkReply sets one by hand.
            assertEquals("", store.replyTarget(loose));
            store.linkReply(loose, "b");
            assertEquals("b", store.replyTarget(loose));
        }
    }

    @Test public void effectFootersAreReadAndHidden() {
        // A trailing "(Sent with X)" footer naming a known effect is stripped from the text and
        // read as the effect. An unknown name such as "drum effect" leaves the text whole.
        Effects.Note sent = Effects.note("Thank you (Sent with Confetti)");
        assertEquals("Thank you", sent.text);
        assertEquals(Effects.CONFETTI, sent.effect);
        assertEquals("Sent with Invisible Ink".toLowerCase(), ("Sent with " + Effects.label(Effects.INK)).toLowerCase());
        assertEquals("Nice drum (sent with drum effect)", Effects.note("Nice drum (sent with drum effect)").text);
        assertEquals(Effects.BALLOONS, Effects.phrase("Happy b-day, congrats!"));
        assertTrue(Effects.fullScreen(Effects.BALLOONS));
        assertFalse(Effects.fullScreen(Effects.SLAM));
        // preview keeps only the footer, capitalised; text with no reply prefix has no fallback
        // body and gives null.
        assertEquals("Sent with invisible ink", Effects.preview("secret (sent with invisible ink)"));
        assertNull(ChatText.replyFallbackBody("Just text"));
    }
}
