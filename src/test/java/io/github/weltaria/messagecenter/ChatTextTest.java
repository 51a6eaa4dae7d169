/*
 * Tests for the static text helpers in ChatText. They cover one-time codes, reaction and reply
 * lines, link-preview metadata and titles, phone-number and name matching, and the address spans
 * used for maps. Each test checks inputs that should match together with look-alikes that should
 * not, so that loosening a rule fails here.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTextTest {

    /**
     * The code may come after its word, before "login code", with a hyphen inside, or behind a
     * "G-" prefix. A date or phone number later in the text must not be chosen over it.
     */
    @Test public void oneTimeCodeFindsTheCodeBesideItsWord() {
        assertEquals("482913", ChatText.oneTimeCode("Your verification code is 482913. Don't share it."));
        assertEquals("123-456", ChatText.oneTimeCode("WhatsApp code 123-456"));
        assertEquals("AB12CD", ChatText.oneTimeCode("Use AB12CD as your login code"));
        assertEquals("123456", ChatText.oneTimeCode("G-123456 is your Google verification code."));
        assertEquals("7731", ChatText.oneTimeCode("Your PIN: 7731 (expires Dec 16 2026)"));
        assertEquals("90210", ChatText.oneTimeCode("OTP 90210, call (650) 253-0000 if this wasn't you"));
    }

    /**
     * A non-match returns "", and so does null. Neither a word such as "code" or "Verify" nor a
     * nearby number is enough on its own: amounts, phone numbers, dates, tracking ids, times,
     * percentages and promo words like SAVE20 are all refused.
     */
    @Test public void oneTimeCodeLeavesAmountsNumbersDatesAndTrackingAlone() {
        assertEquals("", ChatText.oneTimeCode("Your code is ready: pay $1250.00 by 12/25"));
        assertEquals("", ChatText.oneTimeCode("Verify by calling (650) 253-0000"));
        assertEquals("", ChatText.oneTimeCode("Verify your order shipped on Dec 16 2026 via UPS 1Z999AA10123456784"));
        assertEquals("", ChatText.oneTimeCode("Enter the code at 10:30 or 1045pm, 15% off"));
        assertEquals("", ChatText.oneTimeCode("Use promo code SAVE20 today"));
        assertEquals("", ChatText.oneTimeCode("Meet at 4821 Elm"));
        assertEquals("", ChatText.oneTimeCode(null));
    }

    /**
     * With an empty sender the line starts with a space, hence the trim. A reaction needs a quoted
     * target, so "Loved it" gives null. A reply body is what follows the prefix, and is null when
     * it is empty or the prefix is missing.
     */
    @Test public void reactionLineAndReplyBodyFollowTheInboxForms() {
        assertEquals("New reaction ❤️", ChatText.reactionLine("", "Loved “dinner”").trim());
        assertEquals("Sam Reaction removed 👍", ChatText.reactionLine("Sam", "Removed a like from \"x\""));
        assertEquals("New reaction 😂", ChatText.reactionLine("", "Reacted 😂 to “joke”").trim());
        assertNull(ChatText.reactionLine("", "Loved it"));
        assertEquals("on my way", ChatText.replyFallbackBody("Replied to a message: on my way"));
        assertNull(ChatText.replyFallbackBody("Replied to a message: "));
        assertNull(ChatText.replyFallbackBody("on my way"));
    }

    /**
     * Attribute order does not matter and names are lower-cased. Entities are decoded, tags
     * stripped and whitespace collapsed. The first og:title wins over the later "second", and the
     * charset tag has no content, so only two entries remain.
     */
    @Test public void linkPreviewTextIsCleanedAndTitled() {
        Map<String, String> meta = ChatText.metaTags("<head><meta content='Tom &amp; Jerry <b>live</b>' property=\"OG:Title\">"
                + "<meta name=description content=\"  two\n lines \">"
                + "<meta property=\"og:title\" content=\"second\"><meta charset=utf-8></head>");
        assertEquals("Tom & Jerry live", meta.get("og:title"));
        assertEquals("two lines", meta.get("description"));
        assertEquals(2, meta.size());
        assertEquals("a < b", ChatText.clean(" a &lt; b&nbsp; "));
        assertEquals("Title", ChatText.previewTitle(" Title ", "Site", "https://x.org"));
        assertEquals("Site", ChatText.previewTitle("", "Site", "https://x.org"));
        assertEquals("example.com · my first post", ChatText.previewTitle("", "", "https://www.example.com/blog/my-first-post.html"));
        assertEquals("example.com", ChatText.previewTitle(null, null, "https://example.com/"));
        assertEquals("", ChatText.previewTitle("", "", "not a url"));
        assertEquals("www.example.com", ChatText.domain("https://www.example.com/a?b"));
        assertEquals("", ChatText.domain("mailto:someone"));
    }

    /**
     * sameNumber compares across formats, but two empty numbers never match. A ten-digit number is
     * normalized with +1 and one that is too short gives "". firstName leaves a phone number
     * whole. A mention must be a whole word, ignoring case, so "AL" matches "Al" while "Alex"
     * matches neither name.
     */
    @Test public void numbersAndNamesMatchAcrossFormats() {
        assertTrue(ChatText.sameNumber("+1 (650) 253-0000", "650.253.0000"));
        assertFalse(ChatText.sameNumber("", ""));
        assertFalse(ChatText.sameNumber("+1 650 253 0000", "+1 650 253 0001"));
        assertEquals("+16502530000", ChatText.normalizeNumber("(650) 253-0000"));
        assertEquals("+442071234567", ChatText.normalizeNumber("+44 20 7123 4567"));
        assertEquals("", ChatText.normalizeNumber("12"));
        assertEquals("16502530000", ChatText.digits("+1 (650) 253-0000"));
        assertEquals("Alex", ChatText.firstName(" Alex Morgan "));
        assertEquals("+1 650 253 0000", ChatText.firstName("+1 650 253 0000"));
        List<String> names = Arrays.asList("Al", "x");
        assertTrue(ChatText.mentions("hey AL, look", names));
        assertFalse(ChatText.mentions("Alex, look", names));
    }

    /**
     * Spans are start and end offsets into text. The first runs through the ZIP code, and the
     * second keeps the period of "St.". Numbers followed by ordinary nouns give no span.
     */
    @Test public void addressesAreSpannedForMaps() {
        String text = "Meet me at 1600 Amphitheatre Pkwy, Mountain View, CA 94043 tomorrow. Or 12 Main St.";
        List<int[]> spans = ChatText.addresses(text);
        assertEquals(2, spans.size());
        assertEquals("1600 Amphitheatre Pkwy, Mountain View, CA 94043", text.substring(spans.get(0)[0], spans.get(0)[1]));
        assertEquals("12 Main St.", text.substring(spans.get(1)[0], spans.get(1)[1]));
        assertTrue(ChatText.addresses("I have 3 kids and 2 dogs").isEmpty());
    }
}
