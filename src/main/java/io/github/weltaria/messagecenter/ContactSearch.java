/*
 * Text helpers for contact search: fold makes names comparable by stripping combining marks and
 * lower-casing, key reduces a phone number to at most its last ten digits, and score ranks how a
 * folded query matches two folded name fields, with a raw-phone digit match as fallback; lower
 * scores rank better and -1 means no match.
 */
package io.github.weltaria.messagecenter;

import java.text.Normalizer;
import java.util.Locale;

final class ContactSearch {

    private ContactSearch() {}

    static String fold(String value) {
        if (value == null || value.isEmpty()) return "";
        String base = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return base.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Returns 0 for a prefix, 1 for the start of a later word, 2 for a substring, best over both
     * names; 3 only when no name matches and three or more query digits appear in rawPhone. An
     * empty query scores 0.
     */
    static int score(String primaryFolded, String secondaryFolded, String rawPhone,
            String normalizedQuery, String digits) {
        if (normalizedQuery.isEmpty()) return 0;
        int best = -1;
        for (String value : new String[]{primaryFolded, secondaryFolded}) {
            if (value == null || value.isEmpty()) continue;
            int rank;
            if (value.startsWith(normalizedQuery)) rank = 0;
            else if (wordStarts(value, normalizedQuery)) rank = 1;
            else if (value.contains(normalizedQuery)) rank = 2;
            else continue;
            if (best < 0 || rank < best) best = rank;
        }
        if (best >= 0) return best;
        if (digits.length() >= 3 && rawPhone != null && rawPhone.contains(digits)) return 3;
        return -1;
    }

    /**
     * True for null, blank, or text made only of plus signs, digits, whitespace, parentheses,
     * dots, hyphens and the directional formatting characters U+202A and U+202C.
     */
    static boolean numberLike(String value) {
        if (value == null) return true;
        String trimmed = value.trim();
        return trimmed.isEmpty() || trimmed.matches("[+\\d\\s().\\-\\u202A\\u202C]+");
    }

    static String key(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * Tries each position that follows a non-letter, non-digit character, so "jo" matches
     * "mary-jo" at index 5; index 0 is covered by the prefix test in score.
     */
    private static boolean wordStarts(String folded, String query) {
        for (int index = 1; index < folded.length(); index++) {
            if (!Character.isLetterOrDigit(folded.charAt(index - 1))
                    && folded.startsWith(query, index)) {
                return true;
            }
        }
        return false;
    }
}
