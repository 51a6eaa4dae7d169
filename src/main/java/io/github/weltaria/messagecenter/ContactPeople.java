/*
 * Turns flat contact phone rows into people with deduplicated numbers. group first buckets rows by
 * contact id in first-seen order, keying each number by its last ten digits through
 * ContactSearch.key and skipping rows with no digits. It then merges contacts whose folded names
 * match exactly and that share at least one number key. All numbers enter a person through add, so
 * each person holds at most one Number per key, upgraded when a later duplicate offers a formatted
 * display form or a first non-empty label.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ContactPeople {

    /**
     * One input row; the constructor turns null text to empty and trims it, so later isEmpty
     * checks cover both null and blank.
     */
    static final class Row {
        final long contact;
        final String name;
        final String raw;
        final String normalized;
        final String label;

        Row(long contact, String name, String raw, String normalized,
                String label) {
            this.contact = contact;
            this.name = name == null ? "" : name.trim();
            this.raw = raw == null ? "" : raw.trim();
            this.normalized = normalized == null ? "" : normalized.trim();
            this.label = label == null ? "" : label.trim();
        }
    }

    /**
     * key decides equality between numbers; shown is the display text and may differ between rows
     * that share a key.
     */
    static final class Number {
        final String shown;
        final String label;
        final String key;

        Number(String shown, String label, String key) {
            this.shown = shown;
            this.label = label;
            this.key = key;
        }
    }

    static final class Person {
        final long contact;
        final String name;
        /**
         * Accent-stripped, lower-cased name; group merges two people only when this matches
         * exactly.
         */
        final String folded;
        final List<Number> numbers = new ArrayList<>();

        Person(long contact, String name) {
            this.contact = contact;
            this.name = name;
            folded = ContactSearch.fold(name);
        }

        boolean has(String key) {
            for (Number number : numbers) {
                if (number.key.equals(key)) return true;
            }
            return false;
        }
    }

    private ContactPeople() {}

    static List<Person> group(List<Row> rows) {
        Map<Long, Person> byContact = new LinkedHashMap<>();
        for (Row row : rows) {
            // The normalized form is preferred, with the raw number as fallback, e.g. raw "+1
            // (555) 010-1234" has eleven digits and keeps the last ten, "5550101234".
            String key = ContactSearch.key(row.normalized.isEmpty() ? row.raw : row.normalized);
            // Rows with no digits are dropped before any person is made, so a contact whose rows
            // all lack digits never appears.
            if (key.isEmpty()) continue;
            Person person = byContact.get(row.contact);
            if (person == null) {
                // The first kept row of a contact fixes its name, falling back to that row's raw
                // number when the name is blank.
                person = new Person(row.contact, row.name.isEmpty() ? row.raw : row.name);
                byContact.put(row.contact, person);
            }
            add(person, row.raw, row.label, key);
        }

        List<Person> result = new ArrayList<>();
        // A contact is merged into the earliest kept person with the same folded name and any
        // shared key, otherwise kept as new; same-named contacts with no common number stay apart.
        for (Person candidate : byContact.values()) {
            Person existing = null;
            for (Person row : result) {
                if (row.folded.equals(candidate.folded) && shares(row, candidate)) {
                    existing = row;
                    break;
                }
            }
            if (existing == null) {
                result.add(candidate);
            } else {
                for (Number number : candidate.numbers) {
                    add(existing, number.shown, number.label, number.key);
                }
            }
        }
        return result;
    }

    private static void add(Person person, String shown, String label, String key) {
        for (int index = 0; index < person.numbers.size(); index++) {
            Number existing = person.numbers.get(index);
            if (!existing.key.equals(key)) continue;
            // A duplicate replaces the shown text only when it is formatted and the kept one is
            // not, e.g. kept "5550101234" becomes "(555) 010-1234".
            boolean preferShown = !formatted(existing.shown) && formatted(shown);
            if (preferShown || (existing.label.isEmpty() && !label.isEmpty())) {
                person.numbers.set(index, new Number(
                        preferShown ? shown : existing.shown,
                        existing.label.isEmpty() ? label : existing.label,
                        key));
            }
            return;
        }
        person.numbers.add(new Number(shown, label, key));
    }

    private static boolean shares(Person left, Person right) {
        for (Number number : right.numbers) {
            if (left.has(number.key)) return true;
        }
        return false;
    }

    /**
     * Formatted means whitespace, a parenthesis, a hyphen or a dot anywhere in the text.
     */
    private static boolean formatted(String value) {
        return value.matches(".*[\\s()\\-.].*");
    }
}
