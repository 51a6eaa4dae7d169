/*
 * Reads a HEIF file held in memory into a map of items, then offers helpers to choose a picture
 * item, copy its coded bytes and convert HEVC configuration and sample data into start-code form
 * for a decoder. parse walks the top-level boxes and gives the meta box to meta, which fills items
 * from iinf, iloc, iprp and iref and reads pitm and idat. Property associations and references are
 * applied only after the whole meta box is scanned, and link then clears alpha links that point at
 * unsuitable items. Every offset indexes the one data array the instance keeps.
 */
package io.github.weltaria.messagecenter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HeifFile {
    /**
     * Keyed by item id in first-seen order; best() compares items in this order.
     */
    final Map<Integer, Item> items = new LinkedHashMap<>();
    /**
     * Item id read from pitm, or -1 when the file has none.
     */
    int primary = -1;
    private final byte[] data;
    /**
     * Body start of idat, used for items with construction method 1; -1 means no idat box was
     * seen.
     */
    private int idatStart = -1;
    private int idatLength;

    private HeifFile(byte[] data) {
        this.data = data;
    }

    /**
     * Returns null rather than throwing for input it cannot read: any RuntimeException from a
     * truncated box or an out-of-range read is caught below, and a file without ftyp, meta or at
     * least one item is rejected.
     */
    static HeifFile parse(byte[] data) {
        try {
            HeifFile file = new HeifFile(data);
            boolean hasFtyp = false, hasMeta = false;
            int offset = 0;
            // Each box's end becomes the next offset, so boxes are visited in file order; a box
            // that does not fit stops the walk.
            while (offset + 8 <= data.length) {
                long[] box = file.box(offset, data.length);
                if (box == null) break;
                int start = (int) box[1], end = (int) box[2];
                String type = file.fourcc(offset + 4);
                if (type.equals("ftyp")) hasFtyp = true;
                else if (type.equals("meta")) {
                    // meta is a full box: skip version and flags
                    file.meta(start + 4, end);
                    hasMeta = true;
                }
                offset = end;
            }
            if (!hasFtyp || !hasMeta || file.items.isEmpty()) return null;
            // Runs last because it needs every iref link and auxC name already recorded.
            file.link();
            return file;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Keeps the displayable item with the largest width times height, skipping auxiliary,
     * thumbnail and tile items, hidden items other than the primary, items without ispe size and
     * hvc1 items lacking hvcC. On equal area the primary wins whatever its position: if the
     * primary comes first, a later equal item fails both tests and does not replace it.
     */
    Item best() {
        Item result = null;
        for (Item item : items.values()) {
            if (!item.picture() || item.auxiliary || item.thumbnail || item.tile) continue;
            if (item.hidden && item.id != primary) continue;
            if (item.width <= 0 || item.height <= 0) continue;
            if (item.type.equals("hvc1") && item.hvcc == null) continue;
            long area = (long) item.width * item.height;
            long old = result == null ? -1L : (long) result.width * result.height;
            if (area > old || (area == old && item.id == primary)) result = item;
        }
        return result;
    }

    /**
     * Concatenates the item's extents into one array. Offsets are from the file start for method 0
     * and from the idat body for method 1; any other method, or method 1 without idat, throws.
     */
    byte[] itemData(Item item) {
        if (item.construction > 1 || item.construction == 1 && idatStart < 0)
            throw new IllegalStateException("unsupported item location");
        int base = item.construction == 1 ? idatStart : 0;
        int limit = item.construction == 1 ? idatStart + idatLength : data.length;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (long[] extent : item.extents) {
            // Example: method 0, baseOffset 100, extent {20, 0} in a 500-byte file gives position
            // 120 and, because a zero length means up to the limit, length 380.
            long position = base + item.baseOffset + extent[0];
            long length = extent[1] == 0 ? limit - position : extent[1];
            if (position < base || length < 0 || position + length > limit)
                throw new IllegalStateException("extent outside file");
            output.write(data, (int) position, (int) length);
        }
        return output.toByteArray();
    }

    /**
     * Returns {rows, columns, output width, output height}. The rows and columns bytes are stored
     * minus one, and flag bit 0 picks 32-bit sizes instead of 16-bit ones; bytes 2 and 3 of 1 and
     * 2 give 2 rows and 3 columns.
     */
    int[] grid(Item item) {
        byte[] value = itemData(item);
        if (value.length < 8) throw new IllegalStateException("short grid");
        boolean wide = (value[1] & 1) != 0;
        return new int[]{(value[2] & 255) + 1, (value[3] & 255) + 1,
            wide ? (int) u32(value, 4) : u16(value, 4), wide ? (int) u32(value, 8) : u16(value, 6)};
    }

    /**
     * Converts clap fractions into an integer {left, top, width, height} rectangle clamped to the
     * picture, or null when clap is missing, has a zero denominator, leaves nothing or covers the
     * whole picture. Example: 100/1 by 80/1 with zero offsets on a 120x100 picture gives centre
     * 59.5 and 49.5, so left round(59.5-49.5)=10, top 10, giving {10, 10, 100, 80}.
     */
    static int[] cropRect(long[] clap, int actualWidth, int actualHeight) {
        if (clap == null || clap[1] == 0 || clap[3] == 0 || clap[5] == 0 || clap[7] == 0) return null;
        double width = (double) clap[0] / clap[1];
        double height = (double) clap[2] / clap[3];
        double centerX = (double) clap[4] / clap[5] + (actualWidth - 1) / 2.0;
        double centerY = (double) clap[6] / clap[7] + (actualHeight - 1) / 2.0;
        int left = (int) Math.round(centerX - (width - 1) / 2.0);
        int top = (int) Math.round(centerY - (height - 1) / 2.0);
        int rectWidth = (int) Math.round(width);
        int rectHeight = (int) Math.round(height);
        left = Math.max(0, left);
        top = Math.max(0, top);
        rectWidth = Math.min(rectWidth, actualWidth - left);
        rectHeight = Math.min(rectHeight, actualHeight - top);
        if (rectWidth <= 0 || rectHeight <= 0) return null;
        return left == 0 && top == 0 && rectWidth == actualWidth && rectHeight == actualHeight
            ? null : new int[]{left, top, rectWidth, rectHeight};
    }

    /**
     * Walks the hvcC arrays from byte 23: each array has one type byte and a 16-bit NAL count, and
     * each NAL has a 16-bit size. Every NAL is emitted behind a 00 00 00 01 start code.
     */
    static byte[] parameterSets(byte[] hvcc) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int arrays = hvcc[22] & 255;
        int offset = 23;
        for (int array = 0; array < arrays; array++) {
            int count = u16(hvcc, offset + 1);
            offset += 3;
            for (int item = 0; item < count; item++) {
                int size = u16(hvcc, offset);
                offset += 2;
                output.write(0);
                output.write(0);
                output.write(0);
                output.write(1);
                output.write(hvcc, offset, size);
                offset += size;
            }
        }
        return output.toByteArray();
    }

    /**
     * NAL length prefix size, from 1 to 4 bytes.
     */
    static int lengthSize(byte[] hvcc) {
        return (hvcc[21] & 3) + 1;
    }

    /**
     * Low two bits of byte 16; 0 is treated by the decoder service as single-plane.
     */
    static int chromaFormat(byte[] hvcc) {
        return hvcc[16] & 3;
    }

    /**
     * Low three bits of byte 17 plus 8, so 8 to 15.
     */
    static int bitDepth(byte[] hvcc) {
        return (hvcc[17] & 7) + 8;
    }

    /**
     * Replaces each big-endian length prefix with a 00 00 00 01 start code; with lengthSize 4, 00
     * 00 00 03 AA BB CC becomes 00 00 00 01 AA BB CC. A zero length or one running past the end
     * stops the copy, keeping only whole units before it.
     */
    static byte[] annexB(byte[] data, int lengthSize) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + 16);
        int offset = 0;
        while (offset + lengthSize <= data.length) {
            long length = 0;
            for (int index = 0; index < lengthSize; index++) length = length << 8 | (data[offset + index] & 255);
            offset += lengthSize;
            if (length <= 0 || offset + length > data.length) break;
            output.write(0);
            output.write(0);
            output.write(0);
            output.write(1);
            output.write(data, offset, (int) length);
            offset += (int) length;
        }
        return output.toByteArray();
    }

    // Returns {header size, body start, box end}, or null if the box does not fit.
    private long[] box(int offset, int limit) {
        // Size 1 means a 64-bit size follows the type, giving a 16-byte header; size 0 means the
        // box runs to the limit. For offset 0 and size 24 the result is {8, 8, 24}.
        if (offset + 8 > limit) return null;
        long size = u32(data, offset);
        int header = 8;
        if (size == 1) {
            if (offset + 16 > limit) return null;
            size = u64(data, offset + 8);
            header = 16;
        } else if (size == 0) {
            size = limit - offset;
        }
        if (size < header || offset + size > limit) return null;
        return new long[]{header, offset + header, offset + size};
    }

    /**
     * Handles meta's child boxes; start is already past version and flags.
     */
    private void meta(int start, int end) {
        List<int[]> properties = new ArrayList<>();
        int ipma = -1, ipmaEnd = -1, references = -1, referencesEnd = -1;
        int offset = start;
        while (offset + 8 <= end) {
            long[] box = box(offset, end);
            if (box == null) break;
            int body = (int) box[1], next = (int) box[2];
            String type = fourcc(offset + 4);
            switch (type) {
                case "iinf":
                    iinf(body, next);
                    break;
                case "iloc":
                    iloc(body, next);
                    break;
                case "iprp":
                    int child = body;
                    while (child + 8 <= next) {
                        long[] block = box(child, next);
                        if (block == null) break;
                        String blockType = fourcc(child + 4);
                        if (blockType.equals("ipco")) {
                            // Each entry is {box start, body start, box end}; list order fixes the
                            // 1-based indices ipma uses.
                            int property = (int) block[1];
                            while (property + 8 <= block[2]) {
                                long[] value = box(property, (int) block[2]);
                                if (value == null) break;
                                properties.add(new int[]{property, (int) value[1], (int) value[2]});
                                property = (int) value[2];
                            }
                        } else if (blockType.equals("ipma")) {
                            ipma = (int) block[1];
                            ipmaEnd = (int) block[2];
                        }
                        child = (int) block[2];
                    }
                    break;
                case "idat":
                    // Kept for itemData, which reads construction method 1 relative to this body.
                    idatStart = body;
                    idatLength = next - body;
                    break;
                case "iref":
                    references = body;
                    referencesEnd = next;
                    break;
                case "pitm":
                    // Item id follows version and flags: 16-bit in version 0, 32-bit otherwise.
                    int version = data[body] & 255;
                    primary = version == 0 ? u16(data, body + 4) : (int) u32(data, body + 4);
                    break;
                default:
            }
            offset = next;
        }
        // Deferred so ipma sees every ipco property whatever the order inside iprp, and iref runs
        // after ipma because auxl handling reads auxType set from auxC.
        if (ipma >= 0) ipma(ipma, ipmaEnd, properties);
        if (references >= 0) iref(references, referencesEnd);
    }

    /**
     * Get-or-create, so any box may mention an item first; the map keeps the order of first
     * mention.
     */
    private Item item(int id) {
        Item result = items.get(id);
        if (result == null) {
            result = new Item(id);
            items.put(id, result);
        }
        return result;
    }

    /**
     * Byte 4 holds offset and length sizes as nibbles, byte 5 base offset size and, from version
     * 1, index size; the item count is 16-bit below version 2, else 32-bit.
     */
    private void iloc(int offset, int end) {
        int version = data[offset] & 255;
        int offsetSize = (data[offset + 4] & 255) >> 4;
        int lengthSize = data[offset + 4] & 15;
        int baseSize = (data[offset + 5] & 255) >> 4;
        int indexSize = version >= 1 ? data[offset + 5] & 15 : 0;
        long count;
        int cursor;
        if (version < 2) {
            count = u16(data, offset + 6);
            cursor = offset + 8;
        } else {
            count = u32(data, offset + 6);
            cursor = offset + 10;
        }
        // Stops at the stated count or once the cursor reaches the box end.
        for (long index = 0; index < count && cursor < end; index++) {
            long idValue;
            if (version < 2) {
                idValue = u16(data, cursor);
                cursor += 2;
            } else {
                idValue = u32(data, cursor);
                cursor += 4;
            }
            // Extents are appended, so an id listed twice gathers the extents of both entries.
            Item target = item((int) idValue);
            if (version >= 1) {
                // Construction method is the low four bits of a 16-bit field.
                target.construction = u16(data, cursor) & 15;
                cursor += 2;
            }
            // data reference index
            cursor += 2;
            target.baseOffset = sized(cursor, baseSize);
            cursor += baseSize;
            int extentCount = u16(data, cursor);
            cursor += 2;
            for (int extent = 0; extent < extentCount; extent++) {
                // Extent index is skipped; only offset and length are kept.
                cursor += indexSize;
                long extentOffset = sized(cursor, offsetSize);
                cursor += offsetSize;
                long extentLength = sized(cursor, lengthSize);
                cursor += lengthSize;
                target.extents.add(new long[]{extentOffset, extentLength});
            }
        }
    }

    private void iinf(int offset, int end) {
        // Skips version, flags and the entry count, 16-bit when version is 0, else 32-bit.
        int cursor = offset + 4 + (data[offset] == 0 ? 2 : 4);
        while (cursor + 8 <= end) {
            long[] box = box(cursor, end);
            if (box == null) break;
            if (fourcc(cursor + 4).equals("infe")) {
                int body = (int) box[1];
                int infeVersion = data[body] & 255;
                boolean hidden = (data[body + 3] & 1) != 0;
                // Only infe version 2 and up carry an item type and are recorded; older entries
                // are skipped.
                if (infeVersion >= 2) {
                    int infeCursor = body + 4 + (infeVersion == 2 ? 2 : 4);
                    int idValue = infeVersion == 2 ? u16(data, body + 4) : (int) u32(data, body + 4);
                    // Skips the 16-bit protection index that follows the item id.
                    String type = fourcc(infeCursor + 2);
                    Item target = item(idValue);
                    target.type = type;
                    target.hidden = hidden;
                }
            }
            cursor = (int) box[2];
        }
    }

    /**
     * Applies ipco properties to items. Item ids are 16-bit in version 0, else 32-bit; flag bit 0
     * selects 16-bit association entries instead of 8-bit, and the top bit of each entry is masked
     * off.
     */
    private void ipma(int offset, int end, List<int[]> properties) {
        int version = data[offset] & 255;
        boolean wide = (data[offset + 3] & 1) != 0;
        long count = u32(data, offset + 4);
        int cursor = offset + 8;
        for (long index = 0; index < count && cursor < end; index++) {
            int idValue = version < 1 ? u16(data, cursor) : (int) u32(data, cursor);
            cursor += version < 1 ? 2 : 4;
            int associations = data[cursor++] & 255;
            Item target = item(idValue);
            for (int association = 0; association < associations; association++) {
                int associationValue;
                if (wide) {
                    associationValue = u16(data, cursor) & 32767;
                    cursor += 2;
                } else {
                    // Example: byte 0x83 masks to index 3 and applies properties.get(2).
                    associationValue = data[cursor++] & 127;
                }
                // property indices are 1-based; 0 means none
                if (associationValue > 0 && associationValue <= properties.size())
                    property(target, properties.get(associationValue - 1));
            }
        }
    }

    /**
     * Copies the fields this class uses from one property box into the item; other property types
     * are ignored.
     */
    private void property(Item target, int[] property) {
        String type = fourcc(property[0] + 4);
        int body = property[1], end = property[2];
        switch (type) {
            case "ispe":
                // Width and height follow version and flags.
                target.width = (int) u32(data, body + 4);
                target.height = (int) u32(data, body + 8);
                break;
            case "auxC":
                int nameStart = body + 4, nameEnd = nameStart;
                while (nameEnd < end && data[nameEnd] != 0) nameEnd++;
                target.auxType = new String(data, nameStart, nameEnd - nameStart, StandardCharsets.US_ASCII);
                break;
            case "colr":
                // After the colour type come three 16-bit codes, the third of which is the matrix,
                // then a byte whose top bit marks full range; 11 bytes reach that byte.
                if (fourcc(body).equals("nclx") && end - body >= 11) {
                    target.matrix = u16(data, body + 8);
                    target.fullRange = (data[body + 10] & 0x80) != 0;
                    target.colr = true;
                }
                break;
            case "clap":
                // Eight 32-bit values in numerator and denominator pairs: width, height,
                // horizontal offset, vertical offset, the order cropRect reads them.
                long[] values = new long[8];
                // horizontal and vertical offsets are signed
                for (int index = 0; index < 8; index++)
                    values[index] = index == 4 || index == 6 ? (int) u32(data, body + index * 4) : u32(data, body + index * 4);
                target.clap = values;
                break;
            case "hvcC":
                // 23 bytes are the fewest that let parameterSets read the array count at byte 22.
                if (end - body >= 23) target.hvcc = Arrays.copyOfRange(data, body, end);
                break;
            case "irot":
                // Low two bits times 90 give 0, 90, 180 or 270 degrees.
                target.rotation = (data[body] & 3) * 90;
                break;
            default:
        }
    }

    /**
     * Each child box is one reference type: a source id, a 16-bit count and that many target ids,
     * all 16-bit in version 0, else 32-bit.
     */
    private void iref(int offset, int end) {
        int version = data[offset] & 255;
        int cursor = offset + 4;
        while (cursor + 8 <= end) {
            long[] box = box(cursor, end);
            if (box == null) break;
            String type = fourcc(cursor + 4);
            int body = (int) box[1];
            int from = version == 0 ? u16(data, body) : (int) u32(data, body);
            body += version == 0 ? 2 : 4;
            int count = u16(data, body);
            body += 2;
            List<Integer> targets = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                targets.add(version == 0 ? u16(data, body) : (int) u32(data, body));
                body += version == 0 ? 2 : 4;
            }
            Item source = item(from);
            switch (type) {
                case "dimg":
                    // Replaces the source's tile list and marks each target as a tile so best()
                    // skips it.
                    source.tiles.clear();
                    source.tiles.addAll(targets);
                    for (int target : targets) item(target).tile = true;
                    break;
                case "auxl":
                    // The source becomes auxiliary; each target records it as its alpha only when
                    // the source's auxType is an alpha name or empty.
                    source.auxiliary = true;
                    for (int target : targets) {
                        if (source.alphaLayer() || source.auxType.isEmpty()) item(target).alpha = from;
                    }
                    break;
                case "prem":
                    source.premultiplied = true;
                    break;
                case "thmb":
                    source.thumbnail = true;
                    break;
                default:
            }
            cursor = (int) box[2];
        }
    }

    /**
     * Clears alpha when the linked item is missing or has a non-empty auxType that is not an alpha
     * name.
     */
    private void link() {
        for (Item item : items.values()) {
            if (item.alpha < 0) continue;
            Item source = items.get(item.alpha);
            if (source == null || !source.auxType.isEmpty() && !source.alphaLayer()) item.alpha = -1;
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any four bytes give a four-character string.
     */
    private String fourcc(int offset) {
        return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
    }

    /**
     * Big-endian unsigned value of width bytes; width 0 gives 0.
     */
    private long sized(int offset, int width) {
        long result = 0;
        for (int index = 0; index < width; index++) result = result << 8 | (data[offset + index] & 255);
        return result;
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    /**
     * Returned as long so values with the top bit set stay positive.
     */
    static long u32(byte[] data, int offset) {
        return (long) (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16
            | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static long u64(byte[] data, int offset) {
        return u32(data, offset) << 32 | u32(data, offset + 4);
    }

    /**
     * One item's gathered metadata; the parse steps fill in fields as they find them.
     */
    static final class Item {
        final int id;
        final List<long[]> extents = new ArrayList<>();
        final List<Integer> tiles = new ArrayList<>();
        String type = "";
        String auxType = "";
        boolean hidden;
        boolean auxiliary;
        boolean thumbnail;
        boolean tile;
        boolean premultiplied;
        int width;
        int height;
        /**
         * Construction method from iloc; 0 means offsets from the file start.
         */
        int construction;
        long baseOffset;
        /**
         * Id of the auxiliary item giving this item's alpha, or -1.
         */
        int alpha = -1;
        int rotation;
        long[] clap;
        byte[] hvcc;
        /**
         * Values kept when no nclx colr is found; colr tells whether they came from the file.
         */
        int matrix = 6;
        boolean fullRange = true;
        boolean colr;

        Item(int id) {
            this.id = id;
        }

        boolean picture() {
            return type.equals("hvc1") || type.equals("grid");
        }

        boolean alphaLayer() {
            return auxType.equals("urn:mpeg:hevc:2015:auxid:1")
                || auxType.equals("urn:mpeg:mpegB:cicp:systems:auxiliary:alpha");
        }
    }
}
