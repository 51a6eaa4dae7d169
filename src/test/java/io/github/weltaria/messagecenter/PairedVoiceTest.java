/*
 * Robolectric tests that a voice note seeded into a paired phone's data shows its length, plays,
 * pauses and is transcribed by an on-device speech recognizer. voiceChat seeds chat c7 through
 * phone(...), then registers a pass-through decoder, an extractor track and media-player info, all
 * keyed by the path MediaCache gives for the note. answer then drives each new recognizer session:
 * ready, run the clock, deliver segments, end the session, until the joined transcript shows on
 * screen. The seen set lives for one test instance, so each session is answered once, and Perf.on
 * is reset after every test.
 */
package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

/** Jobs F1 and F2: voice notes played and transcribed. */
@RunWith(RobolectricTestRunner.class)
public class PairedVoiceTest extends PairedHost {

    /** Three bursts of a 440 Hz tone with pauses between: 16 kHz mono 16-bit PCM, three seconds. */
    static byte[] tone() {
        // 16,000 samples a second × 2 bytes a sample × 3 seconds = 96,000 bytes, written
        // little-endian as 16-bit PCM is laid out.
        ByteBuffer pcm = ByteBuffer.allocate(16_000 * 2 * 3).order(ByteOrder.LITTLE_ENDIAN);
        // 48,000 samples is three seconds at 16 kHz.
        for (int i = 0; i < 48_000; i++) {
            double t = i / 16_000.0, inSecond = t % 1.0;
            // Only 0.2–0.8 s of each second sounds, so there are three 0.6 s bursts: sample 4,000
            // (t = 0.25) is tone and sample 16,000 (t = 1.0, inSecond 0) is silence.
            boolean sound = inSecond >= 0.2 && inSecond < 0.8;
            // An amplitude of 16,000 keeps the sine well inside the short range of ±32,767.
            pcm.putShort((short) (sound ? 16_000 * Math.sin(2 * Math.PI * 440 * t) : 0));
        }
        return pcm.array();
    }

    /**
     * Android's part for the note on the phone: its file decodes (the platform decoder hands the
     * samples through) and plays for three seconds.
     */
    PairedActivity voiceChat(boolean onPhoneOnly) throws Exception {
        byte[] samples = tone();
        phone(data -> {
            // Sent from an MMS phone in a 3gp box: its audio type wins over the name.
            attachment(data, "c7", "v1", 1, "note.3gp", "audio/3gpp", samples);
            // Without onPhoneOnly, linked devices can fetch the note straight away.
            if (!onPhoneOnly) return;
            // Linked devices get the note only once the phone is asked for it.
            org.json.JSONArray texts = data.getJSONObject("messages").getJSONArray("c7");
            // The last message of c7 is taken as the one attachment(...) just added.
            org.json.JSONObject content = texts.getJSONObject(texts.length() - 1).getJSONArray("messageInfo").getJSONObject(0).getJSONObject("mediaContent");
            // Moving mediaID and decryptionKey into onPhoneOnly under "v1" leaves the message
            // without them, so the note must be asked for from the phone.
            data.getJSONObject("onPhoneOnly").put("v1", new org.json.JSONObject().put("mediaID", content.remove("mediaID")).put("decryptionKey", content.remove("decryptionKey")));
        });
        // The decoder copies each input buffer to its output, so decoding gives back the raw
        // samples unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // The extractor and player below are keyed by this cache path, so it must be the file the
        // app downloads the note to.
        File file = MediaCache.file(app, new org.json.JSONObject().put("mediaID", "media-v1").put("mediaName", "note.3gp"), false);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 16_000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, samples);
        // A 3,000 ms duration with no preparation delay is what makes the screen show "0:03".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return chat("c7");
    }

    /**
     * f2 turns the static Perf.on flag on, and later tests must not inherit it.
     */
    @After public void quiet() { Perf.on = false; }

    static View root(PairedActivity screen) { return screen.getWindow().getDecorView(); }

    @Test public void f1_aVoiceNoteShowsItsLengthAndPlays() throws Exception {
        PairedActivity screen = voiceChat(false);
        waitFor("the length", () -> find(root(screen), TextView.class, "0:03") != null);
        // The dot is expected before playback and gone once the note has been played.
        assertNotNull(find(root(screen), TextView.class, "●"));
        // The stored waveform for note key "v1:v1.0" has exactly VoiceNotes.BARS peaks.
        assertEquals(VoiceNotes.BARS, VoiceNotes.saved(app, "v1:v1.0").peaks.length);
        tap(root(screen), "Play voice message");
        waitFor("playing", () -> find(root(screen), View.class, "Pause voice message") != null);
        assertTrue(VoiceNotes.played(app, "v1:v1.0"));
        assertNull(find(root(screen), TextView.class, "●"));
        tap(root(screen), "Pause voice message");
        assertNotNull(find(root(screen), View.class, "Play voice message"));
    }

    /** The speech recognizer's part: a session hears the words once the audio has been fed. */
    private final Set<SpeechRecognizer> seen = new HashSet<>();

    /**
     * Polls up to 400 rounds, idling the main looper and sleeping 10 ms each, until a TextView
     * with the expected transcript appears.
     */
    void answer(PairedActivity screen, String done, String... words) throws Exception {
        List<String> left = new ArrayList<>(List.of(words));
        for (int i = 0; i < 400 && find(root(screen), TextView.class, done) == null; i++) {
            SpeechRecognizer session = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // seen.add is false for a session already answered, so a session is only fed once, and
            // the fresh session from "Transcribe again" gets its own words.
            if (session != null && seen.add(session)) {
                shadowOf(session).triggerOnReadyForSpeech(new Bundle());
                // The audio is fed against the host's clock: let it run to the end.
                for (int step = 0; step < 30; step++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(15);
                }
                // Each segment of the session is one result; the first session hears them all.
                for (String segment : left) {
                    Bundle heard = new Bundle();
                    heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(segment)));
                    shadowOf(session).triggerOnSegmentResults(heard);
                }
                // Later sessions within this call get no segments.
                left.clear();
                // Ending the segmented session tells the app that recognition is complete.
                shadowOf(session).triggerOnEndOfSegmentedSession();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("the transcript " + done, find(root(screen), TextView.class, done));
    }

    @Test public void f2_transcribeJoinsWhatTheRecognizerHeardAndKeepsIt() throws Exception {
        Perf.on = true;
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // On-device recognition and RECORD_AUDIO are both set up before the chat opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PairedActivity screen = voiceChat(true);
        // Transcribe is offered once the note is here.
        assertNull(find(root(screen), TextView.class, "Transcribe"));
        tap(root(screen), "Ask your phone to send it");
        waitFor("the offer", () -> find(root(screen), TextView.class, "Transcribe") != null);
        tap(root(screen), "Transcribe");
        Intent started;
        // Skips any other started services until the TranscribeService intent; null means it was
        // never started.
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.getComponent().getClassName().endsWith("TranscribeService")) { }
        assertNotNull(started);
        // Builds the service from that intent and runs create and startCommand (flags 0, start id
        // 1) to read the foreground notification it posts.
        Notification running = shadowOf(Robolectric.buildService(TranscribeService.class, started).create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertTrue(running.extras.getString(Notification.EXTRA_TITLE).startsWith("Transcribing a voice message"));
        // The expected transcript comes from the app's own join of the three segments, so the test
        // does not hard-code separators.
        String joined = TranscriptText.join(List.of("see you at", "the station", "at noon"), true);
        answer(screen, joined, "see you at", "the station", "at noon");
        assertEquals(joined, Transcriber.saved(app, "v1:v1.0"));
        // With Perf.on, transcription writes a timing line to diagnostics.txt in the files
        // directory.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "diagnostics.txt").toPath())).contains("Transcription timing: decode"));

        // Transcribe again drops the kept text and asks the recognizer anew.
        find(root(screen), TextView.class, joined).performLongClick();
        // Transcribe again removes the saved transcript before a new recognizer session starts.
        pick("Transcribe again");
        assertNull(Transcriber.saved(app, "v1:v1.0"));
        String again = TranscriptText.join(List.of("see you", "at the", "station"), true);
        // The new session is not in seen, so answer feeds it the second set of words.
        answer(screen, again, "see you", "at the", "station");
    }
}
