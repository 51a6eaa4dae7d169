/*
 * Adapts PairedActivity.handleSelection to the IntConsumer interface. Six of its seven arguments
 * are fixed at construction, and the int from each accept call is supplied as the last one.
 */
package io.github.weltaria.messagecenter;

import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

// Passes each accepted int, with the captured state, to PairedActivity.handleSelection.
public final class SelectionListener implements IntConsumer {
    private final PairedActivity activity;
    private final int[] counts;
    private final List items;
    private final List otherItems;
    private final EmojiIndex emojiIndex;
    private final TextView textView;
    private final Runnable onDone;

    /**
     * The counts array and both lists are kept by reference. Every handleSelection call therefore
     * works on the caller's own objects, and any changes it makes carry over to later calls.
     */
    public SelectionListener(PairedActivity activity, int[] counts, List items, List otherItems,
                             EmojiIndex emojiIndex, TextView textView, Runnable onDone) {
        this.activity = activity;
        this.counts = counts;
        this.items = items;
        this.otherItems = otherItems;
        this.emojiIndex = emojiIndex;
        this.textView = textView;
        this.onDone = onDone;
    }

    @Override
    public void accept(int index) {
        // The index is passed through unchanged and with no range check, placed after onDone in
        // the argument list.
        activity.handleSelection(counts, items, otherItems, emojiIndex, textView, onDone, index);
    }
}
