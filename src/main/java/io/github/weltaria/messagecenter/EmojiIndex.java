package io.github.weltaria.messagecenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local search over an emoji catalog, held in memory.
 *
 * <p>One emoji per line, tab-separated, columns: emoji, category, version,
 * name, keywords, skin-tone variants, and the version of each variant
 * (a missing version means the parent's version). Lines that are empty or
 * start with '#' are skipped.
 */
final class EmojiIndex {

    /** The category ids shown in the picker, in order. */
    static final int[] CATEGORIES = {0, 1, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Entry i names category CATEGORIES[i], not id i. This array and CATEGORY_ICONS must stay the
     * same length as CATEGORIES.
     */
    static final String[] CATEGORY_NAMES = {
            "Smileys & emotion",
            "People",
            "Animals & nature",
            "Food & drink",
            "Travel & places",
            "Activities",
            "Objects",
            "Symbols",
            "Flags",
    };

    static final String[] CATEGORY_ICONS = {
            "\uD83D\uDE00", "\uD83D\uDC4B", "\uD83D\uDC3B", "\uD83C\uDF54",
            "\u2708\uFE0F", "\u26BD", "\uD83D\uDCA1", "\uD83D\uDD23",
            "\uD83C\uDFC1",
    };

    /**
     * The emoji most people reach for, in popularity order, space-separated.
     */
    private static final String POPULAR =
            "\uD83D\uDE02 \u2764\uFE0F \uD83E\uDD23 \uD83D\uDC4D \uD83D\uDE2D "
            + "\uD83D\uDE4F \uD83D\uDE18 \uD83E\uDD70 \uD83D\uDE0D \uD83D\uDE0A "
            + "\uD83C\uDF89 \uD83D\uDE01 \uD83D\uDC95 \uD83E\uDD7A \uD83D\uDE05 "
            + "\uD83D\uDD25 \u263A\uFE0F \uD83E\uDD26 \u2665\uFE0F \uD83E\uDD37 "
            + "\uD83D\uDE44 \uD83D\uDE06 \uD83E\uDD17 \uD83D\uDE09 \uD83C\uDF82 "
            + "\uD83E\uDD14 \uD83D\uDC4F \uD83D\uDE42 \uD83D\uDE33 \uD83E\uDD73 "
            + "\uD83D\uDE0E \uD83D\uDC4C \uD83D\uDC9C \uD83D\uDE14 \uD83D\uDCAA "
            + "\u2728 \uD83D\uDC96 \uD83D\uDC40 \uD83D\uDE0B \uD83D\uDE0F "
            + "\uD83D\uDE22 \uD83D\uDC49 \uD83D\uDC97 \uD83D\uDE29 \uD83D\uDCAF "
            + "\uD83C\uDF39 \uD83D\uDC9E \uD83C\uDF88 \uD83D\uDC99 \uD83D\uDE03 "
            + "\uD83D\uDE21 \uD83D\uDC90 \uD83D\uDE1C \uD83D\uDE48 \uD83E\uDD1E "
            + "\uD83D\uDE04 \uD83E\uDD24 \uD83D\uDE4C \uD83E\uDD2A \u2763\uFE0F "
            + "\uD83D\uDE00 \uD83D\uDC8B \uD83D\uDC80 \uD83D\uDC47 \uD83D\uDC94 "
            + "\uD83D\uDE0C \uD83D\uDC93 \uD83E\uDD29 \uD83D\uDE43 \uD83D\uDE2C "
            + "\uD83D\uDE31 \uD83D\uDE34 \uD83E\uDD2D \uD83D\uDE10 \uD83C\uDF1E "
            + "\uD83D\uDE12 \uD83D\uDE07 \uD83C\uDF38 \uD83D\uDE08 \uD83C\uDFB6 "
            + "\u270C\uFE0F \uD83C\uDF8A \uD83E\uDD75 \uD83D\uDE1E \uD83D\uDC9A "
            + "\u2600\uFE0F \uD83D\uDda4 \uD83D\uDCB0 \uD83D\uDE1A \uD83D\uDC51 "
            + "\uD83C\uDF81 \uD83D\uDCA5 \uD83D\uDE4B \u2639\uFE0F \uD83D\uDE11 "
            + "\uD83E\uDD74 \uD83D\uDC48 \uD83D\uDCA9 \u2705 \uD83D\uDC36 "
            + "\uD83C\uDF55 \uD83C\uDF7A \uD83C\uDF84 \u2B50 \uD83C\uDF08 "
            + "\uD83D\uDE4C \uD83E\uDD1D \uD83D\uDC4B \u2714\uFE0F \u274C "
            + "\u26A0\uFE0F \uD83D\uDCCD \uD83D\uDCF7 \uD83C\uDFC6 \u26BD \uD83C\uDFC0";

    /** Popularity rank, keyed by emoji text without variation selectors. */
    private static final Map<String, Integer> RANK = new HashMap<>();
    static {
        // Items are split on single spaces, and ranks are zero-based, so the first item ranks 0.
        String[] popular = POPULAR.split(" ");
        for (int i = 0; i < popular.length; i++) {
            // keep the FIRST rank if one appears twice
            RANK.putIfAbsent(plain(popular[i]), i);
        }
    }

    static final class Emoji {
        final String emoji;
        final int category;
        final double version;
        final String name;
        /** Lowercased words of the name, the strongest ranking signal. */
        final String[] nameWords;
        final String[] keywords;
        /** Skin-tone variants of this emoji. */
        final String[] skins;
        /** Emoji version of each skin-tone variant. */
        final double[] skinVersions;
        /** Position of this emoji in the catalog. */
        final int order;

        Emoji(String emoji, int category, double version, String name,
                String keywords, String skins, String skinVersions, int order) {
            this.emoji = emoji;
            this.category = category;
            this.version = version;
            this.name = name;
            this.order = order;
            // Colons and commas become spaces, so a name "a: b, c" gives the words a, b and c.
            this.nameWords = split(name.toLowerCase(Locale.ROOT).replaceAll("[:,]", " "));
            this.keywords = split(keywords);
            this.skins = split(skins);
            String[] sv = split(skinVersions);
            this.skinVersions = new double[this.skins.length];
            for (int i = 0; i < this.skins.length; i++) {
                // a variant without its own version takes the parent's
                this.skinVersions[i] = i < sv.length ? Double.parseDouble(sv[i]) : version;
            }
        }

        boolean hasSkins() {
            return skins.length > 0;
        }

        /**
         * Index of this emoji in the popularity list, or MAX_VALUE when the
         * list does not name it.
         */
        int rank() {
            Integer r = RANK.get(plain(emoji));
            return r == null ? Integer.MAX_VALUE : r;
        }
    }

    private final List<Emoji> all;
    /** Emoji text to entry, including skin-tone variants mapped to their parent. */
    private final Map<String, Emoji> byEmoji = new HashMap<>();

    private EmojiIndex(List<Emoji> all) {
        this.all = Collections.unmodifiableList(all);
        for (Emoji e : all) {
            // A parent's own text always ends up mapped to a parent, because put overrides a
            // variant mapped earlier. A later parent with the same plain text replaces an earlier
            // one.
            byEmoji.put(plain(e.emoji), e);
            for (String s : e.skins) {
                // A variant maps to its PARENT, unless that text is already a key.
                byEmoji.putIfAbsent(plain(s), e);
            }
        }
    }

    /**
     * The entry for an emoji or one of its skin-tone variants, or null when
     * unknown.
     */
    Emoji find(String emoji) {
        return emoji == null ? null : byEmoji.get(plain(emoji));
    }

    static EmojiIndex read(Reader source) throws IOException {
        List<Emoji> all = new ArrayList<>();
        BufferedReader reader = new BufferedReader(source);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty columns, so a line with empty keyword or skin
            // columns still has six fields.
            String[] f = line.split("\t", -1);
            if (f.length < 6) continue;
            try {
                all.add(new Emoji(
                        f[0], Integer.parseInt(f[1]), Double.parseDouble(f[2]),
                        f[3], f[4], f[5], f.length > 6 ? f[6] : "", all.size()));
            } catch (NumberFormatException ignored) {
                // a malformed line is skipped rather than failing the whole index
            }
        }
        return new EmojiIndex(all);
    }

    /** An index with nothing in it, for when the catalog fails to load. */
    static EmojiIndex empty() {
        return new EmojiIndex(new java.util.ArrayList<Emoji>());
    }

    List<Emoji> all() {
        return all;
    }

    /** Everything in one category, in catalog order. */
    List<Emoji> category(int id) {
        List<Emoji> out = new ArrayList<>();
        for (Emoji e : all) {
            if (e.category == id) out.add(e);
        }
        return out;
    }

    /**
     * Search, best matches first, at most {@code limit} results.
     *
     * <p>An exact word scores above a prefix match, which scores above a match
     * inside the name. Every query word must match somewhere, so "red car"
     * does not return everything that is red plus everything that is a car.
     */
    List<Emoji> search(String query, int limit) {
        // A null or blank query yields an empty list.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String[] words = split(q);
        if (words.length == 0) return new ArrayList<>();

        List<Emoji> hits = new ArrayList<>();
        Map<Emoji, Integer> scores = new HashMap<>();
        for (Emoji e : all) {
            int score = 0;
            // which words of the name were matched by some query word
            boolean[] onLabel = new boolean[e.nameWords.length];
            for (String w : words) {
                // The stem is used only for prefix tests, and exact tests use the word as typed.
                // So "smiled" (stem "smil") still reaches "smile" by prefix.
                String word = stem(w);
                int best = 0;
                for (int i = 0; i < e.nameWords.length; i++) {
                    String n = e.nameWords[i];
                    // Each query word scores its best single signal. A name word scores 6 exact or
                    // 3 by prefix. A keyword scores 4 exact or 2 by prefix. A substring of the
                    // name scores 1.
                    int s = n.equals(w) ? 6 : (n.startsWith(w) || n.startsWith(word)) ? 3 : 0;
                    if (s > 0) onLabel[i] = true;
                    best = Math.max(best, s);
                }
                for (String k : e.keywords) {
                    best = Math.max(best, k.equals(w) ? 4 : (k.startsWith(w) || k.startsWith(word)) ? 2 : 0);
                }
                // a long word may appear INSIDE the name
                if (best == 0 && w.length() >= 3
                        && e.name.toLowerCase(Locale.ROOT).contains(w)) {
                    best = 1;
                }
                // One unmatched query word drops the entry, however well the other words scored.
                if (best == 0) { score = 0; break; }
                score += best;
            }
            if (score == 0) continue;
            // An exact name match wins outright; covering every word of the
            // name earns a smaller bonus.
            boolean allOnLabel = e.nameWords.length > 0;
            for (boolean b : onLabel) allOnLabel &= b;
            String namePhrase = e.name.toLowerCase(Locale.ROOT);
            // q is the trimmed, lowercased query. "Red Heart" against the name "red heart" scores
            // 6 + 6 + 20 = 32, plus 3 when popular. The +4 all-words bonus never stacks with this
            // one.
            if (namePhrase.equals(q)) score += 20;
            else if (allOnLabel) score += 4;
            // entries on the popularity list get a small boost
            if (e.rank() != Integer.MAX_VALUE) score += 3;
            scores.put(e, score);
            hits.add(e);
        }
        // rank() does a RANK lookup on every comparison.
        Collections.sort(hits, (a, b) -> {
            // higher score first
            if (!scores.get(a).equals(scores.get(b))) {
                return Integer.compare(scores.get(b), scores.get(a));
            }
            // then popularity rank...
            if (a.rank() != b.rank()) {
                return Integer.compare(a.rank(), b.rank());
            }
            // ...then catalog order
            return Integer.compare(a.order, b.order);
        });
        // A negative limit makes subList throw, and 0 gives an empty list. The copy keeps the
        // result independent of hits.
        return hits.size() > limit ? new ArrayList<>(hits.subList(0, limit)) : hits;
    }

    /**
     * Drops the variation selectors U+FE0F and U+FE0E, so an emoji written
     * with or without one maps to the same key.
     */
    static String plain(String emoji) {
        // Throws on null. find() checks for null first.
        return emoji.replace("\uFE0F", "").replace("\uFE0E", "");
    }

    /**
     * A deliberately simple stemmer: drop a trailing "ing", "ed", "s" (but not
     * "ss"), or "e" from words long enough to keep a stem.
     */
    static String stem(String w) {
        // Examples: "dancing" gives "danc", both "smiled" and "smile" give "smil", "cats" gives
        // "cat", and "glass" stays as is.
        if (w.length() > 5 && w.endsWith("ing")) return w.substring(0, w.length() - 3);
        if (w.length() > 4 && w.endsWith("ed")) return w.substring(0, w.length() - 2);
        if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) return w.substring(0, w.length() - 1);
        if (w.length() > 4 && w.endsWith("e")) return w.substring(0, w.length() - 1);
        return w;
    }

    private static String[] split(String s) {
        String t = s == null ? "" : s.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }
}
