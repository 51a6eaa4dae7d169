package io.github.weltaria.messagecenter;

import java.util.Locale;

/**
 * The photo-quality tiers used when attaching a photo.
 *
 * "Original" is not a tier of its own; it has its own fixed edge and byte limits.
 */
final class PhotoQuality {

    static final String STANDARD = "standard";
    static final String FAST = "fast";
    static final String FULL = "full";

    /** An unknown or absent value reads as the balanced tier. */
    static String normalize(String value) {
        // A null value fails both equals checks, so it normalizes to STANDARD.
        if (FAST.equals(value)) return FAST;
        if (FULL.equals(value)) return FULL;
        return STANDARD;
    }

    static String label(String value) {
        switch (normalize(value)) {
            case FAST:
                return "Fast";
            case FULL:
                return "Full quality";
            default:
                return "Standard";
        }
    }

    /**
     * Cap on the photo's longer edge in pixels.
     *
     * Full quality has no pixel cap: the byte budget is the real constraint.
     */
    static int edge(String value, boolean original) {
        // Original ignores the tier: it always gets a 1600 px edge here and a 950,000-byte budget
        // in bytes().
        if (original) return 1600;
        switch (normalize(value)) {
            case FAST:
                return 1280;
            case FULL:
                return Integer.MAX_VALUE;
            default:
                return 2560;
        }
    }

    static long bytes(String value, boolean original) {
        if (original) return 950_000L;
        switch (normalize(value)) {
            case FAST:
                return 650_000L;
            case FULL:
                return 100_000_000L;
            default:
                return 2_500_000L;
        }
    }

    /** Starting JPEG quality. */
    static int jpeg(String value) {
        switch (normalize(value)) {
            case FAST:
                return 80;
            case FULL:
                return 95;
            default:
                return 88;
        }
    }

    /**
     * Decimal units. For example, 2,500,000 gives "2.5 MB" and 650,000 gives "650 KB". Anything
     * under 500 bytes, including 0, rounds to 0 and is shown as "1 KB". The decimal separator
     * follows the default locale.
     */
    static String size(long bytes) {
        return bytes >= 1_000_000L
                ? String.format(Locale.getDefault(), "%.1f MB", bytes / 1_000_000.0)
                : Math.max(1L, Math.round(bytes / 1_000.0)) + " KB";
    }

    private PhotoQuality() {}
}
