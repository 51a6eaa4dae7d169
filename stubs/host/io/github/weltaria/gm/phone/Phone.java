/*
 * Keeps the chats, messages and media in maps that get() loads once, and changes them only while
 * holding the Phone's lock. A change a client asks for is applied here, then pushed as a JSON
 * event through emit() to the ShadowClients that start() registered, so a client sees its own
 * sends come back as MESSAGE and CONVERSATION events. Pairing is the one handshake across threads:
 * pair() blocks on a latch that approve() releases. Chat lists come in pages of CHAT_PAGE and
 * message lists in pages of MESSAGE_PAGE, newest first, each with a cursor naming the last item
 * given; latest(count) is not paged.
 */
package io.github.weltaria.gm.phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Messages' servers and the user's phone (README, "Stand-ins"): one phone
 * account held in memory, doing the work that Google and the phone would do for the bridge's
 * shadows. Its starting data is the JSON file that the system property "messagecenter.phone"
 * names (stubs/phone.json by default). A run does the phone user's part through approve() and
 * otherSide(...).
 */
public final class Phone {
    static final int CHAT_PAGE = 5, MESSAGE_PAGE = 15;
    private static final String SESSION = "phone-session:";
    private static final String[] EMOJI = {"🦊", "🐙", "🌵", "🚲", "🎈", "🍋"};
    private static Phone current;
    private static volatile CountDownLatch pairing;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> chats = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    /** mediaID to {key, bytes}. */
    private final Map<String, Object[]> media = new HashMap<>();
    /** Full copies still only on the phone: messageID to {mediaID, decryptionKey}. */
    private final JSONObject onPhoneOnly;
    private final JSONObject photos, settings, me;
    private final JSONArray contacts;
    private final List<ShadowClient> live = new CopyOnWriteArrayList<>();
    /** When the user last typed in each chat, as the other side would see it. */
    private final Map<String, Long> typed = new HashMap<>();
    private int next = 1000;

    private Phone(JSONObject data) throws Exception {
        me = data.getJSONObject("me");
        settings = data.optJSONObject("settings") == null ? new JSONObject() : data.getJSONObject("settings");
        photos = data.optJSONObject("photos") == null ? new JSONObject() : data.getJSONObject("photos");
        contacts = data.optJSONArray("contacts") == null ? new JSONArray() : data.getJSONArray("contacts");
        onPhoneOnly = data.optJSONObject("onPhoneOnly") == null ? new JSONObject() : data.getJSONObject("onPhoneOnly");
        JSONObject files = data.optJSONObject("media");
        if (files != null) for (Iterator<String> ids = files.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject file = files.getJSONObject(id);
            media.put(id, new Object[] {file.getString("key"), Base64.getDecoder().decode(file.getString("base64"))});
        }
        long now = System.currentTimeMillis() * 1000;
        JSONArray list = data.getJSONArray("conversations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject chat = list.getJSONObject(i);
            String id = chat.getString("conversationID");
            chats.put(id, chat);
            List<JSONObject> items = new ArrayList<>();
            JSONArray given = data.getJSONObject("messages").optJSONArray(id);
            if (given != null) for (int m = 0; m < given.length(); m++) {
                JSONObject message = given.getJSONObject(m);
                // The sample gives ages, so its texts are always recent.
                message.put("timestamp", now - message.optLong("minutesAgo") * 60_000_000L).remove("minutesAgo");
                message.put("conversationID", id);
                items.add(message);
            }
            items.sort(Comparator.comparingLong(m -> m.optLong("timestamp")));
            messages.put(id, items);
            latest(chat);
        }
    }

    /** The account, loaded on first use. */
    static synchronized Phone get() {
        if (current == null) {
            String path = System.getProperty("messagecenter.phone", "stubs/phone.json");
            try { current = new Phone(new JSONObject(Files.readString(new File(path).toPath(), StandardCharsets.UTF_8))); }
            catch (Exception failure) { throw new IllegalStateException("The phone's data " + path + " can't be read", failure); }
        }
        return current;
    }

    /** Puts the phone back to its starting data; clients of the old one get no more events. */
    public static synchronized void reset() {
        current = null;
        pairing = null;
    }

    /** The phone's user taps the matching emoji. */
    public static void approve() {
        CountDownLatch waiting = pairing;
        if (waiting != null) waiting.countDown();
    }

    /**
     * The other side of a chat acts: "text" sends value as a new text, "react" puts emoji value on
     * the chat's newest message, "typing" starts ("true") or stops typing, and "settings" changes
     * the phone's settings to the JSON value (chat ignored).
     */
    public static void otherSide(String action, String chat, String value) throws Exception {
        Phone phone = get();
        synchronized (phone) {
            if (action.equals("settings")) {
                JSONObject changed = new JSONObject(value);
                for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    phone.settings.put(key, changed.get(key));
                }
                phone.emit("SETTINGS", phone.settings);
                return;
            }
            JSONObject conversation = phone.chat(chat), other = phone.other(conversation);
            String person = other.getJSONObject("ID").getString("participantID");
            switch (action) {
                case "text" -> {
                    JSONObject message = phone.message(conversation, person, "INCOMING_COMPLETE",
                            new JSONObject().put("messageContent", new JSONObject().put("content", value)));
                    conversation.put("unread", true);
                    phone.add(message, false);
                }
                case "react" -> {
                    List<JSONObject> items = phone.messages.get(chat);
                    JSONObject target = items.get(items.size() - 1);
                    phone.react(target, person, value);
                }
                case "typing" -> phone.emit("TYPING", new JSONObject().put("conversationID", chat)
                        .put("number", other.getJSONObject("ID").optString("number")).put("typing", Boolean.parseBoolean(value)));
                default -> throw new IllegalArgumentException("Unknown action " + action);
            }
        }
    }

    /** When the user last typed in the chat (the other side's "typing" line), 0 if never. */
    public static long typedAt(String chat) {
        Phone phone = get();
        synchronized (phone) { return phone.typed.getOrDefault(chat, 0L); }
    }

    // ---- sessions ----

    /** The device a session string names; "" before pairing. */
    String device(String session) throws Exception {
        if (session == null || session.isEmpty()) return "";
        if (!session.startsWith(SESSION) || session.length() == SESSION.length())
            throw new Exception("The saved session can't be read. Sign in again.");
        return session.substring(SESSION.length());
    }

    /** Google checks the sign-in cookies, shows an emoji, and the phone's user approves it. */
    String pair(ShadowClient client, String cookies) throws Exception {
        Map<String, String> jar = new HashMap<>();
        for (String part : cookies == null ? new String[0] : cookies.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) jar.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        // Any non-empty SID and SAPISID values pass here, whereas Google checks the cookies
        // themselves.
        if (jar.getOrDefault("SID", "").isEmpty() || jar.getOrDefault("SAPISID", "").isEmpty())
            throw new Exception("Google didn't accept the sign-in. Sign in again.");
        CountDownLatch waiting = new CountDownLatch(1);
        pairing = waiting;
        client.send("PAIR_EMOJI", new JSONObject().put("emoji", EMOJI[random.nextInt(EMOJI.length)]));
        if (!waiting.await(2, TimeUnit.MINUTES)) throw new Exception("The phone didn't confirm in time. Try again.");
        return "d" + Long.toHexString(random.nextLong() >>> 1);
    }

    String export(String device) throws Exception {
        if (device.isEmpty()) throw new Exception("Pair with your phone first.");
        return SESSION + device;
    }

    synchronized void start(ShadowClient client) throws Exception {
        if (client.device.isEmpty()) throw new Exception("Pair with your phone first.");
        live.add(client);
        client.send("SETTINGS", settings);
        client.send("READY", new JSONObject());
    }

    void close(ShadowClient client) { live.remove(client); }

    private void emit(String kind, JSONObject payload) {
        for (ShadowClient client : live) client.send(kind, payload);
    }

    // ---- reading ----

    synchronized JSONObject chat(String id) throws Exception {
        JSONObject chat = chats.get(id);
        if (chat == null) throw new Exception("That conversation isn't on your phone.");
        return chat;
    }

    private List<JSONObject> sorted(int folder) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject chat : chats.values()) {
            String status = chat.optString("status");
            boolean archived = status.contains("ARCHIVED"), spam = status.contains("SPAM") || status.contains("BLOCKED");
            if (folder == 0 || folder == 1 && !archived && !spam || folder == 2 && archived || folder == 5 && spam) out.add(chat);
        }
        out.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("lastMessageTimestamp")).reversed());
        return out;
    }

    /** One page after the cursor's item, with a cursor when more remain. */
    private static JSONObject page(List<JSONObject> items, String cursor, String idKey, String timeKey, String listKey, int size) throws Exception {
        int start = 0;
        if (cursor != null && !cursor.isEmpty()) {
            String after = new JSONObject(cursor).optString("lastItemID");
            for (int i = 0; i < items.size(); i++) if (items.get(i).optString(idKey).equals(after)) start = i + 1;
        }
        int end = Math.min(items.size(), start + size);
        JSONObject out = new JSONObject().put(listKey, new JSONArray(items.subList(start, end)));
        if (end < items.size()) out.put("cursor", new JSONObject().put("lastItemID", items.get(end - 1).optString(idKey))
                .put("lastItemTimestamp", items.get(end - 1).optLong(timeKey)));
        return out;
    }

    synchronized String chats(String cursor, long folder) throws Exception {
        return page(sorted((int) folder), cursor, "conversationID", "lastMessageTimestamp", "conversations", CHAT_PAGE).toString();
    }

    synchronized String latest(long count) throws Exception {
        List<JSONObject> all = sorted(0);
        return new JSONObject().put("conversations", new JSONArray(all.subList(0, (int) Math.min(count, all.size())))).toString();
    }

    synchronized String messages(String chat, String cursor) throws Exception {
        chat(chat);
        List<JSONObject> newestFirst = new ArrayList<>(messages.get(chat));
        java.util.Collections.reverse(newestFirst);
        return page(newestFirst, cursor, "messageID", "timestamp", "messages", MESSAGE_PAGE).toString();
    }

    synchronized String thumbnails(String ids) throws Exception {
        JSONObject out = new JSONObject();
        for (String id : ids.split(",")) if (photos.has(id.trim())) out.put(id.trim(), photos.getString(id.trim()));
        return out.toString();
    }

    synchronized String contacts() throws Exception {
        return new JSONObject().put("contacts", contacts).toString();
    }

    /** Writes the attachment whole, or not at all. */
    synchronized void download(String mediaID, String key, String path) throws Exception {
        Object[] file = media.get(mediaID);
        if (file == null || !file[0].equals(key)) throw new Exception("This attachment isn't available anymore.");
        File target = new File(path), part = new File(path + ".part");
        Files.write(part.toPath(), (byte[]) file[1]);
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- writing ----

    private JSONObject other(JSONObject chat) throws Exception {
        JSONArray people = chat.getJSONArray("participants");
        for (int i = 0; i < people.length(); i++) if (!people.getJSONObject(i).optBoolean("isMe")) return people.getJSONObject(i);
        throw new Exception("Nobody else is in this conversation.");
    }

    private JSONObject message(JSONObject chat, String from, String status, JSONObject... infos) throws Exception {
        String id = "m" + (next++);
        JSONArray parts = new JSONArray();
        for (JSONObject info : infos) parts.put(info.put("actionMessageID", id + "." + parts.length()));
        boolean rcs = "RCS".equals(chat.optString("type"));
        return new JSONObject().put("messageID", id).put("conversationID", chat.getString("conversationID"))
                .put("participantID", from).put("senderParticipant", new JSONObject().put("ID", new JSONObject().put("participantID", from)))
                .put("timestamp", System.currentTimeMillis() * 1000).put("type", rcs ? 4 : infos[0].has("mediaContent") ? 2 : 1)
                .put("messageStatus", new JSONObject().put("status", status)).put("messageInfo", parts);
    }

    private void add(JSONObject message, boolean old) throws Exception {
        String chat = message.getString("conversationID");
        messages.get(chat).add(message);
        latest(chats.get(chat));
        emit("MESSAGE", new JSONObject().put("message", message).put("old", old));
        emit("CONVERSATION", chats.get(chat));
    }

    private void latest(JSONObject chat) throws Exception {
        List<JSONObject> items = messages.get(chat.getString("conversationID"));
        if (items.isEmpty()) return;
        JSONObject last = items.get(items.size() - 1);
        JSONObject info = last.getJSONArray("messageInfo").getJSONObject(0);
        String shown = info.has("messageContent") ? info.getJSONObject("messageContent").optString("content")
                : info.optJSONObject("mediaContent") != null ? info.getJSONObject("mediaContent").optString("mediaName") : "";
        chat.put("lastMessageTimestamp", last.getLong("timestamp"))
                .put("latestMessage", new JSONObject().put("displayContent", shown).put("fromMe", me.getString("participantID").equals(last.optString("participantID")) ? 1 : 0));
    }

    private String tmpID() { return "tmp_" + (100_000_000_000L + (random.nextLong() >>> 1) % 900_000_000_000L); }

    synchronized String sendText(String conversation, String text, String replyTo) throws Exception {
        JSONObject chat = chat(new JSONObject(conversation).getString("conversationID"));
        JSONObject message = message(chat, me.getString("participantID"), "OUTGOING_DELIVERED",
                new JSONObject().put("messageContent", new JSONObject().put("content", text)));
        String tmp = tmpID();
        message.put("tmpID", tmp);
        if (replyTo != null && !replyTo.isEmpty()) message.put("replyMessage", new JSONObject().put("messageID", replyTo));
        add(message, false);
        return tmp;
    }

    synchronized String sendMedia(String conversation, String path, String name, String mime, String caption, String replyTo, String job) throws Exception {
        JSONObject chat = chat(new JSONObject(conversation).getString("conversationID"));
        byte[] bytes;
        try { bytes = Files.readAllBytes(new File(path).toPath()); }
        catch (Exception unreadable) { throw new Exception("The attachment couldn't be read."); }
        String tmp = tmpID(), mediaID = "media-" + (next++), key = Long.toHexString(random.nextLong());
        emit("MEDIA_PROGRESS", new JSONObject().put("job", job).put("phase", "uploading").put("tmpID", ""));
        media.put(mediaID, new Object[] {key, bytes});
        emit("MEDIA_PROGRESS", new JSONObject().put("job", job).put("phase", "submitting").put("tmpID", tmp));
        JSONObject message = message(chat, me.getString("participantID"), "OUTGOING_DELIVERED",
                new JSONObject().put("mediaContent", new JSONObject().put("mediaID", mediaID).put("decryptionKey", key)
                        .put("mediaName", name).put("mimeType", mime).put("size", bytes.length)));
        message.put("tmpID", tmp);
        if (replyTo != null && !replyTo.isEmpty()) message.put("replyMessage", new JSONObject().put("messageID", replyTo));
        add(message, false);
        emit("MEDIA_PROGRESS", new JSONObject().put("job", job).put("phase", "media_accepted").put("tmpID", tmp));
        JSONObject result = new JSONObject().put("mediaTmpID", tmp);
        if (caption != null && !caption.isEmpty()) result.put("captionTmpID", sendText(conversation, caption, ""));
        return result.toString();
    }

    /** The phone uploads the full copy of a photo it had only sent a thumbnail of. */
    synchronized void requestFull(String messageID, String part) throws Exception {
        JSONObject full = onPhoneOnly.optJSONObject(messageID);
        for (List<JSONObject> items : messages.values()) for (JSONObject message : items) {
            if (!message.optString("messageID").equals(messageID)) continue;
            if (full == null) throw new Exception("Your phone doesn't have this attachment anymore.");
            JSONArray infos = message.getJSONArray("messageInfo");
            for (int i = 0; i < infos.length(); i++) {
                JSONObject content = infos.getJSONObject(i).optJSONObject("mediaContent");
                if (content != null && (part.isEmpty() || part.equals(infos.getJSONObject(i).optString("actionMessageID"))))
                    content.put("mediaID", full.getString("mediaID")).put("decryptionKey", full.getString("decryptionKey"));
            }
            onPhoneOnly.remove(messageID);
            emit("MESSAGE", new JSONObject().put("message", message).put("old", true));
            return;
        }
        throw new Exception("That message isn't on your phone.");
    }

    synchronized void typing(String chat) throws Exception {
        chat(chat);
        typed.put(chat, System.currentTimeMillis());
    }

    synchronized void markRead(String chat, String messageID) throws Exception {
        JSONObject conversation = chat(chat).put("unread", false);
        for (JSONObject message : messages.get(chat)) {
            JSONObject status = message.getJSONObject("messageStatus");
            if (status.optString("status").equals("INCOMING_COMPLETE")) status.put("status", "INCOMING_DISPLAYED");
        }
        emit("CONVERSATION", conversation);
    }

    synchronized void deleteMessage(String id) throws Exception {
        for (Map.Entry<String, List<JSONObject>> chat : messages.entrySet())
            if (chat.getValue().removeIf(m -> m.optString("messageID").equals(id))) {
                latest(chats.get(chat.getKey()));
                emit("CONVERSATION", chats.get(chat.getKey()));
                return;
            }
    }

    private void react(JSONObject message, String person, String emoji) throws Exception {
        JSONArray kept = new JSONArray(), old = message.optJSONArray("reactions");
        if (old != null) for (int i = 0; i < old.length(); i++) {
            JSONObject reaction = old.getJSONObject(i);
            if (!reaction.getJSONArray("participantIDs").toString().contains("\"" + person + "\"")) kept.put(reaction);
        }
        if (emoji != null && !emoji.isEmpty()) kept.put(new JSONObject().put("data", new JSONObject().put("unicode", emoji))
                .put("participantIDs", new JSONArray().put(person)));
        message.put("reactions", kept);
        emit("MESSAGE", new JSONObject().put("message", message).put("old", true));
    }

    /** action "remove" takes the user's reaction off; anything else sets it to emoji. */
    synchronized void react(String chat, String messageID, String emoji, String action) throws Exception {
        chat(chat);
        for (JSONObject message : messages.get(chat)) if (message.optString("messageID").equals(messageID)) {
            react(message, me.getString("participantID"), "remove".equals(action) ? "" : emoji);
            return;
        }
        throw new Exception("That message isn't on your phone.");
    }

    synchronized void status(String chat, String status) throws Exception {
        JSONObject conversation = chat(chat).put("status", status);
        if (status.equals("DELETED")) { chats.remove(chat); messages.remove(chat); }
        emit("CONVERSATION", conversation);
    }

    synchronized void change(String chat, String key, Object value) throws Exception {
        emit("CONVERSATION", chat(chat).put(key, value));
    }

    /** A new conversation with these numbers, or the one-to-one chat that already has the number. */
    synchronized String create(String name, List<String> numbers) throws Exception {
        if (numbers.isEmpty()) throw new Exception("Add at least one number.");
        if (name == null) for (JSONObject chat : chats.values()) {
            if (chat.optBoolean("isGroupChat")) continue;
            JSONObject other = other(chat);
            if (key(other.getJSONObject("ID").optString("number")).equals(key(numbers.get(0)))) return chat.toString();
        }
        String id = "c" + (next++);
        JSONArray people = new JSONArray().put(new JSONObject().put("ID", new JSONObject().put("participantID", me.getString("participantID"))
                .put("number", me.getString("number"))).put("isMe", true));
        for (String number : numbers) {
            String known = "";
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (key(contact.getJSONObject("number").optString("number")).equals(key(number))) known = contact.optString("name");
            }
            people.put(new JSONObject().put("ID", new JSONObject().put("participantID", "p" + (next++)).put("number", number))
                    .put("isVisible", true).put("fullName", known.isEmpty() ? number : known)
                    .put("firstName", known.isEmpty() ? "" : known.split(" ")[0]).put("formattedNumber", number));
        }
        JSONObject chat = new JSONObject().put("conversationID", id).put("name", name == null ? people.getJSONObject(1).getString("fullName") : name)
                .put("isGroupChat", name != null).put("type", settings.optBoolean("rcsEnabled") ? "RCS" : "SMS").put("status", "ACTIVE")
                .put("unread", false).put("participants", people).put("lastMessageTimestamp", System.currentTimeMillis() * 1000);
        chats.put(id, chat);
        messages.put(id, new ArrayList<>());
        emit("CONVERSATION", chat);
        return chat.toString();
    }

    private static String key(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }
}
