package io.github.weltaria.messagecenter;

import android.content.SharedPreferences;

import java.util.List;

/** Playback speed steps, remembered together with the lowest speed found too fast. */
final class Speed {
    /**
     * Steps must stay ascending, because slower and faster scan them in order.
     */
    static final float[] STEPS = {1f, 1.5f, 2f, 3f, 4f};
    private static final String NOW = "speed", TOO_FAST = "speed_too_fast";

    static float now(SharedPreferences p) { return p.getFloat(NOW, 2f); }

    /**
     * From 3 this drops to 2 and records 3 as too fast. Below 1.5 it always lands on 1.
     */
    static float slower(SharedPreferences p, float from) {
        float target = 1f;
        for (float s : STEPS) if (s < from) target = s;
        p.edit().putFloat(NOW, target)
                .putFloat(TOO_FAST, Math.min(p.getFloat(TOO_FAST, Float.MAX_VALUE), from)).apply();
        return target;
    }

    static void worked(SharedPreferences p, float played) {
        p.edit().putFloat(NOW, faster(played, p.getFloat(TOO_FAST, Float.MAX_VALUE))).apply();
    }

    /**
     * The next step up is used only if it is below the too-fast speed. With 2 played and 3 too
     * fast, it stays 2. At 4 it stays 4.
     */
    static float faster(float played, float tooFast) {
        for (float s : STEPS) if (s > played) return s < tooFast ? s : played;
        return played;
    }

    /** True when the lines hold fewer words than the duration in seconds. */
    static boolean thin(List<String> lines, double durationSeconds) {
        if (durationSeconds < 2.5) return false; // short clips never count as thin
        int words = 0;
        for (String l : lines) for (String w : l.trim().split("\\s+")) if (!w.isEmpty()) words++;
        // Ten seconds with eight words counts as thin.
        return words < durationSeconds;
    }

    private Speed() {}
}
