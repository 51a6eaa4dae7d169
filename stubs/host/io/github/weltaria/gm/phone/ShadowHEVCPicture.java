/*
 * Robolectric shadow that answers HEVCPicture calls from fields the test fills in.
 */
package io.github.weltaria.gm.phone;

import io.github.weltaria.gm.bridge.HEVCPicture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native picture (README, "Stand-ins"): 8-bit planes that ShadowBridge decoded. */
@Implements(value = HEVCPicture.class, isInAndroidSdk = false)
public class ShadowHEVCPicture {
    int chroma;
    byte[][] planes;
    int[] widths, heights;

    @Implementation protected long chroma() { return chroma; }

    @Implementation protected byte[] plane(long index) { return planes[(int) index]; }

    @Implementation protected long width(long plane) { return plane < widths.length ? widths[(int) plane] : 0; }

    @Implementation protected long height(long plane) { return plane < heights.length ? heights[(int) plane] : 0; }
}
