/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.common.audio;

/** An audio step applied while exporting. */
public interface AudioProcessor {}
