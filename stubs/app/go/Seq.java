package go;

/**
 * Stand-in for the gomobile runtime class that the bridge binding calls. The native library is
 * not to be had here (README, "Stand-ins"), so this keeps no references and loads nothing; the
 * bridge's native methods are Robolectric shadows in stubs/host.
 */
public final class Seq {
    private Seq() {}

    /** An object whose native counterpart is counted by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads this class; the real one loads the native library here. */
    public static void touch() {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}
}
