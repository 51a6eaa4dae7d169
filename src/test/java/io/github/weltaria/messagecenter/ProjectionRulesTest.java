/*
 * Plain JUnit tests for the text rules behind the inbox and thread. ReactionParser reads worded
 * and emoji reaction notices and rejects lookalikes, NotificationContent turns raw notification
 * text into previews and titles, and ConversationProjector.apply rewrites a message list in place.
 * The projector attaches reactions to their original, hides the notices, adds context notes for
 * replies or missing and ambiguous originals, and flags redaction. thread() builds that list from
 * sender and text pairs.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The text rules the inbox and thread rest on: reactions, replies and redaction. */
public class ProjectionRulesTest {

    /**
     * Arguments alternate sender and text; an odd count throws ArrayIndexOutOfBoundsException at i
     * + 1.
     */
    static List<ConversationProjector.Message> thread(String... senderAndText) {
        List<ConversationProjector.Message> out = new ArrayList<>();
        for (int i = 0; i < senderAndText.length; i += 2) {
            ConversationProjector.Message m = new ConversationProjector.Message();
            m.sender = senderAndText[i];
            m.text = senderAndText[i + 1];
            out.add(m);
        }
        return out;
    }

    @Test public void reactionParserReadsWordedAndEmojiForms() {
        // A worded reaction in curly quotes gives its emoji and the quoted text.
        ReactionParser.Reaction r = ReactionParser.parse("Disliked “Pizza”");
        assertEquals("👎", r.emoji);
        assertEquals("Pizza", r.quote);
        assertFalse(r.removed);
        // A removal names the reaction it undoes, so "a like" maps to 👍 with removed set.
        assertEquals("👍", ReactionParser.parse("Removed a like from \"Pizza\"").emoji);
        assertTrue(ReactionParser.parse("Removed a like from \"Pizza\"").removed);
        assertEquals("😂", ReactionParser.parse("Reacted 😂 to ‘joke’").emoji);
        // A skin-tone modifier stays part of the emoji.
        assertEquals("👍🏽", ReactionParser.parse("👍🏽 to \"ok\"").emoji);
        assertTrue(ReactionParser.parse("Removed 🎉 from “party”").removed);
        assertEquals("⭐", ReactionParser.parse("Reacted ⭐ to “goal”").emoji);
        assertEquals("▶️", ReactionParser.parse("▶️ to “song”").emoji);
        // Stray format characters and no-break spaces do not hide a reaction.
        assertEquals("❤️", ReactionParser.parse("Loved\u00a0“hi\u200b”").emoji);
    }

    @Test public void reactionParserRejectsLookalikes() {
        // Opening and closing quotes must be of the same kind.
        assertNull(ReactionParser.parse("Loved “mixed quotes\""));
        // A plain word before "to" is not an emoji, so it is rejected.
        assertNull(ReactionParser.parse("Bob to “the shop”"));
        // An emoji with "from" needs "Removed" in front.
        assertNull(ReactionParser.parse("😂 from “joke”"));
        assertNull(ReactionParser.parse("Loved it"));
        assertNull(ReactionParser.parse(null));
        // Emoji compare equal with or without the variation selector, and null never matches.
        assertTrue(ReactionParser.sameEmoji("❤️", "❤"));
        assertFalse(ReactionParser.sameEmoji("❤️", null));
        // uniqueMatch returns the index of the only match; two equal candidates give -1.
        assertEquals(1, ReactionParser.uniqueMatch("👍", Arrays.asList("❤️", "👍")));
        assertEquals(-1, ReactionParser.uniqueMatch("👍", Arrays.asList("👍", "👍")));
    }

    @Test public void notificationContentOrdersRedactionReactionReply() {
        // Redaction is matched ignoring case and outer spaces, but the phrase must be exact: a
        // trailing "!" fails.
        assertTrue(NotificationContent.isRedacted("  Sensitive Content Hidden "));
        assertFalse(NotificationContent.isRedacted("sensitive content hidden!"));
        assertEquals("Android withheld this notification’s contents",
                NotificationContent.preview("Notification content hidden"));
        // The reaction check comes first, so a reaction quoting a reply notice is still a
        // reaction.
        assertEquals("New reaction ❤️", NotificationContent.preview("Loved “Replied to a message: x”"));
        assertEquals("Reaction removed 👍", NotificationContent.preview("Removed a like from “x”"));
        assertEquals("Reply: on my way", NotificationContent.preview("Replied to a message: on my way"));
        // A reply notice with nothing after it is left as it is.
        assertEquals("Replied to a message: ", NotificationContent.preview("Replied to a message: "));
        assertEquals("Alex", NotificationContent.title("Alex", "hi"));
        // A blank title over redacted text gets the Android-hidden title; a null title falls back
        // to "Conversation".
        assertEquals("Content hidden by Android", NotificationContent.title(" ", "sensitive content hidden"));
        assertEquals("Conversation", NotificationContent.title(null, "hi"));
    }

    @Test public void projectorAttachesReactionToTheOneMatchAndHidesIt() {
        List<ConversationProjector.Message> t = thread("You", "Dinner?", "Alex", "Loved “Dinner?”",
                "Alex", "Removed a heart from “Dinner?”", "Sam", "Liked “Dinner?”");
        // One sender's heart is cancelled by its removal, so only the like from the other sender
        // remains on the first message.
        ConversationProjector.apply(t);
        assertEquals("👍", t.get(0).reactions.get("Sam"));
        assertFalse(t.get(0).reactions.containsKey("Alex"));
        // Each reaction notice is hidden once it is attached.
        assertTrue(t.get(1).hidden && t.get(2).hidden && t.get(3).hidden);
        // Running again rebuilds the same view from the source texts.
        ConversationProjector.apply(t);
        assertEquals(1, t.get(0).reactions.size());
        // The text is rebuilt from the source texts each run, so a second apply gives the same
        // single reaction and the original text.
        assertEquals("Dinner?", t.get(0).text);
    }

    @Test public void projectorShowsQuoteWhenOriginalIsMissingOrAmbiguous() {
        List<ConversationProjector.Message> t = thread("You", "ok", "You", "ok", "Alex", "Liked “ok”",
                "Alex", "Removed a like from “lost”", "Sam", "Laughed at “gone”");
        // Two equal "ok" messages make the like ambiguous, a removal quoting "lost" finds nothing,
        // and a reaction quoting "gone" finds no original.
        ConversationProjector.apply(t);
        assertTrue(t.get(2).contextOnly);
        assertEquals("Quoted in a reaction · more than one original matches", t.get(2).contextNote);
        assertEquals("ok", t.get(2).text);
        // An unmatched removal becomes a visible event line.
        assertEquals("Alex removed 👍", t.get(3).reactionEvent);
        // With no original, the reaction is shown on its own notice, with a note saying so.
        assertEquals("😂", t.get(4).reactions.get("Sam"));
        assertEquals("Quoted in a reaction · original message wasn’t captured", t.get(4).contextNote);
    }

    @Test public void projectorUnwrapsRepliesAndMarksRedaction() {
        List<ConversationProjector.Message> t = thread("Alex", "Replied to a message: sure",
                "Alex", "Sensitive notification content hidden", "Sam", "Loved “sure”");
        // The reply prefix is stripped from the text, and redacted notices are flagged.
        ConversationProjector.apply(t);
        assertEquals("sure", t.get(0).text);
        assertEquals("Reply · original message not included by Google Messages", t.get(0).contextNote);
        assertTrue(t.get(1).redacted);
        // A reaction matches the reply notice as it was sent, not its unwrapped text.
        assertTrue(t.get(2).contextOnly);
    }
}
