package io.github.weltaria.messagecenter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The few fields of a vCard that chats show: name, organisation, phone numbers and email addresses.
 */
final class VCard {
    String name = "";
    String org = "";
    final List<String> phones = new ArrayList<>();
    final List<String> emails = new ArrayList<>();

    /**
     * A card with only ORG never reports empty after parse, because parse copies ORG into the
     * name.
     */
    boolean empty() { return name.isEmpty() && phones.isEmpty() && emails.isEmpty(); }

    /** Read vCard text; only the first card counts. */
    static VCard parse(String text) {
        VCard card = new VCard();
        if (text == null) return card;
        // Undo the line folding (a line continues when the next one starts with a space or tab)
        // and quoted-printable soft breaks before splitting into lines.
        String[] lines = text.replace("\r\n", "\n").replace("\r", "\n")
                .replaceAll("\n[ \t]", "").replaceAll("=\n", "").split("\n");
        boolean open = false;
        String fallbackName = "";
        for (String line : lines) {
            int colon = line.indexOf(':');
            // Skips lines without a colon and lines that start with one, since neither has a
            // property name.
            if (colon <= 0) continue;
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            String[] parts = head.split(";");
            String name = parts[0].toUpperCase(Locale.ROOT);
            int dot = name.lastIndexOf('.'); // group prefix, as in item1.TEL
            if (dot >= 0) name = name.substring(dot + 1);
            if (name.equals("BEGIN")) {
                // A second BEGIN means another card has started, so reading ends here.
                if (open) break; // only the first card matters
                open = true;
                continue;
            }
            if (name.equals("END")) {
                // An END seen before any BEGIN is ignored; only the first card's END stops
                // reading.
                if (open) break;
                continue;
            }
            String headUp = head.toUpperCase(Locale.ROOT);
            if (headUp.contains("ENCODING=QUOTED-PRINTABLE")
                    || headUp.contains(";QUOTED-PRINTABLE")) {
                // Decoding comes before unescape, with the charset taken from the parameters and
                // UTF-8 as the default.
                value = quotedPrintable(value, charset(parts));
            }
            switch (name) {
                case "FN":
                    if (card.name.isEmpty()) card.name = unescape(value).trim();
                    break;
                case "N":
                    fallbackName = value;
                    break;
                case "ORG":
                    if (card.org.isEmpty())
                        card.org = unescape(value.split("(?<!\\\\);")[0]).trim();
                    break;
                case "TEL":
                    String phone = unescape(value).replaceFirst("(?i)^tel:", "").trim();
                    // Duplicates are dropped by exact text only, so "+1 555" and "+1555" are both
                    // kept.
                    if (!phone.isEmpty() && !card.phones.contains(phone)) card.phones.add(phone);
                    break;
                case "EMAIL":
                    String email = unescape(value).trim();
                    if (!email.isEmpty() && !card.emails.contains(email)) card.emails.add(email);
                    break;
            }
        }
        if (card.name.isEmpty() && !fallbackName.isEmpty()) {
            // N is family;given;additional;prefixes;suffixes. Build a readable name in that order.
            String[] parts = fallbackName.split("(?<!\\\\);", -1);
            StringBuilder built = new StringBuilder();
            for (int i : new int[]{3, 1, 2, 0, 4}) {
                if (i < parts.length && !parts[i].trim().isEmpty()) {
                    if (built.length() > 0) built.append(' ');
                    built.append(unescape(parts[i]).trim());
                }
            }
            card.name = built.toString();
        }
        if (card.name.isEmpty() && !card.org.isEmpty()) card.name = card.org;
        return card;
    }

    private static Charset charset(String[] parts) {
        for (String p : parts) {
            if (p.toUpperCase(Locale.ROOT).startsWith("CHARSET=")) {
                try {
                    // 8 is the length of "CHARSET=". An unknown name falls through to the next
                    // parameter, then to UTF-8.
                    return Charset.forName(p.substring(8));
                } catch (Exception ignored) {
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Quoted-printable decoding: =XX is a byte, everything else is taken as it is. */
    static String quotedPrintable(String text, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A "=" with fewer than two characters after it, or with non-hex digits, is written as
            // a plain character.
            if (c == '=' && i + 2 < text.length()) {
                try {
                    out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (Exception ignored) {
                }
            }
            // Plain characters are encoded in the same charset as the =XX bytes, so multi-byte
            // sequences decode as one string.
            byte[] bytes = String.valueOf(c).getBytes(charset);
            out.write(bytes, 0, bytes.length);
        }
        return new String(out.toByteArray(), charset);
    }

    private static String unescape(String text) {
        // Read left to right, so an escaped backslash never joins the character after it.
        return java.util.regex.Pattern.compile("\\\\([nN,;:\\\\])").matcher(text).replaceAll(m ->
                m.group(1).equalsIgnoreCase("n") ? "\n" : java.util.regex.Matcher.quoteReplacement(m.group(1)));
    }
}
