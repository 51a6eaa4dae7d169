/*
 * Accumulates the total nanoseconds and call count for each label, in the order labels first
 * appear, then formats them as averages per utterance. Callers pair start with end; a start taken
 * while collection was off returns 0, and end ignores it.
 */
package io.github.weltaria.messagecenter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Optional timing spans, collected only while {@code on} is set. */
final class Perf {
    /** Debug builds collect spans; release builds don't. */
    static volatile boolean on = BuildConfig.DEBUG;
    /**
     * value[0] is the total in nanoseconds and value[1] the call count; access is synchronized on
     * the map itself.
     */
    private static final Map<String, long[]> spans = new LinkedHashMap<>();
    private Perf() {}

    static long start() {
        return on ? System.nanoTime() : 0;
    }

    static void end(String label, long started) {
        if (started == 0 || !on) return;
        long elapsed = System.nanoTime() - started;
        synchronized (spans) {
            long[] value = spans.computeIfAbsent(label, ignored -> new long[2]);
            value[0] += elapsed;
            value[1]++;
        }
    }

    static void clear() {
        synchronized (spans) {
            spans.clear();
        }
    }

    /**
     * The total for each label is divided by utterances (at least 1), so 12,000,000 ns over 4
     * utterances gives "3.0 ms". A label called more often than there are utterances also shows
     * its whole-number count per utterance: 9 calls over 3 gives "(×3)".
     */
    static String report(int utterances) {
        StringBuilder out = new StringBuilder();
        synchronized (spans) {
            for (Map.Entry<String, long[]> row : spans.entrySet()) {
                if (out.length() > 0) out.append("; ");
                out.append(row.getKey()).append(' ')
                        .append(String.format(Locale.ROOT, "%.1f", row.getValue()[0] / 1_000_000.0
                                / Math.max(1, utterances))).append(" ms");
                if (row.getValue()[1] > utterances)
                    out.append(" (×").append(row.getValue()[1] / Math.max(1, utterances)).append(')');
            }
        }
        return out.toString();
    }
}
