/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.common.audio;

import java.util.HashMap;
import java.util.Map;

/** Channel mixing by input channel count; the export takes the output channel count from it. */
public final class ChannelMixingAudioProcessor implements AudioProcessor {
    public final Map<Integer, ChannelMixingMatrix> matrices = new HashMap<>();

    public void putChannelMixingMatrix(ChannelMixingMatrix matrix) {
        matrices.put(matrix.inputChannelCount, matrix);
    }
}
