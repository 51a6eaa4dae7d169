/*
 * Stores, loads and draws avatar bitmaps for chat participants and group conversations.
 * Participant photo files live in the app's files/avatars folder and are named by the hex of the
 * participant ID; best() prefers a copied contact photo over a saved image. face() and group()
 * decode through a sampled load, a centre crop and a scale, and keep the results in two
 * byte-budgeted LRU caches whose keys include file length and modification time. When there is no
 * photo, initial(), adaptive() and the list form of group() draw letters on coloured shapes.
 * Saves, successful deletes, group forgets and clears bump a shared counter that callers read
 * through changes().
 */
package io.github.weltaria.messagecenter;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class Avatars {
  /**
   * Shared across threads and only ever increased, so a caller can compare two changes() readings
   * to learn whether avatars changed in between.
   */
  private static final AtomicInteger changes = new AtomicInteger();
  private static final char[] HEX = "0123456789abcdef".toCharArray();
  /**
   * The budget is counted in bitmap bytes rather than entries, so a 96-pixel ARGB_8888 face costs
   * 96·96·4 = 36,864 bytes of the 12 MiB.
   */
  private static final LruCache<String, Bitmap> faces =
      new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  /**
   * Opaque palette that fallbackColor indexes by hash, so the same ID always gets the same colour.
   */
  private static final int[] FALLBACK = {
      0xFF1A73E8, 0xFF188038, 0xFFE37400, 0xFFA142F4, 0xFFD93025,
      0xFF007B83, 0xFF9334E6, 0xFFC5221F
  };

  private Avatars() {}

  static File dir(Context context) {
    return new File(context.getFilesDir(), "avatars");
  }

  static int changes() {
    return changes.get();
  }

  /**
   * Passes the flag straight through so callers can return it, and bumps the counter only on true.
   */
  private static boolean changed(boolean success) {
    if (success) changes.incrementAndGet();
    return success;
  }

  /**
   * Hex naming keeps slashes or dots in an ID out of the path, e.g. ID "ab" gives "6162.img".
   */
  static File file(Context context, String participantID) {
    return new File(dir(context), hex(participantID) + ".img");
  }

  /**
   * The 0xFF mask turns signed Java bytes into 0..255 before splitting them into high and low
   * nibbles, e.g. "é" is UTF-8 C3 A9 and becomes "c3a9"; each byte yields two characters.
   */
  static String hex(String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      out[i * 2] = HEX[v >>> 4];
      out[i * 2 + 1] = HEX[v & 0xF];
    }
    return new String(out);
  }

  static File phoneFile(Context context, String participantID) {
    return new File(dir(context), hex(participantID) + ".hd.jpg");
  }

  /**
   * The .img path is returned even when no such file exists, so callers must test isFile() or
   * lastModified() themselves.
   */
  static File best(Context context, String participantID) {
    File phone = phoneFile(context, participantID);
    return phone.isFile() ? phone : file(context, participantID);
  }

  static boolean canUsePhonePhotos(Context context) {
    return context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Copies the phone contact photo for number into phoneFile and returns true only when that file
   * changed: it was written, or an old copy was deleted because the contact or its photo is gone.
   */
  static boolean fromPhone(Context context, String participantID, String number) {
    if (participantID.isEmpty() || number.isEmpty() || !canUsePhonePhotos(context)) return false;
    SharedPreferences preferences = context.getSharedPreferences("avatars", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // The check time is stored before the lookup, so failed or throwing lookups also wait a full
    // day; a missing key reads as 0, which lets the first call through.
    if (now - preferences.getLong("checked:" + participantID, 0) < 24L * 60 * 60 * 1000)
      return false;
    preferences.edit().putLong("checked:" + participantID, now).apply();

    ContentResolver resolver = context.getContentResolver();
    File out = phoneFile(context, participantID);
    try {
      Uri contact = null;
      try (Cursor cursor = resolver.query(
          Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
              Uri.encode(number)),
          new String[] {
            ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY
          },
          null,
          null,
          null)) {
        if (cursor != null && cursor.moveToFirst()) {
          contact = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
        }
      }
      // delete() returns false when there was no copy to remove, so that case counts as no change.
      if (contact == null) return changed(out.delete());

      try (InputStream input =
          ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact, true)) {
        if (input == null) return changed(out.delete());
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        // An undecodable photo leaves any earlier copy in place.
        if (bitmap == null) return false;
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Caps the longest side at 640 and keeps the aspect ratio, e.g. 1280×960 scales by 0.5 to
        // 640×480.
        if (largest > 640) {
          float ratio = 640f / largest;
          bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
              Math.round(bitmap.getHeight() * ratio), true);
        }
        File directory = dir(context);
        if (!directory.isDirectory() && !directory.mkdirs()) return false;
        // The JPEG is written to a ".tmp" sibling and then renamed, so out only ever holds a
        // complete file; if the rename fails, the temporary file is removed.
        File temporary = new File(directory, out.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
          bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream);
        }
        if (!temporary.renameTo(out)) {
          temporary.delete();
          return false;
        }
        return changed(true);
      }
    } catch (Exception ignored) {
      // Contact photos are optional.
      return false;
    }
  }

  /**
   * Returns a size×size face or null. Because the key includes the modification time and length, a
   * replaced file misses the cache without any explicit eviction.
   */
  static Bitmap face(Context context, String participantID, int size) {
    if (participantID == null || participantID.isEmpty() || size <= 0) return null;
    File source = best(context, participantID);
    long modified = source.lastModified();
    // lastModified() is 0 for a missing file, so this also works as the existence test, and it
    // runs before any cache lookup.
    if (modified == 0) return null;
    String key = participantID + "|" + size + "|" + modified + "|" + source.length();
    Bitmap cached = faces.get(key);
    if (cached != null) return cached;
    Bitmap bitmap = decodeAbout(source, size);
    if (bitmap == null) return null;
    bitmap = scaleSquare(bitmap, size);
    faces.put(key, bitmap);
    return bitmap;
  }

  /**
   * Decodes in two passes: bounds first, then a power-of-two sample that never exceeds the shorter
   * side divided by target, so the short side stays at least target. For example, 1000×800 at
   * target 96 gives 800/96 = 8, sample 8, and a 125×100 decode.
   */
  static Bitmap decodeAbout(File source, int target) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(source.getPath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Math.max(1, target) guards the division, and a picture smaller than target gives sample 1.
    int sample = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / Math.max(1, target));
    options.inSampleSize = Math.max(1, Integer.highestOneBit(sample));
    return BitmapFactory.decodeFile(source.getPath(), options);
  }

  /**
   * Crops the centred square of the shorter edge, halves it while the half is still at least
   * target, then scales to exactly target. For example, 300×200 at target 48 crops 200 from x=50,
   * halves to 100 and then 50, stops because 25 < 48, and scales 50 down to 48. Inputs smaller
   * than target are scaled up in the last step.
   */
  static Bitmap scaleSquare(Bitmap input, int target) {
    int edge = Math.min(input.getWidth(), input.getHeight());
    Bitmap cropped = Bitmap.createBitmap(input, (input.getWidth() - edge) / 2,
        (input.getHeight() - edge) / 2, edge, edge);
    while ((cropped.getWidth() / 2) >= target) {
      cropped = Bitmap.createScaledBitmap(
          cropped, cropped.getWidth() / 2, cropped.getHeight() / 2, true);
    }
    return cropped.getWidth() == target ? cropped
                                        : Bitmap.createScaledBitmap(cropped, target, target, true);
  }

  /**
   * Writes bytesValue unchanged as the participant's .img using the same temp-and-rename step, and
   * throws IOException when the folder cannot be made or the rename fails.
   */
  static void save(Context context, String participantID, byte[] bytesValue) throws IOException {
    File directory = dir(context);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Photo cache unavailable");
    File out = file(context, participantID);
    File temporary = new File(directory, out.getName() + ".tmp");
    try (FileOutputStream stream = new FileOutputStream(temporary)) {
      stream.write(bytesValue);
    }
    if (!temporary.renameTo(out)) {
      temporary.delete();
      throw new IOException("Photo not saved");
    }
    changed(true);
  }

  /**
   * Null counts as an empty ID; floorMod keeps the index within 0..7 even for a negative hashCode,
   * e.g. hash -3 picks index 5.
   */
  static int fallbackColor(String participantID) {
    if (participantID == null) participantID = "";
    int hash = participantID.hashCode();
    return FALLBACK[Math.floorMod(hash, FALLBACK.length)];
  }

  /**
   * The clamped shader samples the crop from the canvas origin, which lines up because scaleSquare
   * makes the crop exactly target square.
   */
  static Bitmap circle(Bitmap source, int target) {
    Bitmap output = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888);
    Bitmap cropped = scaleSquare(source, target);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    Canvas canvas = new Canvas(output);
    float radius = target / 2f;
    canvas.drawCircle(radius, radius, radius, paint);
    return output;
  }

  /**
   * Subtracting half of descent+ascent (ascent is negative) moves the baseline so that the glyph
   * box, not the baseline, sits at the centre.
   */
  static Bitmap initial(String name, int color, int target) {
    Bitmap output = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    float radius = target / 2f;
    canvas.drawCircle(radius, radius, radius, paint);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFFFFFFFF);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(target * 0.45f);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    canvas.drawText(name, radius, radius - (paint.descent() + paint.ascent()) / 2f, paint);
    return output;
  }

  /**
   * Fills the whole square without a circle. A photo is shrunk to target/4 and stretched back as a
   * soft backdrop, with a sharp 68% copy centred on it, e.g. target 100 gives a 68-pixel
   * foreground at offset 16. Without a photo it draws a colour fill and white text at 30% of
   * target.
   */
  static Bitmap adaptive(Bitmap photo, String initial, int color, int target) {
    Bitmap output = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    if (photo != null) {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      int foreground = Math.round(target * 0.68f);
      int offset = (target - foreground) / 2;
      canvas.drawBitmap(scaleSquare(photo, Math.max(1, target / 4)), null,
          new Rect(0, 0, target, target), paint);
      canvas.drawBitmap(scaleSquare(photo, foreground), null,
          new RectF(offset, offset, offset + foreground, offset + foreground), paint);
    } else {
      canvas.drawColor(color);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(0xFFFFFFFF);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(target * 0.30f);
      paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      canvas.drawText(initial, target / 2f, target / 2f - (paint.descent() + paint.ascent()) / 2f,
          paint);
    }
    return output;
  }

  /**
   * Nested holder, so Java creates this 16 MiB byte-counted cache only on the first use of
   * GroupCache.images.
   */
  private static final class GroupCache {
    static final LruCache<String, Bitmap> images =
        new LruCache<String, Bitmap>(16 * 1024 * 1024) {
          @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
          }
        };
  }

  /**
   * Walks a snapshot so that removals don't disturb the loop. Matching on the ID plus "|" keeps
   * "abc" from evicting entries of "abcd"; this covers both own-photo and composed keys.
   */
  static void forgetGroup(String conversationID) {
    changed(true);
    for (String key : GroupCache.images.snapshot().keySet()) {
      if (key.startsWith(conversationID + "|")) GroupCache.images.remove(key);
    }
  }

  static boolean isGroup(JSONObject conversation) {
    return conversation != null
        && (conversation.optBoolean("isGroupChat")
            || PairedProtocol.members(conversation).size() > 1);
  }

  /**
   * Sorting a copy by "id|number|name" makes the first three members, and so the label, cache key
   * and layout, independent of the incoming order.
   */
  static List<JSONObject> groupMembers(JSONObject conversation) {
    List<JSONObject> members = new ArrayList<>(PairedProtocol.members(conversation));
    members.sort(
        Comparator.comparing(member
            -> PairedProtocol.participantID(member) + "|" + PairedProtocol.number(member) + "|"
                + PairedProtocol.name(member)));
    return members;
  }

  /**
   * For example, five members A–E give "Group: A, B, C and 2 others"; with no members the title is
   * used and remaining is negative, so no suffix is added.
   */
  static String groupLabel(JSONObject conversation) {
    List<JSONObject> members = groupMembers(conversation);
    List<String> names = new ArrayList<>();
    for (int i = 0; i < Math.min(3, members.size()); i++) {
      names.add(PairedProtocol.name(members.get(i)));
    }
    String result = names.isEmpty() ? PairedProtocol.title(conversation) : String.join(", ", names);
    int remaining = members.size() - 3;
    return "Group: " + result + (remaining > 0 ? " and " + remaining + " others" : "");
  }

  static File ownGroupPhoto(Context context, String conversationID) {
    File directory = new File(context.getFilesDir(), "group-photos");
    // Every character other than a letter, digit, underscore or hyphen becomes "_", e.g. "a/b.c"
    // maps to "a_b_c.jpg".
    return new File(directory, conversationID.replaceAll("[^A-Za-z0-9_-]", "_") + ".jpg");
  }

  /**
   * Uses the conversation's own photo when it exists and decodes; otherwise it composes an image
   * from the first three sorted members. Both kinds of key begin with the conversation ID and "|"
   * for forgetGroup.
   */
  static Bitmap group(Context context, JSONObject conversation, int target) {
    File own = ownGroupPhoto(context, conversation.optString("conversationID"));
    if (own.isFile()) {
      String key = conversation.optString("conversationID") + "|own|" + target
          + "|" + own.lastModified() + "|" + own.length();
      Bitmap cached = GroupCache.images.get(key);
      if (cached != null) return cached;
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(own.getPath(), bounds);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = Math.max(1, Integer.highestOneBit(
          Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / Math.max(1, target))));
      Bitmap decoded = BitmapFactory.decodeFile(own.getPath(), options);
      if (decoded != null) {
        Bitmap cropped = scaleSquare(decoded, target);
        GroupCache.images.put(key, cropped);
        return cropped;
      }
    }
    List<JSONObject> members = groupMembers(conversation);
    // The key holds the member count plus the ID, name, colour, file length and modification time
    // of each shown member, so any change yields a new key; superseded images stay until the LRU
    // evicts them.
    StringBuilder token = new StringBuilder(conversation.optString("conversationID"))
                              .append('|').append(target).append('|').append(members.size());
    for (int i = 0; i < Math.min(3, members.size()); i++) {
      JSONObject member = members.get(i);
      File photo = best(context, PairedProtocol.participantID(member));
      token.append('|').append(PairedProtocol.participantID(member)).append(':')
          .append(PairedProtocol.name(member)).append(':')
          .append(member.optString("avatarHexColor")).append(':').append(photo.length()).append(':')
          .append(photo.lastModified());
    }
    String cacheKey = token.toString();
    Bitmap cached = GroupCache.images.get(cacheKey);
    if (cached != null) return cached;
    List<Bitmap> photos = new ArrayList<>();
    List<String> initials = new ArrayList<>();
    List<Integer> colors = new ArrayList<>();
    for (int i = 0; i < Math.min(3, members.size()); i++) {
      JSONObject member = members.get(i);
      String name = PairedProtocol.name(member);
      File source = best(context, PairedProtocol.participantID(member));
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Bounds are read only for existing files, and the sample size computed for a missing file
      // is never used because no decode follows.
      if (source.isFile()) BitmapFactory.decodeFile(source.getPath(), bounds);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize =
          Math.max(1, Integer.highestOneBit(Math.min(bounds.outWidth, bounds.outHeight)
              / Math.max(1, target)));
      photos.add(source.isFile() ? BitmapFactory.decodeFile(source.getPath(), options) : null);
      initials.add(PairedProtocol.initial(name));
      // The fallback colour is hashed from the member's name, not the participant ID.
      colors.add(PairedProtocol.color(member.optString("avatarHexColor"), fallbackColor(name)));
    }
    Bitmap result = group(photos, initials, colors, members.size(),
        PairedProtocol.color(conversation.optString("avatarHexColor"), 0xFF334766), target);
    GroupCache.images.put(cacheKey, result);
    return result;
  }

  /**
   * Lays out circles by fractions of target; "diameter" is actually applied as a radius, radius =
   * diameter·target. For example, three members at target 200 give radius 53 with centres
   * (100,56), (56,122) and (144,122).
   */
  static Bitmap group(List<Bitmap> photos, List<String> initials, List<Integer> colors,
      int totalMembers, int background, int target) {
    Bitmap output = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    canvas.drawColor(background);
    // With no initials the else branch still fills positions, but the loop draws nothing and the
    // large group mark replaces the circles.
    int represented = Math.min(3, initials.size());
    float[][] positions;
    float diameter;
    if (represented == 1) {
      positions = new float[][] {{0.50f, 0.43f}};
      diameter = 0.34f;
    } else if (represented == 2) {
      positions = new float[][] {{0.35f, 0.34f}, {0.65f, 0.61f}};
      diameter = 0.29f;
    } else {
      positions = new float[][] {{0.50f, 0.28f}, {0.28f, 0.61f}, {0.72f, 0.61f}};
      diameter = 0.265f;
    }
    float radius = diameter * target;
    for (int i = 0; i < represented; i++) {
      float cx = positions[i][0] * target;
      float cy = positions[i][1] * target;
      paint.setShader(null);
      paint.setColor(0xFFFFFFFF);
      // A white disc 0.018·target wider than the photo forms the ring around each circle.
      canvas.drawCircle(cx, cy, radius + target * 0.018f, paint);
      // photos may be shorter than initials, and a missing or null entry falls back to a drawn
      // initial.
      Bitmap image = i < photos.size() ? photos.get(i) : null;
      if (image == null) {
        image = initial(initials.get(i), colors.get(i), Math.max(1, Math.round(radius * 2)));
      }
      image = scaleSquare(image, Math.max(1, Math.round(radius * 2)));
      // save/restore limits the circular clip to this one member.
      canvas.save();
      Path clip = new Path();
      clip.addCircle(cx, cy, radius, Path.Direction.CW);
      canvas.clipPath(clip);
      canvas.drawBitmap(image, null,
          new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
      canvas.restore();
    }
    if (represented == 0) {
      drawGroupMark(canvas, paint, target * 0.50f, target * 0.43f, target * 0.45f);
    }
    // extra counts members not drawn, e.g. 5 members with 3 shown gives "+2"; the badge widens
    // from 0.475 to 0.66 of target to fit that text.
    int extra = Math.max(0, totalMembers - represented);
    RectF panel = new RectF(target * 0.205f, target * 0.70f,
        target * (extra > 0 ? 0.66f : 0.475f), target * 0.93f);
    paint.setColor(0xFFFFFFFF);
    canvas.drawRoundRect(panel, target * 0.115f, target * 0.115f, paint);
    RectF iconPanel = new RectF(panel);
    // The inset leaves a thin white border around the dark badge.
    iconPanel.inset(target * 0.014f, target * 0.014f);
    paint.setColor(0xFF26364B);
    canvas.drawRoundRect(iconPanel, target * 0.100f, target * 0.100f, paint);
    drawGroupMark(canvas, paint, target * 0.34f, 0.805f * target, target * 0.18f);
    if (extra > 0) {
      paint.setColor(0xFFFFFFFF);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      paint.setTextSize(target * 0.12f);
      canvas.drawText("+" + extra, target * 0.535f, target * 0.814f - (paint.descent() + paint.ascent()) / 2f,
          paint);
    }
    return output;
  }

  // Two heads above two rounded bodies, centred on (cx, cy).
  private static void drawGroupMark(
      Canvas canvas, Paint paint, float cx, float cy, float width) {
    // All sizes scale with width, e.g. width 36 gives heads of radius 6.12 placed ±7.56 from cx
    // and 6.48 above cy.
    float headRadius = width * 0.17f;
    float headY = cy - width * 0.18f;
    float bodyHalfWidth = width * 0.43f;
    float bodyTop = cy + width * 0.04f;
    float bodyBottom = cy + width * 0.34f;
    paint.setColor(0xFFFFFFFF);
    paint.setShader(null);
    canvas.drawCircle(cx - width * 0.21f, headY, headRadius, paint);
    canvas.drawCircle(cx + width * 0.21f, headY, headRadius, paint);
    canvas.drawRoundRect(new RectF(cx - bodyHalfWidth, bodyTop,
                             cx - width * 0.025f, bodyBottom),
        width * 0.12f, width * 0.12f, paint);
    canvas.drawRoundRect(new RectF(cx + width * 0.025f, bodyTop,
                             cx + bodyHalfWidth, bodyBottom),
        width * 0.12f, width * 0.12f, paint);
  }

  /**
   * Evicts composed group images, deletes every file directly in the avatars folder (temporary
   * files too) and clears the preferences, which resets the daily contact-photo throttle. Cached
   * faces need no eviction because face() returns null for a missing file before it looks at the
   * cache.
   */
  static void clear(Context context) {
    GroupCache.images.evictAll();
    changed(true);
    File[] files = dir(context).listFiles();
    if (files != null) {
      for (File file : files) file.delete();
    }
    context.getSharedPreferences("avatars", Context.MODE_PRIVATE).edit().clear().apply();
  }
}
