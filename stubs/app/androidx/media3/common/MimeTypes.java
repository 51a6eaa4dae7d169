/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {}
}
