/*
 * Works on raw little-endian 16-bit mono PCM at 16 kHz, held in files or short arrays. levels
 * turns a file into one decibel reading per 20 ms frame, speech picks frame ranges that rise above
 * the file's own noise floor, and split copies each range into its own padded file, so one long
 * recording becomes separate utterances. normalize rewrites a quiet file in place, using a gain
 * that gainFor chooses from an amplitude histogram. HighPass and Resampler keep state between
 * calls, so each instance must be fed one continuous stream in order.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for 16 kHz 16-bit mono PCM: levelling, finding and cutting out speech, and
 * resampling other capture rates to 16 kHz.
 */
final class Pcm {
    /**
     * Sample rate in Hz that every helper here assumes.
     */
    static final int RATE = 16_000;
    /** Twenty milliseconds of 16-bit mono - fine enough to find a pause, coarse enough to be cheap. */
    static final int FRAME = RATE / 50;
    /**
     * All in 20 ms frames: 10 frames (200 ms) of padding before and after speech, 15 (300 ms) or
     * 30 (600 ms) quiet frames to end a range, a forced cut at 750 (15 s), a 200-frame (4 s)
     * search for that cut, and 100 frames (2 s) after which the shorter pause is enough.
     */
    private static final int LEAD = 10, TAIL = 10, PAUSE = 15, LONG_PAUSE = 30,
            LONGEST = 750, LOOK_BACK = 200, SETTLED = 100;

    private Pcm() {}

    /**
     * Raises a quiet recording in place. The gain comes from the level exceeded by only one
     * sample in two thousand, not from the absolute maximum of the recording, so a brief spike
     * cannot limit the whole file.
     */
    static void normalize(java.io.File file) throws java.io.IOException {
        // One bucket for each absolute value from 0 to 32768; the last bucket exists because the
        // absolute value of -32768 is 32768.
        long[] histogram = new long[32769];
        byte[] buffer = new byte[65536];
        long samples = 0;
        // In the second pass this holds the byte count of the current block.
        int carry = -1;
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "rw")) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                for (int i = 0; i + 1 < read; i += 2) {
                    // Little-endian: the low byte is masked to unsigned and the high byte is
                    // shifted up; the cast to short restores the sign.
                    int sample = (short) ((buffer[i] & 255) | (buffer[i + 1] << 8));
                    histogram[Math.abs(sample)]++;
                    samples++;
                }
            }
            double gain = gainFor(histogram, samples);
            // Gains under 1.05 leave the file untouched, so no rewrite happens for a change of
            // less than five percent.
            if (gain < 1.05d) return;
            in.seek(0);
            long offset = 0;
            // Each block is scaled in the buffer and written back over itself; offset remembers
            // where the block began, because the read has already moved the file pointer past it.
            while ((carry = in.read(buffer)) > 0) {
                for (int i = 0; i + 1 < carry; i += 2) {
                    int sample = (short) ((buffer[i] & 255) | (buffer[i + 1] << 8));
                    // Clamped to 16 bits, so the loudest samples above the chosen level can clip:
                    // at gain 4, a sample of 10000 gives 40000, which is stored as 32767.
                    int scaled = (int) Math.max(-32768, Math.min(32767, Math.round(sample * gain)));
                    buffer[i] = (byte) scaled;
                    buffer[i + 1] = (byte) (scaled >> 8);
                }
                in.seek(offset);
                in.write(buffer, 0, carry);
                offset += carry;
            }
        }
    }

    /**
     * Gain that lifts the level exceeded by one sample in two thousand up to half scale,
     * capped at ten times; quiet or empty input keeps a gain of one.
     */
    static double gainFor(long[] histogram, long samples) {
        if (samples == 0) return 1.0d;
        // Walks down from the loudest bucket, subtracting counts until more than samples/2000
        // samples have been passed. For example, with 32,000 samples the allowance is 16: if 10
        // samples sit at 20000 and 10 at 8000, the peak is 8000 and the gain is 16384/8000, about
        // 2.05. Below 2000 samples the allowance is 0, so the absolute maximum is used.
        long remaining = Math.max(0, samples / 2000);
        int peak = 0;
        for (int value = histogram.length - 1; value >= 0; value--) {
            remaining -= histogram[value];
            if (remaining < 0) {
                peak = value;
                break;
            }
        }
        // Near-silent input is not amplified, and the outer max means a loud file is never
        // attenuated.
        if (peak < 64) return 1.0d;
        return Math.max(1.0d, Math.min(10.0d, 16384.0d / peak));
    }

    /** The quietest tenth of the file defines the noise floor; a voice must rise well clear of it. */
    static List<int[]> speech(float[] level) {
        // Result ranges are half-open [start, end) frame indices into level.
        List<int[]> ranges = new ArrayList<>();
        int frames = level.length;
        if (frames == 0) return ranges;
        float[] sorted = level.clone();
        Arrays.sort(sorted);
        // floor is the 10th percentile level in dB and peak is the 95th.
        float floor = sorted[frames / 10];
        float peak = sorted[Math.min(frames - 1, frames * 95 / 100)];
        // If peak and floor are within 6 dB, the file is treated as flat: below -55 dB the
        // threshold is unreachable and no range results; otherwise every frame counts as speech.
        // If not, the threshold is 6 dB over the floor or a quarter of the way to the peak,
        // whichever is higher: floor -60 and peak -20 give -50.
        float required = peak - floor < 6f ? (peak < -55f ? Float.MAX_VALUE : -Float.MAX_VALUE)
                : Math.max(6f + floor, floor + (peak - floor) * 0.25f);
        int first = -1, last = -1, quiet = 0;
        for (int i = 0; i < frames; i++) {
            if (level[i] >= required) {
                // The range opens LEAD frames before the first loud frame, clamped at 0.
                if (first < 0) first = Math.max(0, i - LEAD);
                last = i;
                quiet = 0;
            } else {
                // Counts consecutive quiet frames since the last loud one.
                quiet++;
            }
            if (first < 0) continue;
            // 30 quiet frames always close a range; 15 are enough once the loud part spans at
            // least SETTLED frames.
            boolean studiedSkip = quiet >= LONG_PAUSE
                    || (quiet >= PAUSE && last - first >= SETTLED);
            if (studiedSkip) {
                // The end is exclusive, TAIL frames past the last loud frame, and capped at the
                // frame count.
                ranges.add(new int[]{first, Math.min(frames, last + TAIL + 1)});
                first = -1;
            } else if (i - first + 1 >= LONGEST) {
                int cut = i, low = Math.max(first + 1, i - LOOK_BACK);
                for (int scan = low; scan <= i; scan++) if (level[scan] < level[cut]) cut = scan;
                ranges.add(new int[]{first, cut});
                first = cut;
            }
        }
        // A range still open at the end of the input is closed the same way.
        if (first >= 0 && last >= first) ranges.add(new int[]{first, Math.min(frames, last + TAIL + 1)});
        return ranges;
    }

    static float[] levels(java.io.File file) throws java.io.IOException {
        // Rounded up, so a trailing partial frame gets its own value: 1000 samples give 4 frames,
        // the last from 40 samples.
        int frames = (int) ((file.length() / 2 + FRAME - 1) / FRAME);
        float[] out = new float[frames];
        byte[] buffer = new byte[FRAME * 2 * 64];
        int read, frame = 0, inFrame = 0;
        double sum = 0;
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
            while ((read = in.read(buffer)) > 0) {
                for (int i = 0; i + 1 < read; i += 2) {
                    double sample = (short) ((buffer[i] & 255) | (buffer[i + 1] << 8)) / 32768.0;
                    sum += sample * sample;
                    if (++inFrame == FRAME) {
                        // Mean square of samples scaled to [-1, 1), in dB; the 1e-12 keeps silence
                        // finite at -120 dB instead of negative infinity.
                        out[frame++] = (float) (10 * Math.log10(sum / FRAME + 1e-12));
                        inFrame = 0;
                        sum = 0;
                    }
                }
            }
        }
        // A partial last frame is averaged only over the samples it has.
        if (inFrame > 0 && frame < frames) out[frame] = (float) (10 * Math.log10(sum / inFrame + 1e-12));
        return out;
    }

    static List<java.io.File> split(java.io.File source, java.io.File folder, String prefix)
            throws java.io.IOException {
        List<java.io.File> written = new ArrayList<>();
        // Output files are numbered by how many have been written, so skipped empty ranges leave
        // no gap in prefix-0, prefix-1 and so on.
        List<int[]> ranges = speech(levels(source));
        // 200 ms of zero bytes put before each clip, in addition to the LEAD frames the range
        // already includes.
        byte[] lead = new byte[LEAD * FRAME * 2];
        // One second of trailing silence.
        byte[] tail = new byte[RATE * 2];
        try (java.io.RandomAccessFile raw = new java.io.RandomAccessFile(source, "r")) {
            for (int[] range : ranges) {
                // Frame index times 320 samples times 2 bytes, computed in long; the end is capped
                // at the file length because the last frame may be partial.
                long begin = range[0] * (long) FRAME * 2;
                long end = Math.min(raw.length(), range[1] * (long) FRAME * 2);
                if (end <= begin) continue;
                byte[] middle = new byte[(int) (end - begin)];
                raw.seek(begin);
                raw.readFully(middle);
                java.io.File out = new java.io.File(folder, prefix + "-" + written.size() + ".pcm");
                try (java.io.OutputStream clip = new java.io.BufferedOutputStream(
                        new java.io.FileOutputStream(out))) {
                    clip.write(lead);
                    clip.write(middle);
                    clip.write(tail);
                }
                written.add(out);
            }
        }
        return written;
    }

    /**
     * Little-endian encoding, the inverse of how samples are read above.
     */
    static byte[] bytes(short[] speech) {
        byte[] out = new byte[speech.length * 2];
        for (int i = 0; i < speech.length; i++) {
            out[2 * i] = (byte) speech[i];
            out[2 * i + 1] = (byte) (speech[i] >> 8);
        }
        return out;
    }

    /** First-order high-pass filter (IIR) - removes DC and rumble below speech. */
    static final class HighPass {
        /**
         * y[n] = x[n] - x[n-1] + R*y[n-1]; at 16 kHz the corner is near (1-R)*16000/(2*pi), about
         * 38 Hz. lastIn and lastOut carry over between calls, so consecutive chunks of one stream
         * are filtered without a seam.
         */
        private final static float R = 0.985f;
        private float lastIn, lastOut;
        short[] apply(short[] in) {
            short[] out = new short[in.length];
            for (int i = 0; i < in.length; i++) {
                float y = in[i] - lastIn + R * lastOut;
                lastIn = in[i];
                lastOut = y;
                out[i] = (short) Math.max(
                        Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y)));
            }
            return out;
        }
    }

    /**
     * Streaming polyphase windowed-sinc resampler to 16 kHz mono. The filter phases come from
     * the rate ratio reduced by gcd(input, output), limited to MAX_PHASES, and the cutoff sits
     * slightly below the lower of the two Nyquist rates. Input already at 16 kHz passes through.
     * Multi-channel input is averaged first.
     */
    static final class Resampler {
        private static final int ZEROS = 16, MAX_PHASES = 2_048;
        private final int half, taps, phases;
        private final long up, down;
        private final float[][] weights;
        /**
         * Mixed mono input that is not yet consumed; in[0] is the input sample with absolute index
         * base, and count entries are valid. n is the next output index, and total counts the real
         * input frames fed so far.
         */
        private float[] in = new float[8_192];
        private int count;
        private long base, n, total;
        private final boolean same;

        Resampler(int inputRate) {
            same = inputRate == RATE;
            // For 44.1 kHz the gcd is 100, so up is 160 and down is 441; for 48 kHz, up is 1 and
            // down is 3.
            long divisor = gcd(inputRate, RATE);
            up = RATE / divisor;
            down = inputRate / divisor;

            // Cutoff as a fraction of the input Nyquist rate. At 48 kHz it is 0.92/3, about 0.307,
            // so half is 53 and there are 106 taps; at 8 kHz it is 0.92, so half is 18.
            double cutoff = Math.min(1.0, RATE / (double) inputRate) * 0.92d;
            half = same ? 0 : (int) Math.ceil(ZEROS / cutoff);
            taps = 2 * half;
            // Phase p stands for an offset of p/phases of one input sample; 44.1 kHz needs 160
            // phases, and ratios with up above 2048 are rounded to the nearest phase.
            phases = same ? 0 : (int) Math.min(up, MAX_PHASES);
            weights = new float[phases][taps];
            for (int phase = 0; phase < phases; phase++) {
                double offset = phase / (double) phases;
                double sum = 0;
                for (int tap = 0; tap < taps; tap++) {
                    // t is the distance of each tap from the fractional output position; the
                    // Blackman window falls from 1 at the centre to 0 at half taps out.
                    double t = tap - half + 1 - offset;
                    double window = Math.min(1.0d, Math.abs(t) / half);
                    double angle = Math.PI * cutoff * t;
                    double sinc = t == 0 ? 1.0d : Math.sin(angle) / angle;
                    double cosine = Math.cos(Math.PI * window);
                    double value = sinc * (0.42d + 0.5d * cosine
                            + 0.08d * Math.cos(2.0d * Math.PI * window));
                    weights[phase][tap] = (float) value;
                    sum += value;
                }
                // Each phase sums to 1, so constant input stays constant.
                for (int tap = 0; tap < taps; tap++) weights[phase][tap] /= (float) sum;
            }
        }

        private static long gcd(long a, long b) {
            while (b != 0) {
                long t = a;
                a = b;
                b = t % a;
            }
            return a;
        }

        /** Feeds interleaved 16-bit PCM and returns any finished mono 16 kHz portion. */
        short[] feed(short[] source, int channels) {
            // Channels below 1 count as 1; trailing samples that do not fill a whole frame are
            // ignored.
            int span = Math.max(1, channels), frames = source.length / span;
            if (same) {
                short[] same = new short[frames];
                for (int i = 0; i < frames; i++) same[i] = (short) Math.round(mix(source, i, span));
                return same;
            }

            room(frames);
            for (int frame = 0; frame < frames; frame++) in[count++] = mix(source, frame, span);
            total += frames;
            // Emits only outputs whose whole filter window is already buffered; the rest wait for
            // more input.
            return produce(false);
        }

        /** Supplies enough trailing silence to calculate and deliver the final real samples. */
        short[] flush() {
            if (same) return new short[0];
            // Adds half+1 zeros so the last windows are complete; produce(true) then stops at the
            // last real input sample.
            room(half + 1);
            for (int i = 0; i <= half; i++) in[count++] = 0f;
            return produce(true);
        }

        private static float mix(short[] source, int frame, int channels) {
            int value = 0, base = frame * channels;
            // Summed as int, then averaged.
            for (int channel = 0; channel < channels; channel++) value += source[base + channel];
            return value / (float) channels;
        }

        private void room(int incoming) {
            int needed = count + incoming;
            if (needed > in.length) in = java.util.Arrays.copyOf(in, Math.max(in.length * 2, needed));
        }

        private short[] produce(boolean finalBlock) {
            long end = base + count;
            // A starting guess at the output size; it grows by doubling if exceeded.
            short[] out = new short[(int) Math.max(4, count * up / down + 4)];
            int used = 0;
            for (;;) {
                // Output n lies at input position n*down/up. For 44.1 kHz, n=3 gives 1323/160:
                // sample 8 plus 43/160.
                long numerator = n * down, sample = numerator / up, phaseNumerator = numerator % up;
                // Normally waits until input sample+half is buffered; in the final block it runs
                // until the position passes the real input, so the zero padding adds no extra
                // outputs.
                boolean ready = finalBlock ? sample < total : sample + half < end;
                if (!ready) break;

                // Rounding to the table can reach phases itself, which is handled as phase 0 of
                // the next input sample.
                int phase = (int) (phases == up ? phaseNumerator : Math.round(phaseNumerator
                        * (double) phases / up));
                long target = sample;
                if (phase == phases) {
                    phase = 0;
                    target++;
                }
                float[] weight = weights[phase];
                // The window covers inputs target-half+1 through target+half; taps outside the
                // buffered range [base, end) are skipped, which treats those inputs as zero.
                long firstLong = target - half + 1;
                int first = (int) Math.max(0, base - firstLong), last = (int) Math.min(taps,
                        end - firstLong);
                int sourceIndex = (int) (firstLong + first - base);
                double value = 0;
                for (int tap = first; tap < last; tap++) value += weight[tap] * in[sourceIndex++];
                if (used == out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
                out[used++] = (short) Math.max(Short.MIN_VALUE,
                        Math.min(Short.MAX_VALUE, Math.round(value)));
                n++;
            }

            // Discards buffered input before the first sample that the next output will need,
            // shifting the buffer and advancing base so it stays about one window long.
            long firstNeeded = n * down / up - half + 1;
            int drop = (int) Math.max(0, Math.min(count, firstNeeded - base));
            if (drop > 0) {
                System.arraycopy(in, drop, in, 0, count - drop);
                count -= drop;
                base += drop;
            }
            return java.util.Arrays.copyOf(out, used);
        }
    }
}
