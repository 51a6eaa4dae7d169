/*
 * Builds each Client with the next refnum and gives its shadow the sink and the device that Phone
 * parses from the session, so an unreadable session fails before any client exists. decodeHEVC
 * loads libde265 once, then pushes and flushes the whole buffer. It decodes until a picture comes
 * out or the decoder has nothing left, and copies each plane into a byte array with no padding,
 * shifting samples deeper than 8 bits down to 8, before freeing the decoder.
 */
package io.github.weltaria.gm.phone;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import io.github.weltaria.gm.bridge.Bridge;
import io.github.weltaria.gm.bridge.Client;
import io.github.weltaria.gm.bridge.HEVCPicture;
import io.github.weltaria.gm.bridge.Sink;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native bridge library (README, "Stand-ins"): clients talk to the in-memory
 * Phone, and decodeHEVC hands the bytes on to Debian's libde265 through JNA.
 */
@Implements(value = Bridge.class, isInAndroidSdk = false)
public class ShadowBridge {
    private static final AtomicInteger refnums = new AtomicInteger(1);

    @Implementation protected static void _init() {}

    /** session: "" before pairing, else what exportSession gave. */
    @Implementation protected static Client newClient(String session, Sink sink) throws Exception {
        String device = Phone.get().device(session);
        Client client = ReflectionHelpers.callConstructor(Client.class, ClassParameter.from(int.class, refnums.getAndIncrement()));
        ShadowClient shadow = Shadow.extract(client);
        shadow.sink = sink;
        shadow.device = device;
        return client;
    }

    /** The C API of libde265 that one picture needs. */
    interface De265 extends Library {
        Pointer de265_new_decoder();
        int de265_push_data(Pointer decoder, byte[] data, int length, long pts, Pointer user);
        int de265_flush_data(Pointer decoder);
        int de265_decode(Pointer decoder, IntByReference more);
        Pointer de265_get_next_picture(Pointer decoder);
        int de265_get_chroma_format(Pointer image);
        int de265_get_image_width(Pointer image, int channel);
        int de265_get_image_height(Pointer image, int channel);
        int de265_get_bits_per_pixel(Pointer image, int channel);
        Pointer de265_get_image_plane(Pointer image, int channel, IntByReference stride);
        String de265_get_error_text(int error);
        int de265_free_decoder(Pointer decoder);
    }

    private static De265 library;

    /** Annex-B parameter sets and one access unit in; planes Y, Cb, Cr of 8 bits out, stride = width. */
    @Implementation protected static HEVCPicture decodeHEVC(byte[] data) throws Exception {
        synchronized (ShadowBridge.class) {
            if (library == null) library = Native.load("de265", De265.class);
        }
        Pointer decoder = library.de265_new_decoder();
        try {
            int error = library.de265_push_data(decoder, data, data.length, 0, null);
            if (error != 0) throw new Exception("HEVC data refused: " + library.de265_get_error_text(error));
            library.de265_flush_data(decoder);
            IntByReference more = new IntByReference(1);
            Pointer image = null;
            while (image == null && more.getValue() != 0) {
                error = library.de265_decode(decoder, more);
                // 13 is "waiting for input data": everything pushed has been decoded.
                if (error != 0 && error != 13 && error < 1000) throw new Exception("HEVC decoding failed: " + library.de265_get_error_text(error));
                image = library.de265_get_next_picture(decoder);
                if (error == 13) break;
            }
            if (image == null) throw new Exception("No picture in the HEVC data");
            int chroma = library.de265_get_chroma_format(image), count = chroma == 0 ? 1 : 3;
            HEVCPicture picture = ReflectionHelpers.callConstructor(HEVCPicture.class, ClassParameter.from(int.class, refnums.getAndIncrement()));
            ShadowHEVCPicture shadow = Shadow.extract(picture);
            shadow.chroma = chroma;
            shadow.planes = new byte[count][];
            shadow.widths = new int[count];
            shadow.heights = new int[count];
            for (int c = 0; c < count; c++) {
                int w = library.de265_get_image_width(image, c), h = library.de265_get_image_height(image, c);
                int bits = library.de265_get_bits_per_pixel(image, c);
                IntByReference stride = new IntByReference();
                Pointer plane = library.de265_get_image_plane(image, c, stride);
                byte[] out = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    if (bits <= 8) plane.read((long) y * stride.getValue(), out, y * w, w);
                    else for (int x = 0; x < w; x++)
                        out[y * w + x] = (byte) (plane.getShort((long) y * stride.getValue() + 2L * x) >> (bits - 8));
                }
                shadow.planes[c] = out;
                shadow.widths[c] = w;
                shadow.heights[c] = h;
            }
            return picture;
        } finally {
            library.de265_free_decoder(decoder);
        }
    }
}
