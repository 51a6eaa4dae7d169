/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

/** Filled by Transformer.getProgress: percent done, 0 to 100. */
public final class ProgressHolder {
    public int progress;
}
