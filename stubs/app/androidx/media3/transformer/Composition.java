/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

/** What to export. HDR input is tone-mapped to SDR either way here. */
public final class Composition {
    public static final int HDR_MODE_KEEP_HDR = 0;
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC = 1;
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 3;

    public final EditedMediaItemSequence sequence;
    public final int hdrMode;

    private Composition(EditedMediaItemSequence sequence, int hdrMode) {
        this.sequence = sequence;
        this.hdrMode = hdrMode;
    }

    public static final class Builder {
        private final EditedMediaItemSequence sequence;
        private int hdrMode = HDR_MODE_KEEP_HDR;

        public Builder(EditedMediaItemSequence sequence) { this.sequence = sequence; }

        public Builder setHdrMode(int hdrMode) { this.hdrMode = hdrMode; return this; }

        public Composition build() { return new Composition(sequence, hdrMode); }
    }
}
