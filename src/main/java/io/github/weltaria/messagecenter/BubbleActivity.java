package io.github.weltaria.messagecenter;

/**
 * The chat screen, shown inside a notification bubble.
 */
public final class BubbleActivity extends PairedActivity {

    /**
     * The only difference from PairedActivity: this override always answers true.
     */
    @Override
    protected boolean bubble() {
        return true;
    }
}
