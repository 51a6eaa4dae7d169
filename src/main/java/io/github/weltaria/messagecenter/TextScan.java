package io.github.weltaria.messagecenter;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.LruCache;

import java.util.List;
import java.util.TimeZone;

/**
 * Cached scan of a message's text: link spans, addresses and smart-text hits are
 * computed once per text and local day, so repeated draws don't re-run the
 * detectors. One-time codes are cached separately by text in {@link #code}.
 */
final class TextScan {

  final int[][] linkRanges;   // URL span bounds
  final String[] linkUrls;    // URLs, per linkRanges entry
  final List<int[]> places;   // address spans
  final List<SmartText.Hit> smart;  // smart-text hits

  private TextScan(int[][] linkRanges, String[] linkUrls, List<int[]> places, List<SmartText.Hit> smart) {
    this.linkRanges = linkRanges;
    this.linkUrls = linkUrls;
    this.places = places;
    this.smart = smart;
  }

  /**
   * Both caches are bounded by entry count, 800 each, not by text size.
   */
  private static final LruCache<String, TextScan> scans = new LruCache<>(800);
  private static final LruCache<String, String> codes = new LruCache<>(800);

  static TextScan of(String text, long ms) {
    // Smart text depends on the message's local day and the time zone, so both are part of the key.
    TimeZone zone = TimeZone.getDefault();
    // Local day number: the offset-adjusted time divided by a day in ms. For example, 1.5 days
    // past the epoch at offset zero gives day 1. The key therefore changes at local midnight or
    // when the zone changes.
    String key = ((ms + zone.getOffset(ms)) / 86400000L) + "|" + zone.getID() + "|" + text;
    TextScan hit = scans.get(key);
    if (hit != null) return hit;
    SpannableString s = new SpannableString(text);
    // With no links found, both stay empty arrays, never null.
    int[][] ranges = new int[0][];
    String[] urls = new String[0];
    if (Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
      URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
      ranges = new int[spans.length][];
      urls = new String[spans.length];
      for (int i = 0; i < spans.length; i++) {
        ranges[i] = new int[] {s.getSpanStart(spans[i]), s.getSpanEnd(spans[i])};
        urls[i] = spans[i].getURL();
      }
    }
    TextScan scan = new TextScan(ranges, urls, ChatText.addresses(text), SmartText.all(text, ms, zone));
    scans.put(key, scan);
    return scan;
  }

  /** Drops both caches. */
  static void clear() {
    scans.evictAll();
    codes.evictAll();
  }

  static String code(String text) {
    String hit = codes.get(text);
    if (hit != null) return hit;
    String c = ChatText.oneTimeCode(text);
    codes.put(text, c);
    return c;
  }
}
