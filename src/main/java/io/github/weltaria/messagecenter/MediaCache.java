/*
 * Keeps message media on disk under the app cache and decoded bitmaps in memory. file() turns an
 * item's media id, or its message and position when there is no id, into a hashed file name.
 * fetch() answers at once when that file already exists. Otherwise it fills the file from inline
 * base64 data or a download through PairedService, and gathers every request for the same file
 * name in the waiting map so a single fill answers all of them. decode() and decodeToCover() read
 * files into bitmaps through a chain of fallback decoders and keep the results in an LRU cache
 * keyed by file name and size; forget() drops those entries. Sticker detection runs as a side
 * effect of each successful image decode.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class MediaCache
{
    private MediaCache() {}

    /**
     * Receives either the cached file with an empty error, or null with a message that can be
     * shown to the user.
     */
    interface Done
    {
        void done(File file, String error);
    }

    /**
     * Callbacks waiting on a fill, keyed by target file name. A present key means a fill is
     * already under way. Every access locks on the map itself.
     */
    private static final Map<String, List<Done>> waiting = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Creates the media folder on demand, so callers can write into the returned folder straight
     * away.
     */
    static File dir(Context context)
    {
        File folder = new File(context.getCacheDir(), "media");
        if (!folder.isDirectory()) folder.mkdirs();
        return folder;
    }

    /// the start of the key for media that has no id, built from the message and the item's position in it
    static final String PREVIEW_PREFIX = "preview2:";

    /**
     * The name is 32 hex characters of the key's hash plus a suffix. For example, a thumbnail id
     * "abc" maps to hash("abc") + "-thumb.jpg", while a full item named "Clip.MP4" maps to
     * hash(mediaID) + ".mp4".
     */
    static File file(Context context, JSONObject item, boolean thumbnail)
    {
        String key = PairedProtocol.string(item, thumbnail ? "thumbnailMediaID" : "mediaID");
        if (key.isEmpty()) key = PREVIEW_PREFIX + item.optString("_message") + ":"
                + item.optString("_index") + (thumbnail ? ":thumb" : ":full");
        // thumbnails are always saved as jpg, the full media keeps its own extension
        String extension = thumbnail ? "jpg" : extension(item);
        return new File(dir(context), hash(key) + (thumbnail ? "-thumb." : ".") + extension);
    }

    /// whether there is any preview, either a thumbnail id or inline data
    static boolean hasThumbnail(JSONObject item)
    {
        return !PairedProtocol.string(item, "thumbnailMediaID").isEmpty() || hasInline(item);
    }

    /// a small preview that came with the message itself
    static boolean hasInline(JSONObject item)
    {
        return !PairedProtocol.string(item, "mediaData").isEmpty();
    }

    /// the full size media can be downloaded: it has both an id and a key
    static boolean hasFull(JSONObject item)
    {
        return !PairedProtocol.string(item, "mediaID").isEmpty()
                && !PairedProtocol.string(item, "decryptionKey").isEmpty();
    }

    /// whether the image is under 240 pixels on its longest side
    static boolean tiny(File file)
    {
        // Reads only the header. An unreadable file leaves outWidth non-positive, so the width > 0
        // test makes it count as not tiny.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        return width > 0 && Math.max(width, height) < 240;
    }

    /// the full size media can't be downloaded directly
    static boolean needsPhone(JSONObject item)
    {
        return !hasFull(item);
    }

    /// only a preview is available, not the full media
    static boolean previewOnly(JSONObject item)
    {
        return !hasFull(item) && hasThumbnail(item);
    }

    /**
     * "Photo.JPEG" gives "jpeg". A name whose only dot comes first, such as ".hidden", or whose
     * suffix is longer than five characters after filtering, falls through to the mime type. If
     * both fail, the result is "bin".
     */
    static String extension(JSONObject item)
    {
        String name = PairedProtocol.string(item, "mediaName");
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            // only the letters and digits after the last dot are kept
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]", "");
            if (!extension.isEmpty() && extension.length() <= 5) return extension;
        }
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(PairedProtocol.string(item, "mimeType"));
        return extension != null ? extension : "bin";
    }

    /**
     * The declared mimeType wins. Otherwise the type is guessed from extension(), which may itself
     * have been derived from the name.
     */
    static String mime(JSONObject item)
    {
        String mime = PairedProtocol.string(item, "mimeType");
        if (!mime.isEmpty()) return mime;
        String extension = extension(item);
        String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * Keeps the first 16 bytes of SHA-256 as 32 lowercase hex characters. If the digest can't be
     * created, it falls back to the hex of String.hashCode.
     */
    static String hash(String value)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 16; i++) out.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            return out.toString();
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /// done with the cached file, or an explanation of why there is none
    static void fetch(Context context, JSONObject item, boolean thumbnail, Done done)
    {
        File target = file(context, item, thumbnail);
        // A zero-length file counts as missing, so an empty leftover is fetched again instead of
        // being returned.
        if (target.isFile() && target.length() > 0) {
            // Full-size hits go to PhotoText.downloaded just as fresh downloads do at the end of
            // this method.
            if (!thumbnail) PhotoText.downloaded(context, item, target);
            done.done(target, "");
            return;
        }
        // The file name keys the waiting map, so the full and thumbnail requests for one item are
        // coalesced separately.
        String key = target.getName();
        synchronized (waiting) {
            List<Done> existing = waiting.get(key);
            // Another fill for this file is already running; this callback is answered when that
            // fill finishes, and no second fill starts.
            if (existing != null) {
                existing.add(done);
                return;
            }
            List<Done> queue = new ArrayList<>();
            queue.add(done);
            waiting.put(key, queue);
        }

        String id = PairedProtocol.string(item, thumbnail ? "thumbnailMediaID" : "mediaID");
        String secret = PairedProtocol.string(item, thumbnail ? "thumbnailDecryptionKey" : "decryptionKey");
        // Inline data is used only for thumbnails that lack their own media id.
        String inline = thumbnail && id.isEmpty() ? PairedProtocol.string(item, "mediaData") : "";
        if (!inline.isEmpty()) {
            // Decoding and writing happen on the single inline writer thread. The bytes go to a
            // ".part" file and are then renamed, so a half-written file never passes the existence
            // check at the top.
            inlineWriter.execute(() -> {
                // Stays as the reported error if the base64 decode or the write throws.
                String error = "This preview couldn't be read.";
                try {
                    byte[] bytes = Base64.decode(inline, Base64.DEFAULT);
                    File temp = new File(target.getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        out.write(bytes);
                    }
                    error = temp.renameTo(target) ? "" : "There is no room to save this preview.";
                } catch (Exception e) {
                }
                final String writeError = error;
                // Callbacks are answered on the main thread. The waiters are taken out under the
                // lock but called outside it, so a callback can call fetch again without
                // deadlocking.
                mainThread.post(() -> {
                    List<Done> waiters;
                    synchronized (waiting) { waiters = waiting.remove(key); }
                    if (waiters == null) return;
                    for (Done callback : waiters) {
                        callback.done(writeError.isEmpty() ? target : null, writeError);
                    }
                });
            });
            return;
        }
        // Nothing can be fetched, so every waiter is answered right away on the caller's thread.
        // The wording depends on whether a thumbnail or the full media was asked for.
        if (id.isEmpty() || secret.isEmpty()) {
            List<Done> waiters;
            synchronized (waiting) { waiters = waiting.remove(key); }
            if (waiters == null) return;
            for (Done callback : waiters) {
                callback.done(null, thumbnail
                        ? "No preview was sent with this photo."
                        : "This photo hasn't been sent to linked devices yet. Your phone is being asked for it.");
            }
            return;
        }

        // The download writes straight to the target path. An empty error in the result callback
        // means success.
        PairedService.executeMedia(client -> {
            client.downloadMedia(id, secret, target.getPath());
            return target.getPath();
        }, (path, error) -> {
            List<Done> waiters;
            synchronized (waiting) { waiters = waiting.remove(key); }
            if (waiters == null) return;
            if (error.isEmpty() && !thumbnail) PhotoText.downloaded(context, item, target);
            for (Done callback : waiters) callback.done(error.isEmpty() ? target : null, error);
        });
    }

    /// decoded bitmaps keyed by file name and size, capped at an eighth of the heap or 48 MB
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 48 * 1024 * 1024)) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    /// names of cached files whose decoded images look like stickers
    private static final Set<String> stickers
            = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    static boolean isSticker(File file)
    {
        return stickers.contains(file.getName());
    }

    /// an image with transparency whose rim is mostly transparent
    static boolean sticker(Bitmap bitmap)
    {
        // Opaque bitmaps and those too small to have a rim are never stickers.
        if (bitmap == null || !bitmap.hasAlpha()) return false;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width < 2 || height < 2) return false;

        float aspect = (float) width / height;
        // very long or very tall images don't count
        if (aspect < 0.5f || aspect > 2f) return false;

        // only the rim is sampled
        int transparent = 0;
        int sampled = 0;
        // Twenty-one points are sampled along each of the four edges, giving 84 samples, with the
        // corners counted twice. A pixel counts as transparent when its alpha is below 32. At
        // least 60% is required, which means 51 of the 84 samples.
        int steps = 20;
        for (int i = 0; i <= steps; i++) {
            int x = (width - 1) * i / steps;
            int y = (height - 1) * i / steps;
            int[][] point = {{x, 0}, {x, height - 1}, {0, y}, {width - 1, y}};
            for (int[] p : point) {
                sampled++;
                if ((bitmap.getPixel(p[0], p[1]) >>> 24) < 32) transparent++;
            }
        }
        return transparent >= sampled * 0.6f;
    }

    /**
     * Reads only the memory cache and never decodes. The key matches the one used by
     * decodeToCover.
     */
    static Bitmap peekCover(File file, int width, int height)
    {
        return memory.get(file.getName() + "@" + width + "x" + height);
    }

    /// an image scaled so that the requested width x height area is covered
    static Bitmap decodeToCover(File file, int width, int height, boolean video)
    {
        // decoded at twice the larger side of the area
        int size = Math.max(width, height) * 2;
        // The "@WxH" key differs from decode()'s "@size" key, so both results for one file can be
        // cached side by side.
        String key = file.getName() + "@" + width + "x" + height;
        Bitmap cached = memory.get(key);
        if (cached != null) return cached;

        Bitmap decoded = null;
        try {
            Bitmap heif = video ? null : HeifDecoder.preferred(file) ? HeifDecoder.decode(file, size) : null;
            decoded = heif != null ? heif : video
                    ? videoSample(file, size)
                    : ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, src) -> {
                int iw = info.getSize().getWidth();
                int ih = info.getSize().getHeight();
                int[] scaled = coverSize(iw, ih, width, height);
                decoder.setTargetSize(scaled[0], scaled[1]);
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (Exception | OutOfMemoryError ignored) {
        }
        if (decoded == null && !video) decoded = decodeLeniently(file, size);
        if (decoded == null && !video && HeifDecoder.heif(file)) decoded = HeifDecoder.decode(file, size);
        if (decoded != null) {
            memory.put(key, decoded);
            if (!video && sticker(decoded)) stickers.add(file.getName());
        }
        return decoded;
    }

    /**
     * A cheap substring test on the type. A still WebP also passes, and animated() makes the final
     * decision.
     */
    static boolean maybeAnimated(JSONObject item)
    {
        String mime = mime(item);
        return mime.contains("gif") || mime.contains("webp");
    }

    /// decoded without the memory cache; null unless the file decodes to an animation
    static Drawable animated(File file, int width, int height)
    {
        // files over 20 MB are not tried
        if (!file.isFile() || file.length() > 20 * 1024 * 1024) return null;
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(head) < head.length) return null;
        } catch (Exception e) {
            return null;
        }
        // only files with a GIF or WebP header are handed to the decoder
        String magic = new String(head, StandardCharsets.ISO_8859_1);
        boolean gif = magic.startsWith("GIF8");
        boolean webp = magic.startsWith("RIFF") && magic.startsWith("WEBP", 8);
        if (!gif && !webp) return null;
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file), (decoder, info, source) -> {
                // With no positive target size, the animation is decoded at its own size.
                if (width <= 0 || height <= 0) return;
                int[] size = coverSize(info.getSize().getWidth(), info.getSize().getHeight(), width, height);
                decoder.setTargetSize(size[0], size[1]);
            });
            // Returns null for a file that is GIF or WebP but decodes to a still image.
            return drawable instanceof android.graphics.drawable.AnimatedImageDrawable ? drawable : null;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /// {width, height} scaled so that at least the width x height rectangle is covered, never beyond
    /// the image's own size
    static int[] coverSize(int imageWidth, int imageHeight, int width, int height)
    {
        if (imageWidth <= 0 || imageHeight <= 0) return new int[] {Math.max(1, imageWidth), Math.max(1, imageHeight)};
        float scale = Math.max((float) width / imageWidth, (float) height / imageHeight);
        if (scale >= 1f) return new int[] {imageWidth, imageHeight};
        return new int[] {Math.max(1, (int) Math.ceil(imageWidth * scale)),
                          Math.max(1, (int) Math.ceil(imageHeight * scale))};
    }

    /**
     * Memory-only lookup under decode()'s key.
     */
    static Bitmap peek(File file, int size)
    {
        return memory.get(file.getName() + "@" + size);
    }

    /**
     * A single thread, so inline previews are written one at a time.
     */
    private static final java.util.concurrent.ExecutorService inlineWriter
            = java.util.concurrent.Executors.newSingleThreadExecutor();
    private static final android.os.Handler mainThread
            = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Scales the longest side down to size and never enlarges. For example, 3000 x 2000 at size
     * 600 gives scale 0.2, so 600 x 400. The decoder chain is the same as in decodeToCover.
     */
    static Bitmap decode(File file, int size, boolean video)
    {
        String key = file.getName() + "@" + size;
        Bitmap cached = memory.get(key);
        if (cached != null) return cached;

        Bitmap decoded = null;
        try {
            Bitmap heif = video ? null : HeifDecoder.preferred(file) ? HeifDecoder.decode(file, size) : null;
            decoded = heif != null ? heif : video
                    ? videoSample(file, size)
                    : ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), (decoder, info, source) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                int longest = Math.max(width, height);
                // only images larger than the requested size are shrunk
                if (longest > size) {
                    float scale = (float) size / longest;
                    decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                }
                // Software allocation keeps the pixels readable, which sticker() needs for its
                // getPixel calls.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (Exception | OutOfMemoryError ignored) {}
        if (decoded == null && !video) decoded = decodeLeniently(file, size);
        // a heif file the other decoders couldn't read
        if (decoded == null && !video && HeifDecoder.heif(file)) decoded = HeifDecoder.decode(file, size);
        if (decoded != null) {
            memory.put(key, decoded);
            if (!video && sticker(decoded)) stickers.add(file.getName());
        }
        return decoded;
    }

    /// falls back to BitmapFactory, subsampled by a power of two; null if it can't be read
    private static Bitmap decodeLeniently(File file, int size)
    {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // the largest power of two that keeps the longest side at least size
            while (longest / (sample * 2) >= size) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /// a frame from the start of a video scaled to fit size; null if it can't be read
    private static Bitmap videoSample(File file, int size)
    {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            return retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /// the file's size and what its first bytes say it is
    static String describe(File file)
    {
        byte[] head = new byte[16];
        int read = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            read = Math.max(0, in.read(head));
        } catch (Exception ignored) {
        }
        long bytes = file.length();
        String size = bytes >= 104858 ? String.format(java.util.Locale.US, "%.1f MB", bytes / (1024d * 1024d))
                : (bytes / 1024) + " KB";
        return size + ", " + kind(head, read);
    }

    /// the format guessed from the file's first bytes rather than its name
    static String kind(byte[] head, int read)
    {
        if (read <= 0) return "an empty file";
        String text = new String(head, 0, read, StandardCharsets.ISO_8859_1);
        if (read >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) return "JPEG";
        if (read >= 4 && (head[0] & 0xFF) == 0x89 && text.startsWith("PNG", 1)) return "PNG";
        if (text.startsWith("GIF8")) return "GIF";
        if (text.startsWith("RIFF") && text.length() >= 12 && text.startsWith("WEBP", 8)) return "WebP";
        if ((read >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0x0A) || text.startsWith("JXL ", 4)) return "JPEG XL";
        if (text.length() >= 12 && text.startsWith("ftyp", 4)) {
            String brand = text.substring(8, 12).trim();
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")) return "HEIC";
            if (brand.startsWith("avi")) return "AVIF";
            return "video (" + brand + ")";
        }
        String trimmed = text.trim();
        // Text that starts like markup or JSON is flagged as not being a photo.
        if (trimmed.startsWith("<") || trimmed.startsWith("{")) return "a web page or error, not a photo";
        return "unrecognized data";
    }

    /// drops every cached size of this file from memory
    static void forget(File file)
    {
        // The prefix "name@" matches both the "@size" and "@WxH" keys. Iterating a snapshot lets
        // entries be removed during the loop. The stickers set is left unchanged.
        String prefix = file.getName() + "@";
        for (String key : memory.snapshot().keySet()) {
            if (key.startsWith(prefix)) memory.remove(key);
        }
    }
}
