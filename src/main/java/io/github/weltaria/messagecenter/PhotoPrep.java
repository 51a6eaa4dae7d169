/*
 * Decides whether a picked image must be re-encoded before sending and, if so, writes a JPEG
 * beside the original that fits PhotoQuality's edge and byte limits for the chosen quality and for
 * MMS or not. prepare reads only the dimensions first, then tries up to four decode sizes, each a
 * quarter smaller, and at each size lowers JPEG quality in steps of 8 until the file fits.
 * Non-images and GIFs pass through untouched, and any failure returns the original with a message;
 * an empty error in Ready means it can be sent.
 */
package io.github.weltaria.messagecenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** Scales and recompresses still photos to fit the size limits of an MMS or RCS send. */
final class PhotoPrep {
    static final long MMS_BYTES = 950_000, RCS_BYTES = 2_500_000;
    static final int MMS_EDGE = 1_600, RCS_EDGE = 2_560;

    /**
     * error is empty on success; a non-empty error may still come with the last encoded file.
     */
    static final class Ready { final File file; final String name, mime, error;
        Ready(File file, String name, String mime) { this(file, name, mime, ""); }
        Ready(File file, String name, String mime, String error) { this.file = file; this.name = name; this.mime = mime; this.error = error; } }

    private PhotoPrep() {}

    /**
     * Keeps the aspect ratio and brings the longest edge down to edge: 4000×3000 at 1600 scales by
     * 0.4 to 1600×1200. Sides that are already small enough, or not positive, are returned
     * unchanged.
     */
    static int[] fit(int width, int height, int edge) {
        int longest = Math.max(width, height);
        if (longest <= edge || longest <= 0) return new int[]{width, height};
        double scale = edge / (double) longest;
        return new int[]{Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale))};
    }

    static boolean needsWork(String mime, int width, int height, long bytes, boolean mms) {
        return needsWork(mime, width, height, bytes, mms, "standard");
    }

    static boolean needsWork(String mime, int width, int height, long bytes, boolean mms,
            String qualityName) {
        String type = mime.toLowerCase(Locale.ROOT);
        if (!type.startsWith("image/") || type.equals("image/gif")) return false;
        // JPEG and PNG are sent as they are when within limits; any other image type always needs
        // work.
        boolean directJpeg = type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/png");
        return !directJpeg || Math.max(width, height) > PhotoQuality.edge(qualityName, mms)
                || bytes > PhotoQuality.bytes(qualityName, mms);
    }

    /** Returns the original file unless bounded decoding, resizing and JPEG compression is needed. */
    static Ready prepare(File original, String displayName, String mime, boolean mms) {
        return prepare(original, displayName, mime, mms, "standard");
    }

    static Ready prepare(File original, String displayName, String mime, boolean mms,
            String qualityName) {
        String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (!type.startsWith("image/") || type.equals("image/gif")) return new Ready(original, displayName, mime);
        try {
            int[] bounds = new int[2];
            // A 1×1 target makes the decoder report the full size in info without decoding
            // full-size pixels; the drawable itself is discarded.
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(original), (decoder, info, source) -> {
                bounds[0] = info.getSize().getWidth(); bounds[1] = info.getSize().getHeight();
                decoder.setTargetSize(1, 1);
            });
            if (!needsWork(type, bounds[0], bounds[1], original.length(), mms, qualityName)) {
                return new Ready(original, displayName, mime);
            }
            int edge = Math.min(8_192, PhotoQuality.edge(qualityName, mms));
            // The display name loses its trailing extension; ".jpg" is added on return.
            String base = displayName.replaceAll("\\.[A-Za-z0-9]+$", "");
            // One output name per original, quality and MMS setting; every attempt overwrites it.
            File output = new File(original.getParentFile(),
                    original.getName().replaceAll("\\.[A-Za-z0-9]+$", "") + "-send-"
                            + PhotoQuality.normalize(qualityName) + (mms ? "-mms" : "") + ".jpg");
            for (int pass = 0; pass < 4; pass++) {
                int[] target = fit(bounds[0], bounds[1], edge);
                // The software allocator lets the bitmap be drawn onto a Canvas below.
                Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(original), (decoder, info, source) -> {
                    decoder.setTargetSize(target[0], target[1]); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
                // JPEG has no alpha channel, so transparent pixels are flattened onto white first.
                if (bitmap.hasAlpha()) {
                    Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(opaque); canvas.drawColor(Color.WHITE); canvas.drawBitmap(bitmap, 0, 0, null);
                    bitmap.recycle(); bitmap = opaque;
                }
                // Quality drops by 8 from PhotoQuality.jpeg down to a floor of 48 for MMS, 95 for
                // "full" and 64 otherwise.
                for (int quality = PhotoQuality.jpeg(qualityName); quality >= (mms ? 48 : ("full".equals(qualityName) ? 95 : 64));
                        quality -= 8) {
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    }
                    if (output.length() <= PhotoQuality.bytes(qualityName, mms)) {
                        bitmap.recycle();
                        return new Ready(output, base + ".jpg", "image/jpeg");
                    }
                }
                bitmap.recycle();
                // Each pass shrinks the edge by a quarter: 1600, then 1200, 900 and 675.
                edge = Math.round(edge * 0.75f);
            }
            // After four passes, the last file written is returned, with an error if it is still
            // over the limit.
            return new Ready(output, base + ".jpg", "image/jpeg", output.length() > PhotoQuality.bytes(qualityName, mms)
                    ? "The photo couldn't be made small enough at this quality." : "");
        } catch (Exception | OutOfMemoryError error) {
            // OutOfMemoryError is caught too, so a decode that is too large falls back to the
            // original with a message.
            Diagnostics.note("Photo couldn't be prepared for sending: " + error.getClass().getSimpleName());
            return new Ready(original, displayName, mime,
                    "This photo couldn't be prepared. Try another quality or choose it again.");
        }
    }
}
