/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

public final class AudioEncoderSettings {
    public final int bitrate;

    private AudioEncoderSettings(int bitrate) { this.bitrate = bitrate; }

    public static final class Builder {
        private int bitrate;

        public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

        public AudioEncoderSettings build() { return new AudioEncoderSettings(bitrate); }
    }
}
