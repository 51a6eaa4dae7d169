/*
 * Keeps conversations and their messages in a local SQLite database as raw JSON text, with a few
 * indexed columns beside the text for filtering and ordering. Conversation rows carry a folder
 * number and an update time. Message rows carry their chat, a time and a version taken from a
 * single counter in the meta table. Each message write raises the counter, and snapshot() reads
 * it, so a caller can read it before a fetch and hand it back to message() to skip rows written in
 * the meantime. Reply lookups combine reference clues found in message JSON with a hand-picked
 * link kept in the pages table under a "reply-link:" key, and nearly every method locks on the
 * instance.
 */
package io.github.weltaria.messagecenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Every method that touches the database is synchronized on the instance, so the parsed cache and
 * each multi-step read-then-write run one at a time.
 */
final class PairedStore extends SQLiteOpenHelper {
    /**
     * Maps a conversation object handed out by chats() to the exact row text it was parsed from;
     * weak keys let an entry go once nothing else holds that object.
     */
    private final Map<JSONObject, String> saved = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per conversation id, holds the row text and the object parsed from it, so an unchanged row
     * is returned as the same instance on each listing and its saved entry stays reachable; only
     * clear() empties it.
     */
    private final Map<String, Object[]> parsed = new HashMap<>();
    private final Context appContext;

    PairedStore(Context context) {
        // Schema version 1; since onUpgrade throws, opening an existing file with a higher number
        // here would fail instead of migrating.
        super(context, "paired-messages.db", null, 1);
        appContext = context.getApplicationContext();
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Each table keeps the whole JSON in data and copies out only the fields queried by SQL:
        // chat id, time, folder and version.
        db.execSQL("CREATE TABLE IF NOT EXISTS chats(id TEXT PRIMARY KEY, data TEXT NOT NULL, updated INTEGER NOT NULL, folder INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS items(id TEXT PRIMARY KEY,chat TEXT NOT NULL,data TEXT NOT NULL,time INTEGER NOT NULL,version INTEGER NOT NULL)");
        // Serves the per-chat, time-ordered scans that most readers below make.
        db.execSQL("CREATE INDEX IF NOT EXISTS items_chat_time ON items(chat,time)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pages(id TEXT PRIMARY KEY,cursor TEXT NOT NULL,note TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(id INTEGER PRIMARY KEY,value INTEGER NOT NULL)");
        // Seeds the version counter at 0 once; OR IGNORE keeps an existing value, and snapshot()
        // and message() rely on row 1 being present.
        db.execSQL("INSERT OR IGNORE INTO meta VALUES(1,0)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported database version");
    }

    /**
     * Text that does not parse becomes an empty object instead of an exception, so one bad row
     * cannot break a listing; callers see optString defaults for it.
     */
    private static JSONObject json(String raw) {
        try { return new JSONObject(raw); } catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Returns the current write counter; any message row with a higher version was written after
     * this value was read.
     */
    synchronized long snapshot() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM meta WHERE id=1", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Returns true when the row was written or the conversation was deleted, and false for a
     * missing id or when the serialized text equals the stored text exactly.
     */
    synchronized boolean chat(JSONObject chat) {
        String id = chat.optString("conversationID");
        if (id.isEmpty()) return false;
        // Folder 0 means the conversation is gone, so its row and all its messages are dropped
        // rather than stored.
        int folder = folder(chat.optString("status"));
        if (folder == 0) {
            deleteChat(id);
            return true;
        }
        String data = chat.toString();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT data FROM chats WHERE id=?", new String[]{id})) {
            // Skipping identical text avoids a write and leaves the updated column as it was.
            if (cursor.moveToFirst() && data.equals(cursor.getString(0))) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("data", data);
        values.put("updated", PairedProtocol.time(chat));
        values.put("folder", folder);
        getWritableDatabase().insertWithOnConflict("chats", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * Maps a status to a folder: "DELETED" gives 0 and is checked first, any status containing
     * "ARCHIVED" gives 2, the two exact spam and blocked values give 3, and everything else, ""
     * included, gives 1.
     */
    static int folder(String status) {
        if (status.equals("DELETED")) return 0;
        if (status.contains("ARCHIVED")) return 2;
        if (status.equals("SPAM_FOLDER") || status.equals("BLOCKED_FOLDER")) return 3;
        return 1;
    }

    /**
     * Removes the conversation row and its messages in one transaction, so neither survives alone,
     * then drops its photo text once the delete has committed.
     */
    synchronized void deleteChat(String chat) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("chats", "id=?", new String[]{chat});
            database.delete("items", "chat=?", new String[]{chat});
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        PhotoText.removeChat(appContext, chat);
    }

    /**
     * The message row goes first, then its photo text; no transaction is needed for a single
     * delete.
     */
    synchronized void deleteMessage(String message) {
        getWritableDatabase().delete("items", "id=?", new String[]{message});
        PhotoText.removeMessage(appContext, message);
    }

    /**
     * Scans one chat newest first and parses every row, since matching happens in Java on the
     * message text and on any photo text; a blank query or a limit of 0 returns an empty list.
     */
    synchronized List<JSONObject> search(String chat, String query, int limit) {
        List<JSONObject> results = new ArrayList<>();
        query = query.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return results;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE chat=? ORDER BY time DESC,id DESC",
                new String[]{chat})) {
            // Stopping at the limit means older matches are never parsed once enough are found.
            while (cursor.moveToNext() && results.size() < limit) {
                JSONObject message = json(cursor.getString(0));
                // A photo is found by the words it carries too.
                if (PairedProtocol.text(message).toLowerCase(Locale.ROOT).contains(query)
                        || PhotoText.text(appContext, message.optString("messageID")).toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(message);
                }
            }
        }
        return results;
    }

    /**
     * Searches all chats; queries shorter than two characters after trimming return nothing.
     */
    synchronized List<JSONObject> searchAll(String query, int limit) {
        List<JSONObject> results = new ArrayList<>();
        query = query.trim().toLowerCase(Locale.ROOT);
        if (query.length() < 2) return results;
        // SQLite's lower() folds ASCII letters only, and org.json writes quotes, slashes and
        // backslashes escaped, so raw JSON can't be matched on a query with one of those or with
        // a letter beyond ASCII: then every row passes and the text check decides.
        String pattern = !query.matches("[ -~&&[^\"/\\\\]]*") ? "%" : "%" + query.replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_") + "%";
        // At most the 2000 newest rows that pass the prefilter are examined, so older matches
        // beyond that window are not found.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT data FROM items WHERE lower(data) LIKE ? ESCAPE '\\' " +
                        "ORDER BY time DESC LIMIT 2000", new String[]{pattern})) {
            while (cursor.moveToNext() && results.size() < limit) {
                JSONObject message = json(cursor.getString(0));
                if (PairedProtocol.text(message).toLowerCase(Locale.ROOT).contains(query)) {
                    results.add(message);
                }
            }
        }
        // Photos are found by the words they carry too.
        for (String id : PhotoText.find(appContext, query)) {
            JSONObject photo = message(id);
            if (results.size() < limit && photo != null
                    && results.stream().noneMatch(found -> id.equals(found.optString("messageID")))) results.add(photo);
        }
        return results;
    }

    /**
     * Walks the chat newest first and returns a one-element list holding the first message that
     * NeedsReply.meaningful accepts and that is either not outgoing relative to incoming or
     * NeedsReply.sent reports as sent; the list is empty if none qualifies.
     */
    synchronized List<JSONObject> replyBoundary(String chat, JSONObject incoming) {
        List<JSONObject> boundary = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items " +
                        "WHERE chat=? ORDER BY time DESC,id DESC", new String[]{chat})) {
            while (cursor.moveToNext()) {
                JSONObject message = json(cursor.getString(0));
                if (NeedsReply.meaningful(message) &&
                        (!PairedProtocol.outgoing(message, incoming) ||
                                NeedsReply.sent(message))) {
                    boundary.add(message);
                    return boundary;
                }
            }
        }
        return boundary;
    }

    /**
     * Crosses all chats; the since value is bound as text but compared numerically, because the
     * time column has INTEGER affinity.
     */
    synchronized List<JSONObject> recent(int limit, long since) {
        List<JSONObject> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE time>=? ORDER BY time DESC LIMIT ?",
                new String[]{String.valueOf(since), String.valueOf(limit)})) {
            while (cursor.moveToNext()) items.add(json(cursor.getString(0)));
        }
        return items;
    }

    /**
     * The LIKE prefilter only finds rows whose raw JSON holds the word mediaContent, and LIMIT
     * applies before the PairedProtocol.media check, so the list can hold fewer than limit items.
     */
    synchronized List<JSONObject> mediaMessages(String chat, int limit) {
        List<JSONObject> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE chat=? " +
                        "AND data LIKE '%mediaContent%' ORDER BY time DESC LIMIT ?",
                new String[]{chat, String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                JSONObject item = json(cursor.getString(0));
                if (!PairedProtocol.media(item).isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Runs inside message()'s transaction: when the stored message carries a tmpID other than its
     * own id, other rows in the chat with that same tmpID that are still in one of five sending
     * states are removed.
     */
    private void dropStandIns(SQLiteDatabase database, String message, String chat,
                              JSONObject saved) {
        String tempId = saved.optString("tmpID");
        if (tempId.isEmpty() || tempId.equals(message)) return;
        List<String> stale = new ArrayList<>();
        // instr is only a cheap text prefilter; the exact tmpID field is compared after parsing.
        try (Cursor cursor = database.rawQuery("SELECT id,data FROM items WHERE chat=? " +
                "AND id<>? AND instr(data,?)>0", new String[]{chat, message, tempId})) {
            while (cursor.moveToNext()) {
                JSONObject item = json(cursor.getString(1));
                String status = PairedProtocol.status(item);
                boolean sending = status.equals("OUTGOING_SENDING") ||
                        status.equals("OUTGOING_YET_TO_SEND") ||
                        status.equals("OUTGOING_RESENDING") ||
                        status.equals("OUTGOING_VALIDATING") ||
                        status.equals("OUTGOING_AWAITING_RETRY");
                if (tempId.equals(item.optString("tmpID")) && sending) {
                    stale.add(cursor.getString(0));
                }
            }
        }
        // Ids are collected first and deleted only after the cursor has closed.
        for (String id : stale) {
            database.delete("items", "id=?", new String[]{id});
        }
    }

    /**
     * True when a message in the chat has this id or its raw JSON holds "tmpID":"key"; the literal
     * form matches because org.json writes no space after the colon.
     */
    synchronized boolean hasSent(String chat, String key) {
        if (key == null || key.isEmpty()) return false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM items WHERE chat=? AND (id=? OR instr(data,?)>0) LIMIT 1",
                new String[]{chat, key, "\"tmpID\":\"" + key + "\""})) {
            return cursor.moveToFirst();
        }
    }

    synchronized List<JSONObject> linkMessages(String chat, int limit) {
        List<JSONObject> links = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE chat=? " +
                        "AND (data LIKE '%http%' OR data LIKE '%www.%') ORDER BY time DESC LIMIT ?",
                new String[]{chat, String.valueOf(limit)})) {
            while (cursor.moveToNext()) links.add(json(cursor.getString(0)));
        }
        return links;
    }

    /**
     * Counts the chat's messages with time at or after since, compared numerically like recent().
     */
    synchronized int countSince(String chat, long since) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items WHERE chat=? AND time>=?",
                new String[]{chat, String.valueOf(since)})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Returns null when no conversation has this id.
     */
    synchronized JSONObject chat(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM chats WHERE id=?",
                new String[]{id})) {
            return cursor.moveToFirst() ? json(cursor.getString(0)) : null;
        }
    }

    /**
     * Not synchronized on the instance; the map's own lock suffices, and for an object not handed
     * out by chats() the text is produced again with toString.
     */
    String savedText(JSONObject chat) {
        String value = saved.get(chat);
        return value != null ? value : chat.toString();
    }

    /**
     * Lists one folder, newest update first; the filter is lowercased but not trimmed and is
     * matched against the title, a space and the latest message's display content, and an empty
     * filter keeps every row.
     */
    synchronized List<JSONObject> chats(String filter, int folder) {
        List<JSONObject> chats = new ArrayList<>();
        filter = filter.toLowerCase(Locale.ROOT);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,data FROM chats" +
                        " WHERE folder=? ORDER BY updated DESC", new String[]{String.valueOf(folder)})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String text = cursor.getString(1);
                Object[] cached = parsed.get(id);
                // A cached object is reused only if the row text is unchanged, so an edited row is
                // always parsed again.
                JSONObject chat = cached != null && text.equals(cached[0]) ?
                        (JSONObject) cached[1] : json(text);
                if (cached == null || !text.equals(cached[0])) {
                    parsed.put(id, new Object[]{text, chat});
                }
                // Records the source text for savedText() on each listing.
                saved.put(chat, text);
                String title = PairedProtocol.title(chat);
                String status = PairedProtocol.string(chat.optJSONObject("latestMessage"),
                        "displayContent");
                if (filter.isEmpty() || (title + " " + status).toLowerCase(Locale.ROOT)
                        .contains(filter)) chats.add(chat);
            }
        }
        return chats;
    }

    /**
     * Stores a message and returns whether a row with its id already existed; an empty messageID
     * or conversationID returns false and writes nothing.
     */
    synchronized boolean message(JSONObject incoming, long observedSnapshot, boolean live) {
        String id = incoming.optString("messageID");
        String chatId = incoming.optString("conversationID");
        if (id.isEmpty() || chatId.isEmpty()) return false;
        SQLiteDatabase database = getWritableDatabase();
        boolean existing = false;
        database.beginTransaction();
        try {
            long existingVersion = 0;
            try (Cursor cursor = database.rawQuery("SELECT version FROM items WHERE id=?",
                    new String[]{id})) {
                if (cursor.moveToFirst()) {
                    existing = true;
                    existingVersion = cursor.getLong(0);
                }
            }
            // A non-live write loses to a newer one: if the caller read snapshot 10 and a live
            // write has since stored this message with version 11, then 11 > 10, so nothing is
            // written and true is returned.
            if (!live && existing && existingVersion > observedSnapshot) {
                // Marking the untouched transaction successful lets endTransaction finish it
                // normally on this early return.
                database.setTransactionSuccessful();
                return true;
            }
            // The stored copy, or null for a new message, is passed to ReplyReferences.preserve,
            // and its result is what gets written.
            JSONObject current = message(id);
            incoming = ReplyReferences.preserve(current, incoming);
            // The counter increment and the row carrying the new version commit together in the
            // same transaction, so no reader sees one without the other.
            long version = snapshot() + 1;
            database.execSQL("UPDATE meta SET value=? WHERE id=1", new Object[]{version});
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("chat", chatId);
            row.put("data", incoming.toString());
            row.put("time", PairedProtocol.time(incoming));
            row.put("version", version);
            database.insertWithOnConflict("items", null, row,
                    SQLiteDatabase.CONFLICT_REPLACE);
            dropStandIns(database, id, chatId, incoming);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        return existing;
    }

    /**
     * MAX yields NULL for a chat with no messages, which is reported as 0.
     */
    synchronized long newestTime(String chat) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(time) FROM items " +
                "WHERE chat=?", new String[]{chat})) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * The inner query picks the newest limit rows and the outer query puts them oldest first, with
     * ties on time broken by id in the same direction.
     */
    synchronized List<JSONObject> messages(String chat, int limit) {
        List<JSONObject> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM (" +
                        "SELECT data,time,id FROM items WHERE chat=? ORDER BY time DESC,id DESC LIMIT ?) " +
                        "ORDER BY time,id", new String[]{chat, String.valueOf(limit)})) {
            while (cursor.moveToNext()) list.add(json(cursor.getString(0)));
        }
        return list;
    }

    synchronized JSONObject message(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE id=?",
                new String[]{id})) {
            return cursor.moveToFirst() ? json(cursor.getString(0)) : null;
        }
    }

    /**
     * Returns the newest message in the chat that ReadReceiptQueue.eligible accepts against the
     * conversation row, which is null when that row is absent; returns null if none qualifies.
     */
    JSONObject latestIncoming(String chat) {
        synchronized (this) {
            JSONObject conversation = chat(chat);
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE chat=? ORDER BY time DESC,id DESC", new String[]{chat})) {
                while (cursor.moveToNext()) {
                    JSONObject message = json(cursor.getString(0));
                    if (ReadReceiptQueue.eligible(message, conversation)) return message;
                }
                return null;
            }
        }
    }

    /**
     * Same as the two-argument form with the hand-picked link consulted.
     */
    synchronized String replyTarget(JSONObject reply) {
        return replyTarget(reply, true);
    }

    /** Without the link the answer is "" wherever a pick by hand is read, so a pick can be made again. */
    synchronized String replyTarget(JSONObject reply, boolean linked) {
        // Non-replies have no target, so "" is returned before any lookup.
        if (!ReplyReferences.isReply(reply)) return "";
        String chat = reply.optString("conversationID");
        String current = reply.optString("messageID");
        long replyTime = PairedProtocol.time(reply);
        Set<String> candidates = new LinkedHashSet<>();
        String primary = ReplyReferences.primary(reply);
        // A clue that is itself a valid stored id wins at once when it is the primary reference;
        // any other valid hit only joins the candidates.
        for (String clue : ReplyReferences.references(reply)) {
            JSONObject exact = message(clue);
            if (validOriginal(exact, chat, current, replyTime)) {
                if (clue.equals(primary)) return clue;
                candidates.add(clue);
            }
            // Wrapping the escaped clue in quotes matches only a whole JSON string: clue m1 gives
            // %"m1"%, which does not match the text "m10".
            String pattern = "%\"" + clue.replace("\\", "\\\\").replace("%", "\\%")
                    .replace("_", "\\_").replace("\"", "\\\"")
                    + "\"%";
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT data FROM items WHERE chat=? AND time<=? AND data LIKE ? " +
                            "ESCAPE '\\' LIMIT 200", new String[]{chat,
                            String.valueOf(replyTime), pattern})) {
                while (cursor.moveToNext()) {
                    JSONObject message = json(cursor.getString(0));
                    // The LIKE hit is confirmed by parsing and checking that the message's
                    // identities include the clue; at most 200 rows per clue are read.
                    if (validOriginal(message, chat, current, replyTime) &&
                            ReplyReferences.identities(message).contains(clue)) {
                        candidates.add(message.optString("messageID"));
                    }
                }
            }
        }
        // Exactly one candidate is taken as the answer; with none or several, the primary
        // reference decides next.
        if (candidates.size() == 1) return candidates.iterator().next();
        JSONObject primaryMessage = primary.isEmpty() ? null : message(primary);
        // The primary is returned even when it is not stored locally, as long as it is not the
        // reply itself and, if stored, lies in the same chat.
        if (!primary.isEmpty() && !primary.equals(current) &&
                (primaryMessage == null || chat.equals(primaryMessage.optString("conversationID")))) return primary;
        if (!linked) return "";
        // Last resort: the link stored by linkReply, accepted only if it still points at a valid
        // earlier message in this chat.
        String selected = page("reply-link:" + current, false);
        JSONObject selectedMessage = selected.isEmpty() ? null : message(selected);
        return validOriginal(selectedMessage, chat, current, replyTime) ? selected : "";
    }

    /**
     * A valid original exists, is not the reply itself, is in the same chat and is not later than
     * the reply; an equal time is allowed.
     */
    private static boolean validOriginal(JSONObject message, String chat, String reply,
                                        long replyTime) {
        return message != null && !reply.equals(message.optString("messageID")) &&
                chat.equals(message.optString("conversationID")) &&
                PairedProtocol.time(message) <= replyTime;
    }

    /**
     * Finds the one message in the chat that a reference points to: an exact id match first, then
     * a quoted-string scan of up to 200 rows confirmed by identities.
     */
    synchronized JSONObject messageByReference(String chat, String reference) {
        JSONObject exact = message(reference);
        if (exact != null && chat.equals(exact.optString("conversationID"))) return exact;
        String pattern = "%\"" + reference.replace("\\", "\\\\").replace("%", "\\%")
                .replace("_", "\\_").replace("\"", "\\\"") + "\"%";
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items WHERE chat=? " +
                "AND data LIKE ? ESCAPE '\\' LIMIT 200", new String[]{chat, pattern})) {
            JSONObject match = null;
            while (cursor.moveToNext()) {
                JSONObject candidate = json(cursor.getString(0));
                if (!ReplyReferences.identities(candidate).contains(reference)) continue;
                // A second confirmed match makes the reference ambiguous, so null is returned
                // rather than a guess.
                if (match != null) return null;
                match = candidate;
            }
            return match;
        }
    }

    /**
     * Stores a hand-picked original for a reply after the same validOriginal check that
     * replyTarget applies on reading, replacing any earlier pick.
     */
    synchronized void linkReply(JSONObject reply, String originalId) {
        if (!validOriginal(message(originalId), reply.optString("conversationID"),
                reply.optString("messageID"), PairedProtocol.time(reply))) {
            // The message is meant for display, since it tells the user what kind of message to
            // pick.
            throw new IllegalArgumentException("Choose an earlier message in this conversation.");
        }
        page("reply-link:" + reply.optString("messageID"), originalId,
                "Selected on this phone");
    }

    /**
     * Lists possible originals for a reply: messages in its chat, not later than it and not
     * itself, newest first, that have a non-empty body containing the trimmed, lowercased filter.
     */
    synchronized List<JSONObject> replyCandidates(JSONObject reply, String filter, int limit) {
        List<JSONObject> results = new ArrayList<>();
        filter = filter.trim().toLowerCase(Locale.ROOT);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM items " +
                        "WHERE chat=? AND time<=? AND id!=? ORDER BY time DESC,id DESC",
                new String[]{reply.optString("conversationID"),
                        String.valueOf(PairedProtocol.time(reply)), reply.optString("messageID")})) {
            while (cursor.moveToNext() && results.size() < limit) {
                JSONObject candidate = json(cursor.getString(0));
                String body = PairedProtocol.body(candidate);
                if (!body.isEmpty() && (filter.isEmpty() ||
                        body.toLowerCase(Locale.ROOT).contains(filter))) results.add(candidate);
            }
        }
        return results;
    }

    /**
     * Upserts a key with its cursor and note; writing the same key again replaces both.
     */
    synchronized void page(String key, String cursor, String note) {
        ContentValues values = new ContentValues();
        values.put("id", key);
        values.put("cursor", cursor);
        values.put("note", note);
        getWritableDatabase().insertWithOnConflict("pages", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the note column when note is true and the cursor column otherwise; an unknown key
     * yields "".
     */
    synchronized String page(String key, boolean note) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT cursor,note FROM pages WHERE id=?",
                new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(note ? 1 : 0) : "";
        }
    }

    /**
     * Empties conversations, messages and pages in one transaction; the meta counter is kept, so
     * versions written afterwards still exceed any snapshot read earlier.
     */
    synchronized void clear() {
        parsed.clear();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (String table : new String[]{"chats", "items", "pages"}) {
                database.delete(table, null, null);
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }
}
