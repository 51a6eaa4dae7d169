/*
 * Runs an Android bound service whose binder decodes HEVC data passed in shared memory and returns
 * the decoded planes in new shared memory. A DECODE call reads a length and a SharedMemory, copies
 * that many bytes, decodes them through Bridge.decodeHEVC and writes the planes back to back into
 * one region. The reply starts with 0 and is followed by chroma, each plane's width and height,
 * and the region; on any exception or OutOfMemoryError it holds only -1 and the message.
 */
package io.github.weltaria.messagecenter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SharedMemory;

import io.github.weltaria.gm.bridge.Bridge;
import io.github.weltaria.gm.bridge.HEVCPicture;

import java.nio.ByteBuffer;

public final class HevcDecoderService extends Service {
    static final int DECODE = 1;
    /**
     * Upper limit on the input length, 32 MiB.
     */
    static final int MAX_INPUT = 32 * 1024 * 1024;

    private final Binder binder = new Binder() {
        @Override protected boolean onTransact(int code, Parcel input, Parcel output, int flags) {
            if (code != DECODE) {
                // Other codes go to the default binder handling, and failures there report the
                // code as unhandled.
                try { return super.onTransact(code, input, output, flags); }
                catch (Exception ignored) { return false; }
            }
            SharedMemory source = null;
            SharedMemory picture = null;
            try {
                int length = input.readInt();
                source = input.readParcelable(SharedMemory.class.getClassLoader(), SharedMemory.class);
                // Rejects a length beyond the region, so the copy below cannot read past it.
                if (source == null || length <= 0 || length > MAX_INPUT || length > source.getSize())
                    throw new IllegalArgumentException("bad input");
                ByteBuffer mapped = source.mapReadOnly();
                byte[] buffer = new byte[length];
                mapped.get(buffer);
                SharedMemory.unmap(mapped);
                HEVCPicture decoded = Bridge.decodeHEVC(buffer);
                int chroma = (int) decoded.chroma();
                // monochrome pictures carry only the luma plane
                int planes = chroma == 0 ? 1 : 3;
                long byteCount = 0;
                for (int plane = 0; plane < planes; plane++)
                    byteCount += decoded.width(plane) * decoded.height(plane);
                // SharedMemory.create takes an int size, so larger totals are refused.
                if (byteCount <= 0 || byteCount > Integer.MAX_VALUE)
                    throw new IllegalStateException("bad picture size");
                picture = SharedMemory.create("hevc-picture", (int) byteCount);
                ByteBuffer writable = picture.mapReadWrite();
                for (int plane = 0; plane < planes; plane++) writable.put(decoded.plane(plane));
                SharedMemory.unmap(writable);
                output.writeInt(0);
                output.writeInt(chroma);
                for (int plane = 0; plane < planes; plane++) {
                    output.writeInt((int) decoded.width(plane));
                    output.writeInt((int) decoded.height(plane));
                }
                output.writeParcelable(picture, 0);
                return true;
            } catch (Exception | OutOfMemoryError failure) {
                // Clears anything already written, so the caller sees only the failure record.
                output.setDataPosition(0);
                output.setDataSize(0);
                output.writeInt(-1);
                output.writeString(String.valueOf(failure.getMessage()));
                return true;
            } finally {
                // Runs on success and failure alike, closing this side's handles after the reply
                // is built.
                if (source != null) source.close();
                if (picture != null) picture.close();
            }
        }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }
}
