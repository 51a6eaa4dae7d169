package io.github.weltaria.messagecenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Local SQLite store of captured threads and messages. */
public final class MessageStore extends SQLiteOpenHelper {
    public static final String CHANGED = "io.github.weltaria.messagecenter.CHANGED";
    public static final class ThreadInfo { public String id, title, snippet; public long time; }
    public static final class Message extends ConversationProjector.Message {}

    public MessageStore(Context context) { super(context, "messages.db", null, 1); }
    @Override public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE threads (id TEXT PRIMARY KEY, title TEXT NOT NULL, updated INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, thread_id TEXT NOT NULL REFERENCES threads(id) ON DELETE CASCADE, sender TEXT NOT NULL, body TEXT NOT NULL, time INTEGER NOT NULL, outgoing INTEGER NOT NULL, status TEXT NOT NULL)");
        db.execSQL("CREATE INDEX messages_thread_time ON messages(thread_id, time)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("A migration is required before changing the database version");
    }

    public synchronized void add(String threadId, String title, String sender, String body, long time, boolean outgoing, String status) {
        if (body == null || body.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues thread = new ContentValues();
            thread.put("id", threadId); thread.put("title", title); thread.put("updated", time);
            db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
            db.execSQL("UPDATE threads SET title=?, updated=MAX(updated,?) WHERE id=?", new Object[]{title, time, threadId});
            if (outgoing && status.equals("observed")) {
                ContentValues confirmed = new ContentValues(); confirmed.put("status", "observed");
                int upgraded = db.update("messages", confirmed,
                        "thread_id=? AND outgoing=1 AND body=? AND status='submitted' AND ABS(time-?)<120000",
                        new String[]{threadId, body, String.valueOf(time)});
                if (upgraded > 0) { db.setTransactionSuccessful(); return; }
            }
            ContentValues message = new ContentValues();
            message.put("id", digest(threadId + "\u0000" + time + "\u0000" + sender + "\u0000" + body + "\u0000" + outgoing));
            message.put("thread_id", threadId); message.put("sender", sender); message.put("body", body);
            message.put("time", time); message.put("outgoing", outgoing ? 1 : 0); message.put("status", status);
            db.insertWithOnConflict("messages", null, message, SQLiteDatabase.CONFLICT_IGNORE);
            long cutoff = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000L;
            db.execSQL("DELETE FROM messages WHERE time < ?", new Object[]{cutoff});
            db.execSQL("DELETE FROM messages WHERE id IN (SELECT id FROM messages ORDER BY time DESC LIMIT -1 OFFSET 5000)");
            db.execSQL("DELETE FROM threads WHERE id NOT IN (SELECT DISTINCT thread_id FROM messages)");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public List<ThreadInfo> threads(String query) {
        List<ThreadInfo> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT t.id,t.title,t.updated,(SELECT body FROM messages WHERE thread_id=t.id ORDER BY time DESC,rowid DESC LIMIT 1) FROM threads t ORDER BY t.updated DESC", null)) {
            while (c.moveToNext()) {
                ThreadInfo item = new ThreadInfo();
                item.id = c.getString(0); item.title = c.getString(1); item.time = c.getLong(2);
                String body = c.getString(3);
                item.title = NotificationContent.title(item.title, body);
                item.snippet = NotificationContent.preview(body);
                String q = query.toLowerCase(Locale.ROOT);
                if (q.isEmpty() || (item.title + " " + item.snippet).toLowerCase(Locale.ROOT).contains(q)) out.add(item);
            }
        }
        return out;
    }

    public List<Message> messages(String threadId) {
        List<Message> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,sender,body,time,outgoing,status FROM messages WHERE thread_id=? ORDER BY time,rowid", new String[]{threadId})) {
            while (c.moveToNext()) {
                Message item = new Message(); item.id = c.getString(0); item.sender = c.getString(1); item.text = c.getString(2);
                item.time = c.getLong(3); item.outgoing = c.getInt(4) != 0; item.status = c.getString(5); out.add(item);
            }
        }
        applyReactions(out);
        return out;
    }

    static void applyReactions(List<Message> messages) { ConversationProjector.apply(messages); }

    public synchronized void clear() { getWritableDatabase().delete("threads", null, null); }

    private static String digest(String source) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
