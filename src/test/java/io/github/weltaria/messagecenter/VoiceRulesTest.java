package io.github.weltaria.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules voice notes and transcription rest on: PCM, pacing, joined text and the bars. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {

    /** Per 20 ms frame: a loud -10 dB or a quiet -60 dB level. */
    static float[] levels(String pattern) {
        float[] out = new float[pattern.length()];
        for (int i = 0; i < out.length; i++) out[i] = pattern.charAt(i) == '#' ? -10f : -60f;
        return out;
    }

    @Test public void speechIsFoundAboveTheNoiseFloorAndSplitAtLongPauses() {
        // Two bursts over two seconds apart in total, with a 700 ms pause: two ranges.
        String twoBursts = ".".repeat(20) + "#".repeat(110) + ".".repeat(35) + "#".repeat(20) + ".".repeat(20);
        List<int[]> ranges = Pcm.speech(levels(twoBursts));
        assertEquals(2, ranges.size());
        assertEquals(10, ranges.get(0)[0]);
        // A short pause inside settled speech of under two seconds does not split it.
        assertEquals(1, Pcm.speech(levels(".".repeat(20) + "#".repeat(20) + ".".repeat(16) + "#".repeat(20) + ".".repeat(20))).size());
        // All quiet: nothing rises clear of the floor.
        assertTrue(Pcm.speech(levels(".".repeat(100))).isEmpty());
        // Fifteen seconds without a pause is cut.
        assertEquals(2, Pcm.speech(levels("#".repeat(900))).size());
    }

    @Test public void pcmResamplesToSixteenKilohertzMonoAndSplitsIntoPaddedParts() throws Exception {
        Pcm.Resampler resampler = new Pcm.Resampler(48_000);
        short[] stereo = new short[48_000 * 2];
        Arrays.fill(stereo, (short) 1000);
        int produced = resampler.feed(stereo, 2).length + resampler.flush().length;
        assertTrue("got " + produced, Math.abs(produced - 16_000) < 40);
        assertEquals(Arrays.toString(new short[] {500, -700}), Arrays.toString(new Pcm.Resampler(16_000).feed(new short[] {0, 1000, -400, -1000}, 2)));

        File pcm = File.createTempFile("voice", ".pcm");
        short[] samples = new short[16_000 * 3];
        for (int i = 16_000; i < 32_000; i++) samples[i] = (short) (12_000 * Math.sin(i / 5.0));
        Files.write(pcm.toPath(), Pcm.bytes(samples));
        List<File> parts = Pcm.split(pcm, pcm.getParentFile(), pcm.getName());
        assertEquals(1, parts.size());
        // The part holds the speech with a lead in front and a second of silence after.
        assertTrue(parts.get(0).length() > 32_000 + 32_000);
        for (File part : parts) part.delete();
    }

    @Test public void pacingSlowsWhenTooFastAndOnlyClimbsBelowIt() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("speed-test", 0);
        assertEquals(2f, Speed.now(prefs), 0f);
        assertEquals(1.5f, Speed.slower(prefs, 2f), 0f);
        Speed.worked(prefs, 1.5f);
        // 2 was too fast, so a good run at 1.5 stays there.
        assertEquals(1.5f, Speed.now(prefs), 0f);
        assertEquals(4f, Speed.faster(4f, Float.MAX_VALUE), 0f);
        assertTrue(Speed.thin(List.of("one two"), 10));
        assertFalse(Speed.thin(List.of("one"), 2));
    }

    @Test public void fragmentsBecomeSentencesUnlessTheyArePunctuated() {
        assertEquals("I think so. Maybe later.", TranscriptText.join(List.of(" i  think so", "", "maybe later"), true));
        assertEquals("sure, i.e. soon", TranscriptText.join(List.of("sure,", "i.e. soon"), true));
        assertEquals("I am", TranscriptText.join(Arrays.asList(null, "I am"), false).replace(".", ""));
    }

    @Test public void barsAreNormalisedToTheLoudestAndKeptCompactly() {
        List<Float> windows = new ArrayList<>(List.of(0.1f, 0.5f, 0.25f));
        float[] bars = VoiceNotes.bars(windows);
        assertEquals(VoiceNotes.BARS, bars.length);
        assertEquals(1f, bars[30], 0f);
        assertTrue(bars[0] > 0.1f / 0.5f);
        VoiceNotes.Info kept = VoiceNotes.parse(VoiceNotes.format(new VoiceNotes.Info(bars, 61_500)));
        assertEquals(61_500, kept.ms);
        assertEquals(1f, kept.peaks[30], 0f);
        assertEquals("1:02", VoiceNotes.clock(kept.ms));
        assertEquals("0:00", VoiceNotes.clock(-5));
    }
}
