/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.common.audio;

/** Mixes inputChannelCount channels into outputChannelCount, with one weight per pair. */
public final class ChannelMixingMatrix {
    public final int inputChannelCount, outputChannelCount;
    public final float[] coefficients;

    public ChannelMixingMatrix(int inputChannelCount, int outputChannelCount, float[] coefficients) {
        this.inputChannelCount = inputChannelCount;
        this.outputChannelCount = outputChannelCount;
        this.coefficients = coefficients.clone();
    }
}
