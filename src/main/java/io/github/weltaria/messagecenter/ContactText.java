/*
 * Text helpers for contact and compose views: of builds the one-line label for a contact, and
 * insert splices text into a message body at the current selection, returning the new body and the
 * cursor position just after the inserted text.
 */
package io.github.weltaria.messagecenter;

final class ContactText {

    private ContactText() {}

    /**
     * The result reads "phone: display, custom". The phone is dropped when its digits equal the
     * display's, such as phone "+1 555" with display "1555"; a phone with no digits, such as
     * "Bank", is dropped only when the display reads the same. With no display, custom follows
     * ": ".
     */
    static String of(String phone, String display, String custom) {
        String phoneValue = phone == null ? "" : phone.trim();
        String displayValue = display == null ? "" : display.trim();
        String customValue = custom == null ? "" : custom.trim();
        boolean showPhone = !phoneValue.isEmpty() && (digits(phoneValue).isEmpty()
                ? !phoneValue.equals(displayValue)
                : !digits(phoneValue).equals(digits(displayValue)));
        StringBuilder out = new StringBuilder();
        if (showPhone) out.append(phoneValue);
        if (!displayValue.isEmpty()) out.append(out.length() > 0 ? ": " : "").append(displayValue);
        if (!customValue.isEmpty()) {
            // With a display written, custom follows a comma, e.g. phone dropped, display "Ana"
            // and custom "Work" give "Ana, Work".
            out.append(out.length() > 0 ? (displayValue.isEmpty() ? ": " : ", ") : "")
                    .append(customValue);
        }
        return out.toString();
    }

    /**
     * Indices are clamped to the body; a negative start means the end of the body, and a negative
     * or earlier end collapses the selection to start, so nothing is replaced.
     */
    static Inserted insert(String body, int selectionStart, int selectionEnd, String text) {
        String source = body == null ? "" : body;
        int start = Math.max(0, Math.min(selectionStart < 0 ? source.length() : selectionStart,
                source.length()));
        int end = Math.max(start, Math.min(selectionEnd < 0 ? start : selectionEnd,
                source.length()));
        String before = source.substring(0, start);
        String after = source.substring(end);
        // A newline is added on a side only when the neighbouring character is not whitespace,
        // e.g. inserting "X" between "ab" and "cd" gives "ab\nX\ncd" with cursor 4.
        String prefix = !before.isEmpty()
                && !Character.isWhitespace(before.charAt(before.length() - 1)) ? "\n" : "";
        String suffix = !after.isEmpty()
                && !Character.isWhitespace(after.charAt(0)) ? "\n" : "";
        return new Inserted(before + prefix + text + suffix + after,
                before.length() + prefix.length() + text.length());
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only 0 to 9.
     */
    private static String digits(String value) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            if (Character.isDigit(value.charAt(index))) out.append(value.charAt(index));
        }
        return out.toString();
    }

    /**
     * cursor points just past the inserted text, before any trailing newline that insert added.
     */
    static final class Inserted {
        final String text;
        final int cursor;

        Inserted(String text, int cursor) {
            this.text = text;
            this.cursor = cursor;
        }
    }
}
