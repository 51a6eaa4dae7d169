/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public final int bitrate, bitrateMode;

    private VideoEncoderSettings(int bitrate, int bitrateMode) {
        this.bitrate = bitrate;
        this.bitrateMode = bitrateMode;
    }

    public static final class Builder {
        private int bitrate, bitrateMode = -1;

        public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

        /** MediaCodecInfo.EncoderCapabilities' BITRATE_MODE_CBR asks for a constant rate. */
        public Builder setBitrateMode(int bitrateMode) { this.bitrateMode = bitrateMode; return this; }

        public VideoEncoderSettings build() { return new VideoEncoderSettings(bitrate, bitrateMode); }
    }
}
