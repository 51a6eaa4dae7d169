/* Stand-in for androidx.media3, which no registry here serves (README, "Stand-ins"): only what VideoPrep uses. */
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Scales the video so its short side has the given length; the other side keeps the aspect. */
public final class Presentation implements Effect {
    public final int shortSide, roundTo;

    private Presentation(int shortSide, int roundTo) {
        this.shortSide = shortSide;
        this.roundTo = roundTo;
    }

    public static Presentation createForShortSide(int shortSide) { return new Presentation(shortSide, 1); }

    /** The side not set is rounded to a multiple of this. */
    public Presentation copyWithUnsetSideRoundedTo(int multiple) { return new Presentation(shortSide, multiple); }
}
