/*
 * Bundles an activity, adapter, grid view, text views and positions so that updateGrid can be run
 * later, whenever run is called; the constructor only stores them.
 */
package io.github.weltaria.messagecenter;

import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

// Runs PairedActivity.updateGrid with the captured grid state.
public final class GridRefreshTask implements Runnable {
    private final PairedActivity activity;
    private final BaseAdapter adapter;
    private final GridView gridView;
    private final TextView[] textViews;
    private final int[] positions;

    /**
     * The arrays are kept as given, not copied, so writes to textViews or positions made after
     * construction are seen when run executes.
     */
    public GridRefreshTask(PairedActivity activity, BaseAdapter adapter, GridView gridView,
                           TextView[] textViews, int[] positions) {
        this.activity = activity;
        this.adapter = adapter;
        this.gridView = gridView;
        this.textViews = textViews;
        this.positions = positions;
    }

    @Override
    public void run() {
        // Each run repeats this same call with the same references, and nothing is checked for
        // null first.
        activity.updateGrid(adapter, gridView, textViews, positions);
    }
}
