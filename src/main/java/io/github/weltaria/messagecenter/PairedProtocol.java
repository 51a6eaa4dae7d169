/*
 * Turns message, conversation and participant JSON into display values: millisecond times,
 * direction, text bodies, media labels, names, titles, event lines and notification decisions.
 * Low-level readers use opt accessors, so absent keys give defaults. Higher helpers chain them:
 * body goes through text, location and media; event through notice and person; the naming helpers
 * fall through Nicknames, GivenNames, contact fields and ChatText. Nothing is cached here.
 * location and media do write underscore-prefixed tags into the attachment objects they return,
 * which are the message's own nested objects.
 */
package io.github.weltaria.messagecenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and package-private. Objects are read only through opt accessors, so a
 * missing key yields "", 0, false or null rather than an exception.
 */
final class PairedProtocol {
    static String string(JSONObject object, String key) { return object == null ? "" : object.optString(key, ""); }
    /**
     * Values above 1e14 are divided by 1000, and positive values below 1e11 are multiplied by
     * 1000, so both land on a millisecond scale. For example, 1_700_000_000 becomes
     * 1_700_000_000_000, and 1_700_000_000_000_000 becomes the same. Zero, negatives and values in
     * between pass through unchanged.
     */
    static long millis(long value) { return value > 100_000_000_000_000L ? value / 1000L : (value > 0L && value < 100_000_000_000L ? value * 1000L : value); }
    /**
     * "timestamp" is preferred, with "lastMessageTimestamp" as the fallback, so the same helper
     * serves both messages and conversation summaries. A message with neither key yields 0.
     */
    static long time(JSONObject message) { return millis(message.optLong("timestamp", message.optLong("lastMessageTimestamp", 0L))); }
    static String status(JSONObject message) { return string(message.optJSONObject("messageStatus"), "status"); }
    static boolean outgoing(JSONObject message) { return outgoing(message, null); }
    /**
     * The status decides first. After that, the sender's participantID is matched against the
     * chat's participant list, and the last fallback is the embedded senderParticipant. The
     * one-argument overload passes a null chat, so it skips the list lookup.
     */
    static boolean outgoing(JSONObject message, JSONObject chat) {
        String status = status(message);
        Boolean byStatus = outgoingStatus(status);
        if (byStatus != null) return byStatus;
        String sender = message.optString("participantID", "");
        if (!sender.isEmpty() && chat != null) {
            JSONArray participants = chat.optJSONArray("participants");
            if (participants != null) for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.optJSONObject(i);
                if (participant != null && sender.equals(string(participant.optJSONObject("ID"), "participantID"))) return participant.optBoolean("isMe");
            }
        }
        JSONObject senderParticipant = message.optJSONObject("senderParticipant");
        return senderParticipant != null && senderParticipant.optBoolean("isMe");
    }
    /**
     * Returns a tri-state value; null means the status alone cannot decide. TOMBSTONE is tested
     * first, so a tombstone status counts as not outgoing even if it also starts with OUTGOING.
     * For numeric statuses, 1 to 99 mean outgoing and 100 to 299 mean incoming. An empty or
     * unrecognised status makes parseInt throw, and the method returns null.
     */
    static Boolean outgoingStatus(String status) {
        if (status.contains("TOMBSTONE")) return false;
        if (status.startsWith("OUTGOING") || status.startsWith("MESSAGE_STATUS_OUTGOING")) return true;
        if (status.startsWith("INCOMING")) return false;
        try {
            int code = Integer.parseInt(status);
            if (code >= 1 && code < 100) return true;
            if (code >= 100 && code < 300) return false;
        } catch (NumberFormatException ignored) {}
        return null;
    }
    /**
     * A status counts as failed if it has FAILED anywhere in it, or is exactly OUTGOING_CANCELED.
     */
    static boolean failed(JSONObject message) { String status = status(message); return status.contains("FAILED") || status.equals("OUTGOING_CANCELED"); }
    /**
     * Returns the single visible participant other than us in a one-to-one chat. Group chats, zero
     * such participants or more than one all give null. A missing isVisible counts as visible.
     */
    static JSONObject other(JSONObject conversation) {
        if (conversation == null || conversation.optBoolean("isGroupChat")) return null;
        JSONArray participants = conversation.optJSONArray("participants");
        JSONObject candidate = null;
        int count = 0;
        if (participants != null) for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null || p.optBoolean("isMe") || !p.optBoolean("isVisible", true)) continue;
            count++;
            if (candidate == null) candidate = p;
        }
        return count == 1 ? candidate : null;
    }
    static String participantID(JSONObject participant) { return participant == null ? "" : string(participant.optJSONObject("ID"), "participantID"); }
    static String number(JSONObject participant) { return participant == null ? "" : string(participant.optJSONObject("ID"), "number"); }
    static boolean rcs(JSONObject conversation) { return conversation != null && "RCS".equals(conversation.optString("type")); }
    static boolean latestFromMe(JSONObject conversation) {
        JSONObject latest = conversation == null ? null : conversation.optJSONObject("latestMessage");
        return latest != null && latest.optLong("fromMe") != 0L;
    }

    /**
     * Six hex digits get an opaque 0xff alpha, so "#ff0000" gives 0xffff0000. Eight digits are
     * parsed as a long and cast to int, keeping the given alpha; "80ff0000" gives 0x80ff0000 where
     * Integer.parseInt would overflow. Any other length, or a bad digit, returns the fallback.
     */
    static int color(String value, int fallback) {
        if (value == null) return fallback;
        String text = value.trim();
        if (text.startsWith("#")) text = text.substring(1);
        try {
            if (text.length() == 6) return 0xff000000 | Integer.parseInt(text, 16);
            if (text.length() == 8) return (int) Long.parseLong(text, 16);
        } catch (NumberFormatException ignored) {}
        return fallback;
    }

    /**
     * Walks code points rather than chars, so an emoji or other supplementary character is never
     * split into a lone surrogate. It returns the first letter or digit in upper case, or "#" when
     * there is none. The name must not be null.
     */
    static String initial(String name) {
        for (int index = 0; index < name.length();) {
            int cp = name.codePointAt(index);
            if (Character.isLetterOrDigit(cp)) return new String(Character.toChars(Character.toUpperCase(cp)));
            index += Character.charCount(cp);
        }
        return "#";
    }

    /**
     * Joins the cleaned text, one location line, and one label per media attachment, with newlines
     * between them. A message with none of these yields "".
     */
    static String body(JSONObject message) {
        List<String> parts = new ArrayList<>();
        String clean = text(message);
        if (!clean.isEmpty()) parts.add(clean);
        JSONObject location = location(message);
        if (location != null) {
            String caption = placeLabel(location.optString("text"));
            parts.add(caption.isEmpty() ? "Location" : "Location: " + caption);
        }
        for (JSONObject media : media(message)) parts.add(mediaLabel(media));
        return String.join("\n", parts);
    }

    /**
     * text and effect both start from the same rawText, so the marker stripped here is the one
     * effect reports.
     */
    static String text(JSONObject message) { return Effects.strip(rawText(message)); }
    static String effect(JSONObject message) { return Effects.note(rawText(message)).effect; }

    /** Message text, including any hidden effect marker, exactly as received. */
    static String rawText(JSONObject message) {
        // Joins the content of every messageInfo entry in array order, skipping entries that have
        // no text.
        JSONArray infos = message.optJSONArray("messageInfo");
        List<String> parts = new ArrayList<>();
        if (infos != null) for (int index = 0; index < infos.length(); index++) {
            JSONObject info = infos.optJSONObject(index);
            if (info == null) continue;
            String content = string(info.optJSONObject("messageContent"), "content");
            if (!content.isEmpty()) parts.add(content);
        }
        return String.join("\n", parts);
    }

    /** A shared-location entry: the place label plus the map media attachment. */
    static JSONObject location(JSONObject message) {
        // Only the first entry with locationContent is used. Its mediaContent is tagged in place
        // with the message ID, part ID and its index in messageInfo; unlike media(), no _chat tag
        // is added. A failed put is swallowed, so the object returned may lack the media key.
        JSONArray infos = message.optJSONArray("messageInfo");
        if (infos == null) return null;
        for (int index = 0; index < infos.length(); index++) {
            JSONObject info = infos.optJSONObject(index);
            JSONObject content = info == null ? null : info.optJSONObject("locationContent");
            if (content == null) continue;
            JSONObject out = new JSONObject();
            try {
                out.put("text", string(content.optJSONObject("messageContent"), "content"));
                JSONObject map = content.optJSONObject("mediaContent");
                if (map != null) {
                    map.put("_message", message.optString("messageID"));
                    map.put("_part", info.optString("actionMessageID"));
                    map.put("_index", index);
                    out.put("media", map);
                }
            } catch (Exception ignored) {}
            return out;
        }
        return null;
    }

    /** Strips URLs and collapses whitespace, so "Shanghai China https://…" reads as a place name. */
    static String placeLabel(String raw) {
        return raw == null ? "" : raw.replaceAll("https?://\\S+", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * A message counts as a notice when its status has TOMBSTONE in it or is a numeric code from
     * 200 to 299. Any other non-numeric status is not a notice.
     */
    static boolean notice(JSONObject message) {
        String status = status(message);
        if (status.contains("TOMBSTONE")) return true;
        try { int code = Integer.parseInt(status); return code >= 200 && code < 300; }
        catch (NumberFormatException ignored) { return false; }
    }

    /**
     * Only notices reach the branches below; any other message yields "". Order matters where
     * checks overlap: SELF_REMOVED is tested before PARTICIPANT_REMOVED.
     * ENCRYPTED_ONE_ON_ONE_RCS_CREATED is matched before the ONE_ON_ONE_RCS_CREATED suffix, which
     * would also hide it, and POSSIBLE_SCAM_TOOLSTONE before the general TOOLSTONE rule.
     */
    static String event(JSONObject message, JSONObject conversation) {
        String status = status(message);
        if (!notice(message)) return "";
        String actor = person(conversation, message.optString("participantID"), message.optJSONObject("senderParticipant"));
        if (actor.isEmpty()) actor = "Someone";
        String text = text(message);
        if (status.contains("SELF_REMOVED")) return "You were removed from the group";
        if (status.contains("PARTICIPANT_REMOVED")) return actor + " was removed from the group";
        if (status.contains("SELF_LEFT")) return "You left the group";
        if (status.endsWith("PARTICIPANT_LEFT")) return actor + " left";
        if (status.endsWith("PARTICIPANT_JOINED")) return actor + " joined";
        if (status.contains("GROUP_RENAMED"))
            return text.isEmpty() ? "Group renamed" : "Group renamed to “" + text + "”";
        if (status.contains("GROUP_NAME_CLEARED")) return "Group name removed";
        if (status.endsWith("GROUP_CREATED"))
            return status.contains("ENCRYPTED") ? "🔒 Group created • end-to-end encrypted" : "Group created";
        if (status.endsWith("ENCRYPTED_ONE_ON_ONE_RCS_CREATED") || status.endsWith("SWITCH_TO_ENCRYPTED_RCS"))
            return "🔒 Chat is now end-to-end encrypted";
        if (status.endsWith("SWITCH_TO_TEXT")) return "Now texting with SMS/MMS";
        if (status.endsWith("SWITCH_TO_RCS")) return "Now chatting with RCS";
        if (status.endsWith("SWITCH_TO_GROUP_MMS")) return "Switched to group MMS";
        // The numeric status 241 is treated like the named privacy notice. Any other numeric
        // notice goes past every suffix test and shows its text.
        if (status.endsWith("RBM_PRIVACY_NOTICE") || status.equals("241"))
            return text.isEmpty() ? "This is an RCS for Business chat" : text;
        if (status.endsWith("MISSED_VIDEO_CALL"))
            return text.isEmpty() ? "Missed video call" : text;
        if (status.endsWith("POSSIBLE_SCAM_TOOLSTONE"))
            return text.isEmpty() ? "⚠️ Google flagged this as a possible scam" : text;
        if (status.endsWith("CHATBOT_UNSUBSCRIBE_CONFIRMED"))
            return text.isEmpty() ? "Unsubscribed" : text;
        if (status.endsWith("CHATBOT_SUBSCRIBE_CONFIRMED"))
            return text.isEmpty() ? "Subscribed" : text;
        // Bookkeeping notices and toolstones stay invisible.
        if (status.endsWith("ONE_ON_ONE_SMS_CREATED") || status.endsWith("ONE_ON_ONE_RCS_CREATED")
                || status.endsWith("SHOW_LINK_PREVIEWS")
                || status.endsWith("PARTICIPANT_THEME_CHANGE")
                || status.endsWith("ACTIVE_SELF_IDENTITY_CHANGED") || status.contains("TOOLSTONE")
                || status.endsWith("SUBSCRIBE_SENT") || status.contains("PROTOCOL_SWITCH")
                || status.endsWith("VERIFIED_SMS_APPLICABLE"))
            return "";
        return text;
    }

    /**
     * Returns the message's own nested mediaContent objects, not copies. Each is tagged with
     * message ID, conversation ID, part ID and _index, its position in messageInfo, which differs
     * from its position in the list returned. Calling this again rewrites the same values.
     */
    static List<JSONObject> media(JSONObject message) {
        List<JSONObject> values = new ArrayList<>();
        JSONArray infos = message.optJSONArray("messageInfo");
        if (infos != null) for (int index = 0; index < infos.length(); index++) {
            JSONObject info = infos.optJSONObject(index);
            JSONObject content = info == null ? null : info.optJSONObject("mediaContent");
            if (content != null) {
                try {
                    content.put("_message", message.optString("messageID"));
                    content.put("_chat", message.optString("conversationID"));
                    content.put("_part", info.optString("actionMessageID"));
                    content.put("_index", index);
                } catch (Exception ignored) {}
                values.add(content);
            }
        }
        return values;
    }

    /**
     * The MIME type wins when it names video, audio or image. Only then is the lower-cased file
     * extension tried, so an empty type with the name "clip.MOV" gives "video". Anything unmatched
     * is "file".
     */
    static String mediaKind(JSONObject media) {
        String mime = string(media, "mimeType").toLowerCase(Locale.ROOT);
        String name = string(media, "mediaName").toLowerCase(Locale.ROOT);
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        if (mime.startsWith("image/") || name.matches(".*\\.(jpe?g|png|gif|webp|heic|heif|bmp)$")) return "image";
        if (mime.startsWith("video/") || name.matches(".*\\.(mp4|3gp|mov|webm|mkv)$")) return "video";
        if (mime.startsWith("audio/") || name.matches(".*\\.(m4a|aac|amr|mp3|ogg|opus|wav)$")) return "audio";
        return "file";
    }

    static boolean contactCard(JSONObject media) {
        String mime = string(media, "mimeType").toLowerCase(Locale.ROOT);
        String name = string(media, "mediaName").toLowerCase(Locale.ROOT);
        return mime.contains("vcard") || name.endsWith(".vcf");
    }

    /**
     * The contact-card test runs before the kind test, so a vCard is labelled "Contact" even when
     * its name or type would match another kind. image/gif gives "GIF". A generic file shows its
     * own name, or "File" when it has none.
     */
    static String mediaLabel(JSONObject media) {
        if (contactCard(media)) return "Contact";
        switch (mediaKind(media)) {
            case "image":
                return string(media, "mimeType").equalsIgnoreCase("image/gif") ? "GIF" : "Photo";
            case "video": return "Video";
            case "audio": return "Voice message";
            default: { String n = string(media, "mediaName"); return n.isEmpty() ? "File" : n; }
        }
    }

    static String kind(JSONObject message, JSONObject conversation) {
        // Type codes 1 to 4 map straight to SMS, MMS or RCS. For any other code, an RCS
        // conversation gives RCS; otherwise a message with media is MMS and one without is SMS.
        switch ((int) message.optLong("type")) {
            case 1: return "SMS";
            case 2: case 3: return "MMS";
            case 4: return "RCS";
            default:
                return conversation != null && rcs(conversation) ? "RCS" : (media(message).isEmpty() ? "SMS" : "MMS");
        }
    }

    /**
     * Exact delivery states are checked before the FAILED and prefix tests. An unknown status is
     * shown lower-cased with spaces, so "SOME_STATE" reads "some state", and an empty status reads
     * "Unknown".
     */
    static String statusLabel(JSONObject message) {
        String status = status(message);
        if (status.equals("OUTGOING_DISPLAYED")) return "Read";
        if (status.equals("OUTGOING_DELIVERED")) return "Delivered";
        if (status.equals("OUTGOING_COMPLETE")) return "Sent";
        if (status.startsWith("OUTGOING_FAILED") || status.contains("FAILED")) return "Not sent";
        if (status.startsWith("OUTGOING")) return "Sending";
        if (status.startsWith("INCOMING")) return "Received";
        return status.isEmpty() ? "Unknown" : status.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Zero or negative sizes give "". 1023 gives "1023 B". 1536 rounds 1.5 up to "2 KB". 1572864
     * gives "1.5 MB", and Locale.US keeps the decimal point whatever the device locale.
     */
    static String size(long bytes) {
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return Math.round(bytes / 1024.0) + " KB";
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * A local nickname looked up by the participant's number beats every server-side field. After
     * it come fullName, firstName and formattedNumber, and finally the raw ID number.
     */
    static String name(JSONObject participant) {
        if (participant == null) return "";
        if (participant.optBoolean("isMe")) return "You";
        String local = Nicknames.get(number(participant));
        if (!local.isEmpty()) return local;
        for (String key : new String[]{"fullName", "firstName", "formattedNumber"}) {
            String value = string(participant, key); if (!value.isEmpty()) return value;
        }
        return string(participant.optJSONObject("ID"), "number");
    }

    /** The name used in addressing: "You", a nickname, a given name, or the first part of the display name. */
    static String firstName(JSONObject participant) {
        if (participant == null) return "";
        if (participant.optBoolean("isMe")) return "You";
        String local = Nicknames.get(number(participant));
        if (!local.isEmpty()) return local;
        String contact = GivenNames.get(number(participant));
        if (!contact.isEmpty()) return contact;
        // firstName is only trusted when it is not a raw number.
        String raw = string(participant, "firstName");
        // For example, a firstName of "+4912345" is skipped and the first part of the full display
        // name is used instead.
        if (!raw.isEmpty() && !raw.startsWith("+")) return raw;
        return ChatText.firstName(name(participant));
    }

    /** Addressing name for one participant ID. */
    static String personFirst(JSONObject conversation, String participantID, JSONObject sender) {
        // The embedded sender is tried first unless it is us. Next come all participants with a
        // matching ID, and the loop goes on past any match whose first name is empty. The last
        // resort is the first part of person(), which never returns empty.
        if (sender != null && !sender.optBoolean("isMe")) {
            String name = firstName(sender);
            if (!name.isEmpty()) return name;
        }
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        if (participants != null) {
            for (int index = 0; index < participants.length(); index++) {
                JSONObject participant = participants.optJSONObject(index);
                if (participant == null || !participantID.equals(string(participant.optJSONObject("ID"), "participantID"))) continue;
                String first = firstName(participant); if (!first.isEmpty()) return first;
            }
        }
        return ChatText.firstName(person(conversation, participantID, sender));
    }

    static String person(JSONObject conversation, String participantID, JSONObject sender) {
        // A sender that is us is ignored here, so the participant lookup below decides, and there
        // name() gives "You". An ID that matches nothing gives "Participant " plus the ID, or
        // "Unknown participant" when the ID is empty.
        String direct = sender == null || sender.optBoolean("isMe") ? "" : name(sender);
        if (!direct.isEmpty()) return direct;
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        if (participants != null) for (int index = 0; index < participants.length(); index++) {
            JSONObject p = participants.optJSONObject(index);
            if (p != null && participantID.equals(string(p.optJSONObject("ID"), "participantID"))) {
                String name = name(p); if (!name.isEmpty()) return name;
            }
        }
        return participantID.isEmpty() ? "Unknown participant" : "Participant " + participantID;
    }

    /**
     * For a one-to-one chat, a local nickname for the peer overrides even the conversation's own
     * name. The fallback list of names includes invisible participants, unlike other() and
     * members(). The conversation must not be null, since the participant list is read from it
     * directly.
     */
    static String title(JSONObject conversation) {
        JSONObject peer = other(conversation);
        if (peer != null) {
            String local = Nicknames.get(number(peer));
            if (!local.isEmpty()) return local;
        }
        String assigned = string(conversation, "name"); if (!assigned.isEmpty()) return assigned;
        JSONArray participants = conversation.optJSONArray("participants");
        List<String> names = new ArrayList<>();
        if (participants != null) for (int index = 0; index < participants.length(); index++) {
            JSONObject p = participants.optJSONObject(index);
            if (p == null || p.optBoolean("isMe")) continue;
            String name = name(p); if (!name.isEmpty()) names.add(name);
        }
        return names.isEmpty() ? "Conversation " + string(conversation, "conversationID") : String.join(", ", names);
    }

    static String emoji(JSONObject data) {
        // A unicode value is returned as it stands. Otherwise the named reaction type is mapped,
        // and an unknown type yields "", which reactors treats as no reaction.
        String unicode = string(data, "unicode"); if (!unicode.isEmpty()) return unicode;
        switch (string(data, "type")) {
            case "LIKE": return "👍"; case "DISLIKE": return "👎"; case "RED_HEART": return "❤️";
            case "CRYING_FACE": return "😢"; case "SAD": return "😥"; case "ANGRY": return "😠"; case "LOVE": return "😍";
            case "LAUGH": return "😂"; case "SURPRISED": return "😮"; case "POUTING_FACE": return "😡";
            case "QUESTIONING": return "🤔"; default: return "";
        }
    }

    /** Flat (emoji, participantID) pairs from a message's reactions blob. */
    static List<String[]> reactors(JSONObject message) {
        // Each participant in each reaction becomes one pair. Reactions with no usable emoji or no
        // ID list are dropped, and so are empty IDs.
        List<String[]> out = new ArrayList<>();
        JSONArray reactions = message.optJSONArray("reactions");
        if (reactions == null) return out;
        for (int index = 0; index < reactions.length(); index++) {
            JSONObject reaction = reactions.optJSONObject(index);
            if (reaction == null) continue;
            String emoji = emoji(reaction.optJSONObject("data"));
            JSONArray participantIds = reaction.optJSONArray("participantIDs");
            if (emoji.isEmpty() || participantIds == null) continue;
            for (int j = 0; j < participantIds.length(); j++) {
                String id = participantIds.optString(j);
                if (!id.isEmpty()) out.add(new String[]{emoji, id});
            }
        }
        return out;
    }

    static Map<String, List<String>> reactions(JSONObject message, JSONObject conversation) {
        // LinkedHashMap keeps the emoji in the order they were first seen. Names are resolved with
        // a null sender, so an ID the conversation does not list shows as "Participant " plus the
        // ID.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String[] r : reactors(message))
            out.computeIfAbsent(r[0], k -> new ArrayList<>()).add(person(conversation, r[1], null));
        return out;
    }

    static JSONObject participant(JSONObject conversation, String participantID) {
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        // An empty ID never matches, even against a participant whose ID is also empty.
        if (participants == null || participantID.isEmpty()) return null;
        for (int index = 0; index < participants.length(); index++) {
            JSONObject p = participants.optJSONObject(index);
            if (p != null && participantID.equals(participantID(p))) return p;
        }
        return null;
    }

    static boolean isMe(JSONObject conversation, String participantID) {
        JSONObject p = participant(conversation, participantID);
        return p != null && p.optBoolean("isMe");
    }

    /** A participant is known when it resolved to a saved contact. */
    static boolean known(JSONObject participant) {
        return participant != null && !participant.optString("contactID").isEmpty();
    }

    static boolean allKnown(JSONObject conversation) {
        List<JSONObject> members = members(conversation);
        // A conversation with no visible participants other than us is reported as not all known.
        if (members.isEmpty()) return false;
        for (JSONObject member : members) if (!known(member)) return false;
        return true;
    }

    static List<JSONObject> members(JSONObject conversation) {
        List<JSONObject> output = new ArrayList<>();
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        if (participants == null) return output;
        for (int index = 0; index < participants.length(); index++) {
            JSONObject participant = participants.optJSONObject(index);
            if (participant != null && !participant.optBoolean("isMe") && participant.optBoolean("isVisible", true)) output.add(participant);
        }
        return output;
    }

    /**
     * Each number is matched to a participant with ChatText.sameNumber. Our own match is skipped.
     * An unmatched number falls back to the one-to-one peer, and in a group, or with no peer, it
     * becomes "Someone". Names are de-duplicated, so two numbers that resolve to the same first
     * name appear once.
     */
    static List<String> typingNames(JSONObject conversation, List<String> numbers) {
        List<String> names = new ArrayList<>();
        JSONArray participants = conversation == null ? null : conversation.optJSONArray("participants");
        for (String number : numbers) {
            JSONObject match = null;
            if (participants != null) for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.optJSONObject(i);
                if (participant != null && ChatText.sameNumber(number, number(participant))) { match = participant; break; }
            }
            if (match != null && match.optBoolean("isMe")) continue; // never name us while we type
            if (match == null) match = other(conversation);
            // No identity match → the typer is the 1:1 peer (or genuinely unknown); never address "You".
            String name = match == null ? "Someone" : firstName(match);
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    static String cursor(JSONObject frame) {
        JSONObject cursor = frame.optJSONObject("cursor");
        // A cursor with neither a last item ID nor a nonzero timestamp gives ""; otherwise the
        // whole cursor is returned as its JSON text.
        if (cursor == null || (string(cursor, "lastItemID").isEmpty() && cursor.optLong("lastItemTimestamp") == 0)) return "";
        return cursor.toString();
    }

    /** True for a live incoming message with visible content that is neither displayed yet nor a tombstone. */
    static boolean notifyLive(boolean catchingUp, boolean atBottom, JSONObject message) {
        // This uses the one-argument outgoing, so direction comes only from the status and
        // senderParticipant, never from the chat's participant list.
        return !catchingUp && !atBottom && !outgoing(message) && !body(message).isEmpty()
                && !status(message).equals("INCOMING_DISPLAYED") && !status(message).contains("TOMBSTONE");
    }
}
