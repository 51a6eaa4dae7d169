/*
 * Joins recognizer fragments into one space-separated string, collapsing whitespace and dropping
 * blank fragments. When no fragment has punctuation, it capitalizes each fragment and ends it with
 * a period, and for English it turns a standalone i into I.
 */
package io.github.weltaria.messagecenter;

import java.util.List;
import java.util.regex.Pattern;

/** Turns recognizer fragments into readable conversation text. */
final class TranscriptText {
  private static final Pattern PUNCTUATION = Pattern.compile("[.,?!]");

  /**
   * Matches i as a whole word unless a period and a word character follow, so "i.e" is left alone.
   */
  private static final Pattern LONE_I = Pattern.compile("\\bi\\b(?!\\.\\w)");

  private TranscriptText() {}

  /**
   * When no fragment has any punctuation, each fragment is treated as a
   * sentence: capitalized and ended with a period if it ends in a letter or
   * digit. For English, a lone "i" becomes "I".
   */
  static String join(List<String> fragments, boolean englishPronoun) {
    // Decided once for all fragments, so a single punctuated fragment turns off sentence shaping
    // for the whole text.
    boolean hasPunctuation =
        fragments.stream()
            .anyMatch(
                fragment -> fragment != null && PUNCTUATION.matcher(fragment).find());
    StringBuilder result = new StringBuilder();
    for (String raw : fragments) {
      if (raw == null) continue;
      String text = raw.trim().replaceAll("\\s+", " ");
      if (text.isEmpty()) continue;
      if (englishPronoun) text = LONE_I.matcher(text).replaceAll("I");
      if (!hasPunctuation) {
        // The text is non-empty here, so the first character exists; only that character is
        // uppercased.
        text = text.substring(0, 1).toUpperCase() + text.substring(1);
        char last = text.charAt(text.length() - 1);
        if (Character.isLetterOrDigit(last)) text += ".";
      }
      if (result.length() > 0) result.append(' ');
      result.append(text);
    }
    return result.toString();
  }
}
