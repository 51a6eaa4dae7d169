/*
 * Checks the pure rules behind attachments: VCard parsing of contact cards, MediaCache's file kind
 * and scaled size, PhotoQuality's labels, and MediaOutbox's job states and caption timing. The
 * outbox is built over an in-memory Storage, so its JSON queue round-trips without touching disk.
 * Each test feeds literal input and compares exact results.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules attachments rest on: contact cards, file kinds and sizes, and the attachment queue. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test public void contactCardsUnfoldDecodeAndKeepTheFirstCard() {
        // The first card breaks its name across a quoted-printable soft break and folds a TEL
        // line. A second card follows and must be ignored.
        VCard card = VCard.parse("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=\r\n=C3=BCrgen\r\n"
                + "TEL;CELL:+1 650 555 0101\r\nTEL;WORK:+1 650\r\n 555 0102\r\nEMAIL:j@example.com\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nFN:Someone Else\r\nEND:VCARD\r\n");
        assertTrue(card.name, card.name.contains("Müller") && card.name.contains("Jürgen"));
        // Unfolding drops the line break and the one leading space, which is why the folded number
        // reads "+1 650555 0102".
        assertEquals(List.of("+1 650 555 0101", "+1 650555 0102"), card.phones);
        assertEquals(List.of("j@example.com"), card.emails);
        // A card with only an ORG line and bare LF line ends takes the organisation as its name.
        VCard company = VCard.parse("BEGIN:VCARD\nORG:Bright Smiles Dental\nEND:VCARD");
        assertEquals("Bright Smiles Dental", company.name);
        assertTrue(VCard.parse("not a card").empty());
    }

    @Test public void aFileIsToldByItsFirstBytesAndNeverBlownUp() {
        // kind looks only at the count of leading bytes given as its second argument; markup is
        // reported as not a photo, and zero bytes as an empty file.
        assertEquals("JPEG", MediaCache.kind(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}, 4));
        assertEquals("HEIC", MediaCache.kind("\0\0\0\u001cftypheic".getBytes(StandardCharsets.ISO_8859_1), 12));
        assertEquals("video (isom)", MediaCache.kind("\0\0\0\u001cftypisom".getBytes(StandardCharsets.ISO_8859_1), 12));
        assertEquals("a web page or error, not a photo", MediaCache.kind("<html>".getBytes(StandardCharsets.ISO_8859_1), 6));
        assertEquals("an empty file", MediaCache.kind(new byte[0], 0));
        // coverSize scales down to cover the box but never up. For 4000x3000 into 200x100, the
        // larger ratio is 200/4000 = 0.05, against 100/3000, giving 200x150. A 100x80 image inside
        // a larger box keeps its size.
        assertArrayEquals(new int[] {200, 150}, MediaCache.coverSize(4000, 3000, 200, 100));
        assertArrayEquals(new int[] {100, 80}, MediaCache.coverSize(100, 80, 400, 300));
        assertEquals("2.5 MB", PhotoQuality.size(PhotoQuality.bytes("standard", false)));
        assertEquals("Standard", PhotoQuality.label("unknown"));
    }

    /** A queue held in memory, as the outbox's Storage allows. */
    static MediaOutbox queue(String json) {
        // A one-slot array lets the anonymous Storage read and replace the held JSON.
        String[] held = {json};
        return new MediaOutbox(new MediaOutbox.Storage() {
            public String read() { return held[0]; }
            public void write(String value) { held[0] = value; }
        });
    }

    @Test public void theQueueRetriesAFailedAttachmentAfreshAndHoldsItsCaption() throws Exception {
        MediaOutbox outbox = queue(new org.json.JSONArray().put(new JSONObject().put("id", "j").put("chat", "c").put("state", "failed")
                .put("error", "x").put("attempt", 2).put("mediaTmpID", "t1").put("caption", "hi").put("captionState", "pending")).toString());
        JSONObject failed = outbox.get("j");
        assertEquals("Not sent • Tap for options", MediaOutbox.label(failed, true));
        assertEquals("Text waits for the attachment • Tap to send it now", MediaOutbox.captionLabel(failed));
        assertTrue(MediaOutbox.captionWaiting(failed));
        // retry resets the job to waiting, clears its mediaTmpID and raises attempt from 2 to 3.
        outbox.retry("j", false);
        JSONObject again = outbox.get("j");
        assertEquals("waiting", again.optString("state"));
        assertEquals("", again.optString("mediaTmpID"));
        assertEquals(3, again.optLong("attempt"));
        assertEquals("Saved • waiting for connection", MediaOutbox.label(again, false));
        // A callback from the attempt before the retry is dropped.
        assertFalse(outbox.change("j", 2, job -> MediaOutbox.put(job, "state", "sent")));
        // An accepted attachment's caption waits out its grace time before it is sent alone.
        JSONObject accepted = new JSONObject().put("state", "accepted").put("caption", "hi").put("captionState", "pending")
                .put("mediaTmpID", "t").put("acceptedAt", 1000L);
        // captionReady turns true exactly at acceptedAt plus CAPTION_UNTRACKED_MS, not one
        // millisecond earlier.
        assertFalse(MediaOutbox.captionReady(accepted, 1000 + MediaOutbox.CAPTION_UNTRACKED_MS - 1));
        assertTrue(MediaOutbox.captionReady(accepted, 1000 + MediaOutbox.CAPTION_UNTRACKED_MS));
        // Once a mediaEcho is recorded, the due time is acceptedAt plus CAPTION_STILL_SENDING_MS
        // instead.
        assertEquals(1000 + MediaOutbox.CAPTION_STILL_SENDING_MS, MediaOutbox.captionDue(accepted.put("mediaEcho", "m")));
    }
}
