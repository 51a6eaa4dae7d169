package io.github.weltaria.messagecenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-contact note collections. Each collection is keyed to a person (number)
 * or a group and stored in the app's private SharedPreferences together with a
 * display name. Attachment files live under the app's files directory in one
 * folder per note.
 */
final class Notes {
  /**
   * Longest tag kept by tag(); longer ones are cut.
   */
  static final int MAX_TAG = 30;
  static final String PREFS = "notes";

  private final SharedPreferences prefs;
  private final File filesDir;

  Notes(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    filesDir = context.getFilesDir();
  }

  // ---- Attachments ----------------------------------------------------------

  /** One file attached to a note. */
  static final class Attachment {
    final String file;
    final String name;
    final String mime;

    Attachment(String file, String name, String mime) {
      this.file = file;
      this.name = name;
      // A missing or empty MIME type falls back to a generic binary type.
      this.mime = mime == null || mime.isEmpty()
              ? "application/octet-stream" : mime;
    }

    boolean image() {
      return mime.startsWith("image/");
    }

    boolean video() {
      return mime.startsWith("video/");
    }

    JSONObject json() throws JSONException {
      return new JSONObject()
              .put("file", file)
              .put("name", name)
              .put("mime", mime);
    }

    static Attachment from(JSONObject json) {
      return new Attachment(json.optString("file"),
              json.optString("name"), json.optString("mime"));
    }
  }

  // ---- One note -------------------------------------------------------------

  static final class Note {
    String id = "";
    /** The full saved plain text. */
    String text = "";
    /** Where the note came from, or blank. */
    String source = "";
    /** Labels, normalized through {@link Notes#tag}. */
    List<String> tags = new ArrayList<>();
    List<Attachment> attachments = new ArrayList<>();
    boolean pinned;
    /** When this was first saved. */
    long created;
    long updated;

    Note() {
    }

    /** True when the note has no text, no tags and no attachments. */
    boolean blank() {
      return text.trim().isEmpty() && tags.isEmpty() && attachments.isEmpty();
    }

    Note(String id, String text, long now) {
      this.id = id;
      this.text = text;
      created = updated = now;
    }

    JSONObject json() throws JSONException {
      var object = new JSONObject()
              .put("id", id).put("text", text)
              .put("pinned", pinned)
              .put("created", created).put("updated", updated);
      if (!source.isEmpty()) object.put("source", source);
      var tags = new JSONArray();
      for (var tag : this.tags) {
        tags.put(tag);
      }
      var attachments = new JSONArray();
      for (var attachment : this.attachments) {
        attachments.put(attachment.json());
      }
      return object.put("tags", tags).put("attachments", attachments);
    }

    /** Reads the known fields; attachments without a file are skipped. */
    static Note from(JSONObject object) {
      var note = new Note();
      note.id = object.optString("id");
      note.text = object.optString("text");
      note.source = object.optString("source");
      note.pinned = object.optBoolean("pinned");
      note.created = object.optLong("created");
      // An old entry without an update time takes its creation time.
      note.updated = object.optLong("updated", note.created);
      var tags = object.optJSONArray("tags");
      if (tags != null) {
        for (var i = 0; i < tags.length(); i++) {
          // Going through withTag drops blank and case-insensitive duplicate tags on read.
          note.tags = withTag(note.tags, tags.optString(i));
        }
      }
      var files = object.optJSONArray("attachments");
      if (files != null) {
        for (var i = 0; i < files.length(); i++) {
          var item = files.optJSONObject(i);
          if (item != null && !item.optString("file").isEmpty()) {
            note.attachments.add(Attachment.from(item));
          }
        }
      }
      return note;
    }

    /** A modifiable copy. */
    Note copy() {
      // Round-trips through JSON so the copy has its own lists; if serialisation fails the copy is
      // an empty note.
      return from(safeJson(this));
    }
  }

  /**
   * The directory holding one note's attachment files, or null for a
   * malformed note id.
   */
  static File dir(File filesDir, String noteID) {
    // Only 1 to 40 lowercase letters or digits are accepted, so the folder is always a direct
    // child of "notes".
    if (noteID == null || !noteID.matches("[0-9a-z]{1,40}")) return null;

    return new File(new File(filesDir, "notes"), noteID);
  }

  /**
   * Where one attachment of a note is stored, or null for a malformed note id.
   */
  File file(Note note, Attachment attachment) {
    var dir = dir(filesDir, note.id);
    return dir == null ? null : new File(dir, attachment.file);
  }

  /** A safe file name for an attachment, prefixed with its index. */
  static String fileName(String name, int index) {
    // For example "my photo (1).jpg" at index 2 becomes "2-my_photo_1_.jpg"; leading dots and
    // underscores are dropped.
    var safe = (name == null ? "" : name)
            .replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
    // The last 60 characters are kept so the extension survives.
    if (safe.length() > 60) safe = safe.substring(safe.length() - 60);
    return index + "-" + (safe.isEmpty() ? "file" : safe);
  }

  /**
   * Same last-ten-digit rule as nickname keys; the "p:" and "g:" prefixes keep person and group
   * keys apart in one preferences file. No digits gives an empty key.
   */
  static String personKey(String number) {
    var digits = ChatText.digits(number == null ? "" : number);
    if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
    return digits.isEmpty() ? "" : "p:" + digits;
  }

  static String groupKey(String group) {
    return group == null || group.isEmpty() ? "" : "g:" + group;
  }

  List<Note> list(String key) {
    return sorted(read(key));
  }

  boolean has(String key) {
    return !read(key).isEmpty();
  }

  /** The display name stored with a collection. */
  String name(String key) {
    var object = load(key);
    return object == null ? "" : object.optString("name");
  }

  /**
   * Replaces the note with the same id; a blank note is removed along with its
   * files.
   */
  void save(String key, String name, Note note) {
    // Without a key or a note id nothing is stored.
    if (key == null || key.isEmpty() || note == null || note.id.isEmpty()) return;

    var notes = read(key);
    // Replacing by id means saving an existing note never duplicates it.
    notes.removeIf(other -> other.id.equals(note.id));
    if (!note.blank()) {
      notes.add(note);
    } else {
      deleteFiles(note.id);
    }
    write(key, name, notes);
  }

  void delete(String key, String noteID) {
    var notes = read(key);
    if (notes.removeIf(note -> note.id.equals(noteID))) {
      // The stored display name is kept, since delete has no name of its own.
      write(key, name(key), notes);
    }
    // Files are removed even when the note was not in this collection.
    deleteFiles(noteID);
  }

  private void deleteFiles(String noteID) {
    var dir = dir(filesDir, noteID);
    // listFiles gives null when the folder is missing; files go first because a non-empty folder
    // cannot be deleted.
    var files = dir == null ? null : dir.listFiles();
    if (files != null) {
      for (var file : files) {
        file.delete();
      }
    }
    if (dir != null) dir.delete();
  }

  /** Every non-empty collection by key. */
  Map<String, List<Note>> all() {
    Map<String, List<Note>> map = new LinkedHashMap<>();
    // Every key in this preferences file is a collection; unreadable or empty ones are left out.
    for (var key : prefs.getAll().keySet()) {
      var notes = list(key);
      if (!notes.isEmpty()) map.put(key, notes);
    }
    return map;
  }

  List<String> allTags() {
    List<Note> notes = new ArrayList<>();
    for (var collection : all().values()) {
      notes.addAll(collection);
    }
    return tagsOf(notes);
  }

  private List<Note> read(String key) {
    List<Note> notes = new ArrayList<>();
    var object = load(key);
    var array = object == null ? null : object.optJSONArray("notes");
    if (array != null) {
      for (var i = 0; i < array.length(); i++) {
        var item = array.optJSONObject(i);
        if (item != null) notes.add(Note.from(item));
      }
    }
    return notes;
  }

  private JSONObject load(String key) {
    if (key == null || key.isEmpty()) return null;

    var stored = prefs.getString(key, null);
    if (stored == null) return null;
    try {
      return new JSONObject(stored);
    } catch (JSONException error) {
      // Malformed stored JSON reads as an absent collection.
      return null;
    }
  }

  private void write(String key, String name, List<Note> notes) {
    // An empty collection is removed, so has() and all() never see it.
    if (notes.isEmpty()) {
      prefs.edit().remove(key).apply();
      return;
    }
    try {
      var array = new JSONArray();
      // Notes are stored already sorted.
      for (var note : sorted(notes)) {
        array.put(note.json());
      }
      prefs.edit().putString(key, new JSONObject()
              .put("name", name == null ? "" : name)
              .put("notes", array).toString()).apply();
    } catch (JSONException ignored) {
    }
  }

  private static JSONObject safeJson(Note note) {
    try {
      return note.json();
    } catch (JSONException error) {
      return new JSONObject();
    }
  }

  /** Pinned notes first, then newest first. */
  static List<Note> sorted(Collection<Note> notes) {
    List<Note> list = new ArrayList<>(notes);
    // Only the creation time orders unpinned notes; edits do not move a note. The sort is stable,
    // so ties keep their order.
    list.sort((left, right) -> {
      if (left.pinned != right.pinned) return left.pinned ? -1 : 1;
      return Long.compare(right.created, left.created);
    });
    return list;
  }

  /**
   * A tag without leading '#', with whitespace collapsed and cut to
   * {@link #MAX_TAG} characters.
   */
  static String tag(String raw) {
    var tag = raw == null ? "" : raw.trim();
    while (tag.startsWith("#")) tag = tag.substring(1).trim();
    tag = tag.replaceAll("\\s+", " ");
    // Trimmed again after cutting so a space at the cut is not kept.
    return tag.length() > MAX_TAG ? tag.substring(0, MAX_TAG).trim() : tag;
  }

  /** A copy of the tags with one more, unless it is blank or already there. */
  static List<String> withTag(List<String> tags, String raw) {
    List<String> result = new ArrayList<>(tags);
    var tag = tag(raw);
    if (tag.isEmpty()) return result;
    for (var existing : result) {
      // Duplicates are checked case-insensitively; the first spelling wins.
      if (existing.equalsIgnoreCase(tag)) return result;
    }
    result.add(tag);
    return result;
  }

  static List<String> splitTags(String text) {
    List<String> tags = new ArrayList<>();
    // For example "a, #b, A" gives [a, b].
    for (var part : (text == null ? "" : text).split(",")) {
      tags = withTag(tags, part);
    }
    return tags;
  }

  /** All distinct tags, most used first, then by name. */
  static List<String> tagsOf(Collection<Note> notes) {
    Map<String, Integer> counts = new HashMap<>();
    Map<String, String> spellings = new LinkedHashMap<>();
    for (var note : notes) {
      for (var tag : note.tags) {
        // Counted case-insensitively; the first spelling seen is shown, and equal counts sort by
        // the lowercased name.
        var folded = tag.toLowerCase(Locale.ROOT);
        counts.merge(folded, 1, Integer::sum);
        spellings.putIfAbsent(folded, tag);
      }
    }
    List<String> keys = new ArrayList<>(spellings.keySet());
    keys.sort((left, right) -> {
      if (!counts.get(left).equals(counts.get(right)))
        return Integer.compare(counts.get(right), counts.get(left));
      return left.compareTo(right);
    });
    List<String> tags = new ArrayList<>();
    for (var key : keys) {
      tags.add(spellings.get(key));
    }
    return tags;
  }

  static boolean hasTag(Note note, String tag) {
    for (var existing : note.tags) {
      if (existing.equalsIgnoreCase(tag)) return true;
    }
    return false;
  }

  /**
   * Every word of the query must occur in the text, source or tags; a word
   * starting with '#' must occur in the tags.
   */
  static boolean matches(Note note, String query) {
    var trimmed = query == null ? "" : query.trim();
    if (trimmed.isEmpty()) return true;

    // Query words hold no whitespace, so the separator keeps a word from matching across the end
    // of the text and the start of the source.
    var haystack = ContactSearch.fold(note.text + " \n " + note.source);
    var tags = new StringBuilder();
    for (var tag : note.tags) {
      tags.append(ContactSearch.fold(tag)).append('\n');
    }
    for (var word : trimmed.split("\\s+")) {
      var tagOnly = word.startsWith("#");
      // A bare "#" normalises to nothing and is skipped rather than failing the match.
      if (tagOnly) word = tag(word);
      var folded = ContactSearch.fold(word);
      if (folded.isEmpty()) continue;
      // Substring match, so "#wor" finds the tag "work".
      var inTags = tags.toString().contains(folded);
      if (tagOnly ? !inTags : !inTags && !haystack.contains(folded)) return false;
    }
    return true;
  }

  /** The text with the addition on a new line; blank parts are skipped. */
  static String appended(String text, String addition) {
    // Only trailing whitespace of the existing text is dropped.
    var base = text == null ? "" : text.replaceAll("\\s+$", "");
    var extra = addition == null ? "" : addition.trim();
    if (extra.isEmpty()) return base;
    if (base.isEmpty()) return extra;
    return base + "\n" + extra;
  }

  /** A note id: the time in base 36 plus a short random base-36 suffix. */
  static String newId(long now) {
    // The suffix is 0 to 1295, one or two base-36 digits; the result fits the id pattern dir()
    // accepts.
    return Long.toString(now, 36)
            + Integer.toString((int) (Math.random() * 1296.0), 36);
  }

  static String source(String person, String group) {
    return person + ", " + group;
  }

  /**
   * The first line containing the first plain word of the query, else the
   * first non-blank line, cut to 90 characters around the match.
   */
  static String snippet(String text, String query) {
    var word = "";
    for (var part : (query == null ? "" : query.trim()).split("\\s+")) {
      if (!part.startsWith("#") && !part.isEmpty()) {
        word = ContactSearch.fold(part);
        break;
      }
    }
    var line = "";
    for (var candidate : (text == null ? "" : text).split("\n")) {
      // The first non-blank line is kept as a fallback until a line containing the word replaces
      // it.
      if (!candidate.trim().isEmpty() && line.isEmpty()) line = candidate.trim();
      if (!word.isEmpty() && ContactSearch.fold(candidate).contains(word)) {
        line = candidate.trim();
        break;
      }
    }
    if (line.length() <= 90) return line;

    var match = word.isEmpty()
            ? 0 : Math.max(0, ContactSearch.fold(line).indexOf(word));
    // The window starts 30 characters before the match but not past the last 90; for a
    // 200-character line with the match at 100 it covers 70 to 160 with an ellipsis on both sides.
    var start = Math.max(0, Math.min(match - 30, line.length() - 90));
    var end = start + 90;
    var cut = line.substring(start, Math.min(line.length(), end)).trim();
    return (start > 0 ? "\u2026" : "") + cut
            + (end < line.length() ? "\u2026" : "");
  }

}
