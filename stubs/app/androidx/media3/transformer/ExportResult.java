/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.transformer;

public final class ExportResult {
    public int width, height;
    public String videoEncoderName;
}
