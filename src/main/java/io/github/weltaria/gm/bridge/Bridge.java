/*
 * Entry point to a native library reached through go.Seq: class initialization runs Seq.touch()
 * and then _init(), and the empty touch() lets other classes trigger that initialization.
 * newClient and decodeHEVC pass their work to native code, and proxySink wraps a native-side Sink
 * known only by its reference number.
 */
package io.github.weltaria.gm.bridge;

import go.Seq;

public abstract class Bridge {
    private Bridge() {
    }
    
    private static native void _init();
    
    public static void touch() {
    }
    
    public static native Client newClient(String session, Sink sink) throws Exception;
    
    public static native HEVCPicture decodeHEVC(byte[] data) throws Exception;
    
    private static final class proxySink implements Seq.Proxy, Sink {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }
        
        proxySink(final int refnum) {
            Seq.trackGoRef(this.refnum = refnum, this);
        }

		@Override
		public native void onEvent(String eventType, String json);
    }
    
    static {
        Seq.touch();
        _init();
    }
}
