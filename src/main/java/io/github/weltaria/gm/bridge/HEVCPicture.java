/*
 * Java handle to a picture held by native code, tracked by reference number in the same way as
 * Client. Bridge.decodeHEVC returns one for a byte array, and the public constructor has native
 * code create a fresh one. Its accessors ask native code for the chroma value and, for each plane
 * index, that plane's bytes, width and height.
 */
package io.github.weltaria.gm.bridge;

import go.Seq;

import java.util.Arrays;

public final class HEVCPicture implements Seq.Proxy {
    private final int refnum;

    static {
        Bridge.touch();
    }
    
    @Override
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }
    
    HEVCPicture(final int refnum) {
        Seq.trackGoRef(this.refnum = refnum, this);
    }
    
    public HEVCPicture() {
        Seq.trackGoRef(this.refnum = __New(), this);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof HEVCPicture) {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HEVCPicture").append("{");
        sb.append("}");
        return sb.toString();
    }
    
    private static native int __New();
    
    public native long chroma();
    
    public native byte[] plane(final long index);
    
    public native long width(final long plane);
    
    public native long height(final long plane);
}
