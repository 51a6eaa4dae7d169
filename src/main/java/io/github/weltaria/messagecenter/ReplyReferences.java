/*
 * Extracts reply and identity IDs from message JSON objects and carries reply and delivery details
 * from a stored copy of a message into a freshly received copy of it. primary, references and
 * identities each build ordered, duplicate-free ID lists through the shared add filter. preserve
 * merges an old and a fresh copy of the same message. isReply and diagnostics reuse primary and
 * references to decide whether a message is a reply and to describe its reply fields.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads and preserves reply references in message objects. */
final class ReplyReferences {
    static String primary(JSONObject comment) {
        // The structured reply target is the messageID inside the replyMessage object, trimmed so
        // that a whitespace-only ID counts as empty in the isEmpty checks in preserve and
        // diagnostics.
        return PairedProtocol.string(comment.optJSONObject("replyMessage"), "messageID").trim();
    }

    /** Returns the structured reply ID followed by any extra reference IDs, without duplicates. */
    static List<String> references(JSONObject comment) {
        // The primary reply ID goes first and keeps its place ahead of the extras; e.g. primary
        // "a" with extras ["a","b",""] gives ["a","b"].
        ArrayList<String> refs = new ArrayList<>();
        add(refs, primary(comment));
        JSONArray extra = comment.optJSONArray("_replyReferenceIDs");
        if (extra != null) {
            for (int i = 0; i < extra.length(); i++) {
                add(refs, extra.optString(i));
            }
        }
        return refs;
    }

    /** Returns the IDs by which a message may be identified. */
    static List<String> identities(JSONObject comment) {
        // Order is messageID, then both IDs inside anotherMessageID, then tmpID; add skips absent
        // or repeated values.
        ArrayList<String> ids = new ArrayList<>();
        add(ids, comment.optString("messageID"));
        JSONObject another = comment.optJSONObject("anotherMessageID");
        if (another != null) {
            add(ids, another.optString("messageID"));
            add(ids, another.optString("anotherID"));
        }
        add(ids, comment.optString("tmpID"));
        return ids;
    }

    private static void add(List<String> values, String id) {
        // Rejects null, empty and the literal text "null", and keeps first-seen order by ignoring
        // repeats.
        if (id != null && !id.isEmpty() && !"null".equals(id) && !values.contains(id)) {
            values.add(id);
        }
    }

    static JSONObject preserve(JSONObject oldComment, JSONObject freshComment) {
        // The fresh copy is returned unchanged when there is no old copy, when the message or
        // conversation IDs differ, or when the fresh status contains DELETED, so stale fields
        // never undo a deletion.
        if (oldComment == null || !oldComment.optString("messageID").equals(freshComment.optString("messageID"))
            || !oldComment.optString("conversationID").equals(freshComment.optString("conversationID"))
            || PairedProtocol.status(freshComment).contains("DELETED")) {
            return freshComment;
        }
        // From here freshComment is edited in place and returned; an exception stops further
        // copying but keeps the fields already copied.
        try {
            String status = PairedProtocol.status(freshComment);
            JSONArray reactions = freshComment.optJSONArray("messageInfo");
            // Delivery fields come from the old copy only when the fresh one has no messageInfo
            // and a delivered or displayed status, and each field is copied only where the fresh
            // copy lacks it; e.g. a fresh timestamp of 0 with an old one of 1500 becomes 1500,
            // while a nonzero fresh timestamp is kept.
            if ((reactions == null || reactions.length() == 0)
                    && (status.equals("INCOMING_DISPLAYED") || status.equals("INCOMING_DELIVERED")
                        || status.equals("OUTGOING_DISPLAYED") || status.equals("OUTGOING_DELIVERED"))) {
                JSONArray oldReactions = oldComment.optJSONArray("messageInfo");
                if (oldReactions != null && oldReactions.length() > 0) {
                    freshComment.put("messageInfo", oldReactions);
                }
                if (freshComment.optLong("timestamp") == 0 && oldComment.optLong("timestamp") > 0) {
                    freshComment.put("timestamp", oldComment.get("timestamp"));
                }
                if (freshComment.optLong("type") == 0 && oldComment.optLong("type") > 0) {
                    freshComment.put("type", oldComment.get("type"));
                }
                if (freshComment.optString("participantID").isEmpty()
                    && !oldComment.optString("participantID").isEmpty()) {
                    freshComment.put("participantID", oldComment.get("participantID"));
                }
                if (freshComment.optJSONObject("senderParticipant") == null
                    && oldComment.optJSONObject("senderParticipant") != null) {
                    freshComment.put("senderParticipant", oldComment.getJSONObject("senderParticipant"));
                }
            }
            // Reply links are restored whatever the status, so a fresh copy that arrives without
            // its reply data still counts as a reply in isReply.
            if (primary(freshComment).isEmpty() && !primary(oldComment).isEmpty()) {
                freshComment.put("replyMessage", oldComment.getJSONObject("replyMessage"));
            }
            if (references(freshComment).isEmpty() && !references(oldComment).isEmpty()) {
                // Stores the old combined list, which begins with the old primary ID if there is
                // one.
                freshComment.put("_replyReferenceIDs", new JSONArray(references(oldComment)));
            }
        } catch (Exception ignored) {
        }
        return freshComment;
    }

    static boolean isReply(JSONObject comment) {
        // True on any of three signals: a replyMessage object even if its ID is blank, any
        // reference ID, or a reply notice that ChatText finds in the message text.
        return comment.optJSONObject("replyMessage") != null
            || !references(comment).isEmpty()
            || ChatText.replyFallbackBody(PairedProtocol.text(comment)) != null;
    }

    static String diagnostics(JSONObject comment) {
        JSONObject metadata = comment.optJSONObject("_replyMetadata");
        // Reports presence flags and counts rather than the IDs themselves; without
        // _replyMetadata, the two unmapped-field lines read "not captured".
        return "Reply reference diagnostics\n"
                + "App: 1.5.25\n"
                + "Message type: " + comment.optLong("type") + "\n"
                + "Structured original ID: " + !primary(comment).isEmpty() + "\n"
                + "Protocol reference count: " + references(comment).size() + "\n"
                + "Text reply notice: " + (ChatText.replyFallbackBody(PairedProtocol.text(comment)) != null) + "\n"
                + "Reply metadata present: " + (metadata != null && metadata.optBoolean("present")) + "\n"
                + "Unmapped reply fields: " + (metadata == null ? "not captured" : metadata.optJSONArray("fields")) + "\n"
                + "Unmapped message fields: " + (metadata == null
                        ? "not captured" : metadata.optJSONArray("messageFields"));
    }
}
