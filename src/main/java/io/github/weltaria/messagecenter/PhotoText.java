package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The text that received photos carry, kept per message so that search finds a photo by its
 * words and the viewer can copy it. No engine that reads text out of pixels is to be had, so this
 * reads the words a photo carries itself: its Exif description and user comment.
 *
 * <p>Kept in prefs "photo_text": message id to {"chat": id, "parts": {part: text}}. A part with no
 * words is kept as "" so it is not read again.
 */
final class PhotoText {
    private PhotoText() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("photo_text", Context.MODE_PRIVATE);
    }

    /**
     * Called for every full download and cache hit. It runs inside PairedStore's lock and on the
     * main thread, so it never calls PairedStore and never throws, and a known part costs only a
     * lookup.
     */
    static void downloaded(Context context, JSONObject media, File file) {
        try {
            if (!context.getSharedPreferences("paired", Context.MODE_PRIVATE).getBoolean("photo_text", true)) return;
            if (!media.optString("mimeType").startsWith("image/")) return;
            String message = media.optString("_message"), part = media.optString("_part");
            if (message.isEmpty()) return;
            SharedPreferences prefs = prefs(context);
            JSONObject entry = new JSONObject(prefs.getString(message, "{}"));
            JSONObject parts = entry.optJSONObject("parts");
            if (parts == null) parts = new JSONObject();
            if (parts.has(part)) return;
            parts.put(part, read(file));
            entry.put("chat", media.optString("_chat")).put("parts", parts);
            prefs.edit().putString(message, entry.toString()).apply();
        } catch (Exception ignored) {
            // A photo whose text can't be read is simply not found by its words.
        }
    }

    private static String read(File file) throws Exception {
        ExifInterface exif = new ExifInterface(file.getPath());
        List<String> words = new ArrayList<>();
        for (String tag : new String[] {ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT}) {
            String value = exif.getAttribute(tag);
            if (value == null) continue;
            // A user comment starts with an 8-byte character-set code such as "ASCII\0\0\0".
            value = value.replaceFirst("^(ASCII|UNICODE|JIS)\u0000*", "").replace("\u0000", "").trim();
            if (!value.isEmpty() && !words.contains(value)) words.add(value);
        }
        return String.join("\n", words);
    }

    /** The words of a message's photos, "" when none are known: the one lookup for search and the viewer. */
    static String text(Context context, String messageId) {
        try {
            JSONObject parts = new JSONObject(prefs(context).getString(messageId, "{}")).optJSONObject("parts");
            if (parts == null) return "";
            List<String> words = new ArrayList<>();
            for (Iterator<String> keys = parts.keys(); keys.hasNext(); ) {
                String value = parts.optString(keys.next());
                if (!value.isEmpty()) words.add(value);
            }
            return String.join("\n", words);
        } catch (Exception unreadable) {
            return "";
        }
    }

    /** The messages whose photos carry the words of query, for the search across all chats. */
    static List<String> find(Context context, String query) {
        List<String> found = new ArrayList<>();
        String wanted = query.trim().toLowerCase(java.util.Locale.ROOT);
        if (wanted.isEmpty()) return found;
        for (String messageId : prefs(context).getAll().keySet())
            if (text(context, messageId).toLowerCase(java.util.Locale.ROOT).contains(wanted)) found.add(messageId);
        return found;
    }

    static void removeMessage(Context context, String messageId) {
        prefs(context).edit().remove(messageId).apply();
    }

    static void removeChat(Context context, String chatId) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                if (chatId.equals(new JSONObject(String.valueOf(entry.getValue())).optString("chat")))
                    editor.remove(entry.getKey());
            } catch (Exception unreadable) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
