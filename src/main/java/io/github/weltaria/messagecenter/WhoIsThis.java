package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// "Who is this?" — identify an unknown sender by looking for their number across the other
// conversations' members, falling back to a contacts list.
final class WhoIsThis {

    private WhoIsThis() {}

    /** A match: the best-known name for the number, and the other conversations it appears in. */
    static final class Found {
        String name = "";                         // "" = nothing found
        final List<JSONObject> groups = new ArrayList<>();
    }

    /**
     * Find everything we know about {@code number}.
     *
     * @param currentConvID skipped so it isn't listed as one of its own other chats
     * @param others        conversations to search; paired (one-to-one) ones are skipped
     * @param contacts      contacts result (may be null/empty); the fallback for a real name
     * @return a Found with the first real name seen (empty if none) and the groups it's in
     */
    static Found find(String number, String currentConvID, List<JSONObject> others, JSONArray contacts) {
        Found f = new Found();
        String want = ContactSearch.key(number);
        // Keys under 7 characters return an empty Found, with no groups and no name.
        if (want.length() < 7) return f; // too short to be a reliable key

        for (JSONObject c : others) {
            // This skips the open conversation and any conversation where PairedProtocol.other()
            // finds a partner.
            if (c.optString("conversationID").equals(currentConvID) || PairedProtocol.other(c) != null) continue;
            for (JSONObject m : PairedProtocol.members(c)) {
                if (!want.equals(ContactSearch.key(PairedProtocol.number(m)))) continue;
                // If the number appears as more than one member of the same conversation, that
                // conversation is still listed only once.
                if (!f.groups.contains(c)) f.groups.add(c);
                // The first real name found wins, and later matches never overwrite it.
                if (f.name.isEmpty()) f.name = realName(PairedProtocol.string(m, "fullName"), PairedProtocol.string(m, "firstName"));
            }
        }
        // Contacts are consulted only when no conversation supplied a name, and the loop stops at
        // the first hit.
        if (f.name.isEmpty() && contacts != null) {
            for (int i = 0;
                 i < contacts.length() && f.name.isEmpty(); i++) {
                JSONObject p = contacts.optJSONObject(i);
                if (p == null) continue;
                JSONObject num = p.optJSONObject("number");
                if (num != null && want.equals(ContactSearch.key(PairedProtocol.string(num, "number")))) f.name = realName(p.optString("name"), "");
            }
        }
        return f;
    }

    /** “Also in …” line for a Found's groups — names joined, or “No group chats in common”. */
    static String alsoIn(List<String> names) {
        if (names.isEmpty()) return "No group chats in common";
        if (names.size() == 1) return "Also in " + names.get(0);
        if (names.size() == 2) return "Also in " + names.get(0) + " and " + names.get(1);
        // For example, five names give "Also in A, B and 3 more".
        return "Also in " + names.get(0) + ", " + names.get(1) + " and " + (names.size() - 2) + " more";
    }

    private static String realName(String a, String b) { // first candidate that's a real, non-number name
        // Null, blank or number-like candidates are skipped, and the kept name is returned
        // trimmed.
        for (String n : new String[]{ a, b }) if (n != null && !n.trim().isEmpty() && !ContactSearch.numberLike(n)) return n.trim();
        return "";
    }
}
