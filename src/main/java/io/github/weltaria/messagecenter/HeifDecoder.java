package io.github.weltaria.messagecenter;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Decoding of HEIF images: HEVC-coded picture items, grids of tiles, alpha, crop and rotation.
// The box-structured HEIF container is parsed in HeifFile. The samples go through the platform's
// MediaCodec decoders first; if none of them produces the pictures, HevcSandbox decodes them.
final class HeifDecoder {
    // Files larger than this are not read at all.
    private static final long MAX_FILE = 40L * 1024 * 1024;
    // preferred() only picks files up to this size.
    private static final long SMALL_FILE = 2L * 1024 * 1024;
    // Refuse anything larger - a hostile header could otherwise ask for gigabytes of pixels.
    private static final long MAX_PIXELS = 24_000_000L;

    // Reason for the most recent failure, for diagnostics.
    static volatile String lastProblem = "";

    // Should this decoder be used for the file rather than another one?
    static boolean preferred(File f) {
        // The size check comes first so large files are never read here.
        if (f.length() > SMALL_FILE || !heif(f)) return false;
        try {
            HeifFile parsed = HeifFile.parse(Files.readAllBytes(f.toPath()));
            HeifFile.Item pic = parsed == null ? null : parsed.best();
            // Only when the best picture has alpha or is not the primary item.
            return pic != null && (pic.alpha >= 0 || pic.id != parsed.primary);
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    // Does the file say this is an image at all? (ISO base media file format, ftyp box)
    static boolean heif(File f) {
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(f)) {
            // A file shorter than 12 bytes is not HEIF.
            if (in.read(head) < 12) return false;
        } catch (Exception e) {
            return false;
        }
        String type = new String(head, 4, 4, StandardCharsets.ISO_8859_1);
        String brand = new String(head, 8, 4, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so these compare raw bytes.
        return type.equals("ftyp")
                && (brand.startsWith("hei") || brand.startsWith("hev")
                || brand.equals("mif1") || brand.equals("msf1"));
    }

    // Decode the file and scale so that the longest edge is at most maxPx (<= 0 keeps the size).
    // Returns null on any failure.
    static Bitmap decode(File f, int maxPx) {
        try {
            if (!f.isFile() || f.length() > MAX_FILE) return null;
            HeifFile file = HeifFile.parse(Files.readAllBytes(f.toPath()));
            HeifFile.Item pic = file == null ? null : file.best();
            if (pic == null) { lastProblem = "no picture in file"; return null; }

            int[] wh = size(file, pic);
            int width = wh[0], height = wh[1];
            // Multiplying as long keeps a huge header such as 50000x50000 from overflowing int;
            // under MAX_PIXELS the int[] below always fits.
            if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
                lastProblem = "unsupported size " + width + "x" + height;
                return null;
            }

            int[] argb = new int[width * height];
            if (!render(file, pic, argb, width, height, false)) return null;

            if (pic.alpha >= 0) {
                HeifFile.Item alpha = file.items.get(pic.alpha);
                int[] aw = size(file, alpha);
                if (aw[0] == width && aw[1] == height) {
                    int[] mask = new int[argb.length];
                    if (render(file, alpha, mask, width, height, true))
                        applyAlpha(argb, mask, pic.premultiplied);
                    // A broken or mismatched alpha loses transparency - only that: the picture
                    // underneath is already decoded.
                }
            }

            Bitmap bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            // Crop before rotating: the crop rectangle is computed against the decoded width and
            // height, which a 90 or 270 degree turn would swap.
            int[] crop = HeifFile.cropRect(pic.clap, width, height);
            if (crop != null) bmp = Bitmap.createBitmap(bmp, crop[0], crop[1], crop[2], crop[3]);
            if (pic.rotation != 0) {
                Matrix m = new Matrix();
                // postRotate turns clockwise for positive degrees, so the negated angle turns the
                // picture anticlockwise by pic.rotation.
                m.postRotate(-pic.rotation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            int longEdge = Math.max(bmp.getWidth(), bmp.getHeight());
            if (maxPx > 0 && longEdge > maxPx) {
                // 4000x3000 with maxPx 1000 gives s = 0.25 and 1000x750; Math.max keeps very thin
                // images at least one pixel wide.
                float s = (float) maxPx / longEdge;
                bmp = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(bmp.getWidth() * s)),
                        Math.max(1, Math.round(bmp.getHeight() * s)), true);
            }
            return bmp;
        } catch (Exception | OutOfMemoryError e) {
            lastProblem = e.toString();
            return null;
        }
    }

    private static int[] size(HeifFile f, HeifFile.Item pic) {
        if (pic.type.equals("grid")) {
            int[] g = f.grid(pic);
            return new int[]{g[2], g[3]};
        }
        return new int[]{pic.width, pic.height};
    }

    // Render one picture item (or the alpha item when wantAlpha) into out[] as ARGB.
    private static boolean render(HeifFile f, HeifFile.Item pic, int[] out, int width, int height, boolean wantAlpha) {
        // Gather the HEVC pieces in raster order: either the tiles of a grid, or the picture
        // item's own bytes.
        List<HeifFile.Item> pieces = new ArrayList<>();
        int gridCols = 1;
        if (pic.type.equals("grid")) {
            int[] g = f.grid(pic);
            gridCols = g[1];
            // Tile positions come from the index, so a short or long tile list would place tiles
            // wrongly.
            if (pic.tiles.size() != g[0] * g[1]) {
                lastProblem = "grid tiles missing";
                return false;
            }
            for (int tileId : pic.tiles) {
                HeifFile.Item tile = f.items.get(tileId);
                if (tile == null || tile.hvcc == null || !tile.type.equals("hvc1")) {
                    lastProblem = "unsupported tile";
                    return false;
                }
                pieces.add(tile);
            }
        } else if (pic.type.equals("hvc1") && pic.hvcc != null) {
            pieces.add(pic);
        } else {
            lastProblem = "unsupported picture type " + pic.type;
            return false;
        }

        HeifFile.Item head = pieces.get(0);
        // Every tile is placed on a step of the first tile's size.
        int tileW = head.width > 0 ? head.width : width;
        // Tiles past the picture's edge are trimmed when drawn.
        int tileH = head.height > 0 ? head.height : height;

        // One codec session works only if every tile has identical hvcC bytes, because csd-0 is
        // set once per configure.
        boolean sameConfig = true;
        for (HeifFile.Item p : pieces) sameConfig &= Arrays.equals(p.hvcc, head.hvcc);

        // A grid without its own colour info takes the first tile's.
        HeifFile.Item meta = pic.colr || !pic.type.equals("grid") ? pic : head;
        int matrix = meta.matrix;
        boolean full = meta.fullRange;

        if (sameConfig) {
            // One decoder session for all tiles: frame N is tile N.
            List<byte[]> samples = new ArrayList<>();
            for (HeifFile.Item p : pieces) samples.add(f.itemData(p));
            // gridCols is reassigned above, so the lambda captures this final copy instead.
            int cols = gridCols;
            // Frame i lands at column i % cols and row i / cols; with 3 columns, frame 4 goes to
            // (tileW, tileH).
            return decodeSamples(head.hvcc, samples, tileW, tileH, (i, pix) -> {
                draw(pix, out, width, height,
                        (i % cols) * tileW, (i / cols) * tileH, tileW, tileH, wantAlpha, matrix, full);
            });
        }
        // Each tile its own sequence: fresh decoder per tile.
        for (int i = 0; i < pieces.size(); i++) {
            HeifFile.Item p = pieces.get(i);
            // x and y are fixed per iteration for the lambda; its own index is ignored because
            // each session has one frame.
            int x = (i % gridCols) * tileW, y = (i / gridCols) * tileH;
            List<byte[]> one = new ArrayList<>();
            one.add(f.itemData(p));
            if (!decodeSamples(p.hvcc, one, p.width, p.height,
                    (idx, pix) -> draw(pix, out, width, height, x, y, tileW, tileH, wantAlpha, matrix, full)))
                return false;
        }
        return true;
    }

    private interface Sink { void frame(int index, Planes frame); }

    // Decode one HEVC sequence: the samples are the frames, in order. Each frame is handed to
    // the sink as soon as it is decoded.
    private static boolean decodeSamples(byte[] hvcc, List<byte[]> samples, int width, int height, Sink sink) {
        byte[] parameterSets = HeifFile.parameterSets(hvcc);
        int lengthSize = HeifFile.lengthSize(hvcc);

        List<byte[]> annexB = new ArrayList<>();
        // The largest access unit sets the codec's input buffer size.
        int largest = 0;
        for (byte[] s : samples) {
            byte[] b = HeifFile.annexB(s, lengthSize);
            annexB.add(b);
            largest = Math.max(largest, b.length);
        }

        // MediaCodec only for 4:2:0 with at most 10 bits.
        if (HeifFile.chromaFormat(hvcc) == 1 && HeifFile.bitDepth(hvcc) <= 10
                && phoneDecode(parameterSets, annexB, largest, width, height, sink)) {
            return true;
        }
        // Fallback: HevcSandbox, one access unit at a time.
        for (int i = 0; i < annexB.size(); i++) {
            byte[] au = annexB.get(i);
            // The parameter sets go in front of every access unit.
            byte[] access = new byte[parameterSets.length + au.length];
            System.arraycopy(parameterSets, 0, access, 0, parameterSets.length);
            System.arraycopy(au, 0, access, parameterSets.length, au.length);
            HevcSandbox.Picture pic = HevcSandbox.decode(access);
            // One failed access unit fails the whole picture.
            if (pic == null) return false;
            sink.frame(i, Planes.of(pic));
        }
        return true;
    }

    // Tries every HEVC decoder of the system in turn; a failing one only records lastProblem.
    // Returns true if all frames were drawn, false if no decoder managed it.
    private static boolean phoneDecode(byte[] parameterSets, List<byte[]> annexB,
                                       int largestAccessUnit, int width, int height, Sink sink) {
        for (String name : decoders()) {
            MediaCodec codec = null;
            try {
                codec = MediaCodec.createByCodecName(name);
                MediaFormat f = MediaFormat.createVideoFormat("video/hevc", width, height);
                f.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets));
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // Input buffers must hold the largest access unit.
                f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largestAccessUnit + 4096);
                codec.configure(f, null, null, 0);
                codec.start();
                if (run(codec, annexB, sink)) return true;
                lastProblem = name + ": no picture came out";
            } catch (Exception e) {
                lastProblem = name + ": " + e;
            } finally {
                // stop() may throw when configure or start failed, so it is guarded; release()
                // always runs, including after the early return true.
                if (codec != null) {
                    try { codec.stop(); } catch (Exception ignore) {}
                    codec.release();
                }
            }
        }
        return false;
    }

    // Names of the HEVC decoders: software-only ones first, then the others.
    private static List<String> decoders() {
        List<String> hw = new ArrayList<>(), sw = new ArrayList<>();
        for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (ci.isEncoder()) continue;
            for (String t : ci.getSupportedTypes())
                if (t.equalsIgnoreCase("video/hevc")) {
                    (ci.isSoftwareOnly() ? sw : hw).add(ci.getName());
                    // break adds a decoder once even if it lists the type more than once.
                    break;
                }
        }
        sw.addAll(hw);
        return sw;
    }

    private static boolean run(MediaCodec codec, List<byte[]> annexB, Sink sink) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int fed = 0, got = 0;
        boolean eos = false;
        // Overall time limit: six seconds plus one per sample.
        long deadline = System.nanoTime() + 6_000_000_000L + 1_000_000_000L * annexB.size();
        while (got < annexB.size() && System.nanoTime() < deadline) {
            if (!eos) {
                int idx = codec.dequeueInputBuffer(5_000);
                if (idx >= 0) {
                    if (fed < annexB.size()) {
                        ByteBuffer buf = codec.getInputBuffer(idx);
                        byte[] au = annexB.get(fed);
                        // Returning false makes phoneDecode move on to the next decoder.
                        if (buf == null || buf.capacity() < au.length) return false; // decoder too small
                        ((Buffer) buf).clear();
                        buf.put(au);
                        // Presentation time is the sample index times 10 ms, e.g. sample 3 goes in
                        // at 30000 us, so the output can be matched back to its tile whatever
                        // order the decoder returns frames in.
                        codec.queueInputBuffer(idx, 0, au.length, fed * 10_000L, 0);
                        fed++;
                    } else {
                        // End of stream is signalled only after every sample is queued, so the
                        // decoder flushes frames it is still holding back.
                        codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eos = true;
                    }
                }
            }
            int idx = codec.dequeueOutputBuffer(info, 5_000);
            // Negative results include try-again-later and format or buffer changes; none carries
            // a frame.
            if (idx < 0) continue;
            boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (info.size > 0) {
                Image img = codec.getOutputImage(idx);
                if (img != null) {
                    try {
                        // Samples were queued with a presentation time of index * 10 ms; map the
                        // output back to its index, or to the count of outputs if out of range.
                        int i = (int) Math.round(info.presentationTimeUs / 10_000.0);
                        if (i < 0 || i >= annexB.size()) i = got;
                        sink.frame(i, Planes.of(img));
                        got++;
                    } finally {
                        img.close();
                    }
                }
            }
            // Every dequeued output buffer is returned, even empty ones, or the decoder runs out
            // of output buffers.
            codec.releaseOutputBuffer(idx, false);
            if (last) break;
        }
        // Success only when there are as many frames as samples.
        return got >= annexB.size();
    }

    // One coded picture, addressed through its plane layout - Image on the MediaCodec path, the
    // sandbox's own planes on the HevcSandbox path.
    private static final class Planes {
        byte[] y, u, v;
        int yRow, yPix, uRow, uPix, vRow, vPix, offset;
        int shiftX, shiftY;
        int left, top, width, height;

        static Planes of(Image img) {
            Planes p = new Planes();
            Rect crop = img.getCropRect();
            Image.Plane[] planes = img.getPlanes();
            // P010 stores each 10-bit sample in the upper bits of a little-endian 16-bit word, so
            // starting one byte in reads the high byte: the top 8 bits of the sample.
            p.offset = img.getFormat() == ImageFormat.YCBCR_P010 ? 1 : 0;
            p.y = bytes(planes[0].getBuffer());
            p.yRow = planes[0].getRowStride();
            p.yPix = planes[0].getPixelStride();
            if (planes.length >= 3) {
                p.u = bytes(planes[1].getBuffer());
                p.v = bytes(planes[2].getBuffer());
                p.uRow = planes[1].getRowStride();
                p.uPix = planes[1].getPixelStride();
                p.vRow = planes[2].getRowStride();
                p.vPix = planes[2].getPixelStride();
            }
            p.left = crop.left;
            p.top = crop.top;
            p.width = crop.width();
            p.height = crop.height();
            // The MediaCodec path is only taken for 4:2:0, so both directions are halved.
            p.shiftX = p.shiftY = 1;
            return p;
        }

        static Planes of(HevcSandbox.Picture f) {
            Planes p = new Planes();
            // Sandbox planes are tightly packed: the row stride is the plane width.
            p.y = f.planes[0]; p.yRow = f.widths[0]; p.yPix = 1;
            p.width = f.widths[0];
            p.height = f.heights[0];
            if (f.chroma != 0) {
                p.u = f.planes[1]; p.v = f.planes[2];
                p.uRow = f.widths[1]; p.vRow = f.widths[2];
                p.uPix = p.vPix = 1;
                // Chroma 3 keeps full resolution, 1 halves both directions, anything else halves
                // only horizontally.
                p.shiftX = f.chroma == 3 ? 0 : 1;
                p.shiftY = f.chroma == 1 ? 1 : 0;
            }
            return p;
        }
    }

    private static byte[] bytes(ByteBuffer b) {
        // Reading from a duplicate leaves the image buffer's position untouched; rewind starts
        // from the beginning whatever that position was.
        ByteBuffer d = b.duplicate();
        ((Buffer) d).rewind();
        byte[] a = new byte[d.remaining()];
        d.get(a);
        return a;
    }

    // YCbCr to ARGB with the coefficients of the given matrix (BT.601 when unknown), limited or
    // full range. Matrix 0 puts Y in green, Cb in blue and Cr in red. With wantAlpha only the
    // scaled Y value is written.
    private static void draw(Planes f, int[] out, int outW, int outH, int dx, int dy,
                             int tileW, int tileH, boolean wantAlpha, int matrix, boolean fullRange) {
        double kr, kb;
        switch (matrix) {
            case 9: case 10: kr = 0.2627; kb = 0.0593; break;
            case 4:          kr = 0.30;   kb = 0.11;   break;
            case 7:          kr = 0.212;  kb = 0.087;  break;
            case 1:          kr = 0.2126; kb = 0.0722; break;
            default:         kr = 0.299;  kb = 0.114;  break;
        }
        // With the default coefficients kg = 0.587, rv = 1.402 and bu = 1.772.
        double kg = 1.0 - kr - kb;
        double rv = 2.0 * (1.0 - kr), bu = 2.0 * (1.0 - kb);
        double gu = 2.0 * kb * (1.0 - kb) / kg, gv = 2.0 * kr * (1.0 - kr) / kg;
        // Limited range maps Y 16..235 and chroma 16..240 onto the full scale: Y 235 gives (235 -
        // 16) * 255 / 219 = 255.
        double ys = fullRange ? 1.0 : 255.0 / 219.0;
        double cs = fullRange ? 1.0 : 255.0 / 224.0;
        int blackY = fullRange ? 0 : 16;
        byte[] alpha = wantAlpha ? null : f.u;
        byte[] alphaV = wantAlpha ? null : f.v;
        // Decoded frames may be larger than a tile, and edge tiles may overhang the picture; both
        // are trimmed here and by the loop bounds.
        int w = Math.min(tileW, f.width), h = Math.min(tileH, f.height);
        for (int y = 0; y < h && dy + y < outH; y++) {
            int sy = f.top + y;
            for (int x = 0; x < w && dx + x < outW; x++) {
                int sx = f.left + x;
                int yi = f.offset + f.yRow * sy + f.yPix * sx;
                // An index past the plane reads as black here and as neutral chroma below.
                int yy = (yi < f.y.length ? f.y[yi] & 0xFF : 0) - blackY;
                if (wantAlpha) {
                    out[(dy + y) * outW + dx + x] = clamp(ys * yy);
                    continue;
                }
                if (f.u == null || f.v == null) {
                    // Monochrome picture: grey, opaque.
                    int g = clamp(ys * yy);
                    out[(dy + y) * outW + dx + x] = 0xFF000000 | g << 16 | g << 8 | g;
                    continue;
                }
                // Chroma coordinates are the pixel's shifted down by the subsampling; in 4:2:0
                // pixel (5,3) reads chroma sample (2,1).
                int ci = f.offset + f.uRow * (sy >> f.shiftY) + f.uPix * (sx >> f.shiftX);
                int cu = (ci < alpha.length ? alpha[ci] & 0xFF : 128) - 128;
                int cv = (f.offset + f.vRow * (sy >> f.shiftY) + f.vPix * (sx >> f.shiftX)) < alphaV.length
                        ? (alphaV[f.offset + f.vRow * (sy >> f.shiftY) + f.vPix * (sx >> f.shiftX)] & 0xFF) - 128 : 0;
                double sY = ys * yy, ru = cs * cu, gvv = cs * cv;
                int r, g, b;
                if (matrix == 0) { g = clamp(yy + blackY); b = clamp(ru + 128); r = clamp(gvv + 128); }
                else {
                    r = clamp(sY + rv * gvv);
                    g = clamp(sY - gu * ru - gv * gvv);
                    b = clamp(sY + bu * ru);
                }
                out[(dy + y) * outW + dx + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
    }

    // Alpha decodes to monochrome video: its Y plane is the mask.
    private static void applyAlpha(int[] argb, int[] mask, boolean premultiplied) {
        for (int i = 0; i < argb.length; i++) {
            int a = Math.max(0, Math.min(255, mask[i]));
            int c = argb[i];
            // Premultiplied colour is divided back out, e.g. 64 at alpha 128 gives 64 * 255 / 128
            // = 127; alpha 0 and 255 are left as they are, which also avoids dividing by zero.
            if (premultiplied && a > 0 && a < 255) {
                int r = Math.min(255, (c >> 16 & 0xFF) * 255 / a);
                int g = Math.min(255, (c >> 8 & 0xFF) * 255 / a);
                int b = Math.min(255, (c & 0xFF) * 255 / a);
                c = r << 16 | g << 8 | b;
            }
            argb[i] = a << 24 | (c & 0xFFFFFF);
        }
    }

    /**
     * Rounds half up, e.g. 254.6 becomes 255.
     */
    private static int clamp(double v) { return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5); }
}
