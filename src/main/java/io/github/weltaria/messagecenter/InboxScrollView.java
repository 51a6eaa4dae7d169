/*
 * Holds back content updates while the inbox is touched or scrolling. A down touch marks it
 * touching and moving. Lifting, cancelling, flinging and each scroll step restart a 160 ms timer.
 * When the timer fires with no finger down, it clears moving and runs the last update deferUpdate
 * parked. Detaching drops the parked update without running it.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A plain ScrollView that knows when it is no longer moving.
 *
 * Updates handed to {@link #deferUpdate(Runnable)} while the user is touching or scrolling are
 * parked, and the latest one runs once the view has been still for a short while.
 */
final class InboxScrollView extends ScrollView {
    /** How long the view must stay still before a parked update runs. */
    private static final long SETTLE_MS = 160;

    private final Runnable settled = () -> {
        // A finger is still down; lifting it restarts the timer.
        if (this.touching) return;
        moving = false;
        Runnable pending = this.pendingUpdate;
        // Cleared before running, so the same update never runs twice.
        pendingUpdate = null;
        if (pending != null) pending.run();
    };
    private boolean touching;
    private boolean moving;
    private Runnable pendingUpdate;

    InboxScrollView(Context context) {
        super(context);
    }

    /**
     * Returns false when the inbox is still, so the caller runs the update itself. While it is
     * moving only the most recent update is kept, and it runs after scrolling and the short
     * settling period have ended.
     */
    boolean deferUpdate(Runnable update) {
        if (!touching && !moving) return false;
        pendingUpdate = update;
        return true;
    }

    private void waitForScrolling() {
        // Each call pushes the deadline back, so a parked update runs 160 ms after the last scroll
        // step.
        removeCallbacks(settled);
        if (!touching) postDelayed(settled, SETTLE_MS);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            moving = true;
            removeCallbacks(settled);
        }
        boolean consumed = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_DOWN && !consumed)) {
            touching = false;
            waitForScrolling();
        }
        return consumed;
    }

    @Override
    public void fling(int velocityY) {
        // A zero-velocity fling starts no motion, so it does not mark the view as moving.
        if (velocityY != 0) moving = true;
        super.fling(velocityY);
        if (moving) waitForScrolling();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scroll steps restart the timer only after a touch or fling has set moving; scrolls while
        // still leave it alone.
        if (moving) waitForScrolling();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(settled);
        pendingUpdate = null;
        touching = false;
        moving = false;
        super.onDetachedFromWindow();
    }
}
