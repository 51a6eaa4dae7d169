/*
 * Draws a rounded progress track with a filled played part and, when interactive, a knob that the
 * user can drag to report seek positions. The position is an integer from 0 to max: setValue feeds
 * it from playback, while touch handling overrides it and calls the listener with complete false
 * during a drag and true on release. The dragging flag links the two paths by blocking setValue,
 * thickening the track and enlarging the knob. Drawing and toValue use the same 9dp side insets,
 * so a touch maps to the spot where the knob is drawn.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** Thin progress bar for the video position, optionally draggable to seek. */
final class Scrubber extends View {
    interface Listener { void seek(int milliseconds, boolean complete); }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint played = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean interactive;
    private final float dp;
    private int max = 1;
    private int value;
    private boolean dragging;
    private Listener listener;

    Scrubber(Context context, boolean interactive) {
        super(context);
        this.interactive = interactive;
        dp = context.getResources().getDisplayMetrics().density;
        track.setColor(0x59FFFFFF);
        played.setColor(Color.WHITE);
        knob.setColor(Color.WHITE);
        // The draggable bar gets a 36dp touch area and the display-only strip 3dp.
        setMinimumHeight(Math.round((interactive ? 36 : 3) * dp));
        if (interactive) {
            setFocusable(true);
            setContentDescription("Video position");
        }
    }

    void setListener(Listener listener) { this.listener = listener; }

    void setMax(int value) {
        // Kept at 1 or more so that onDraw never divides by zero.
        max = Math.max(1, value);
        invalidate();
    }

    void setValue(int value) {
        // Playback updates are dropped while dragging, so the knob stays under the finger.
        if (!dragging) {
            // Clamped to 0..max; e.g. 7000 with a max of 5000 shows as full.
            this.value = Math.max(0, Math.min(max, value));
            invalidate();
        }
    }

    int value() { return value; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Interactive bars are inset 9dp on each side so the knob fits at both ends; the
        // display-only bar spans the full width and sits at the bottom edge.
        float side = interactive ? 9 * dp : 0f;
        float right = getWidth() - side;
        float height = interactive ? (dragging ? 6 : 4) * dp : 3 * dp;
        float y = interactive ? getHeight() / 2f : getHeight() - height / 2f;
        // Knob position: with dp 2 and width 236, side is 18 and right is 218, so a value of 30000
        // out of 60000 gives 18 + 200 × 0.5 = 118.
        float x = side + (right - side) * ((float) value / max);
        canvas.drawRoundRect(side, y - height / 2, right, y + height / 2, height / 2, height / 2, track);
        if (x > side) {
            // The played part is at least one height wide so its rounded ends still show near
            // zero.
            canvas.drawRoundRect(side, y - height / 2, Math.max(x, side + height), y + height / 2,
                    height / 2, height / 2, played);
        }
        if (interactive) {
            canvas.drawCircle(x, y, (dragging ? 9f : 6.5f) * dp, knob);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!interactive || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Continue below for the initial seek.
            case MotionEvent.ACTION_MOVE:
                value = toValue(event.getX());
                invalidate();
                if (listener != null) {
                    listener.seek(value, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point sets the final value, and complete true tells the listener the
                // seek is done.
                value = toValue(event.getX());
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.seek(value, true);
                }
                return true;
            default:
                // Other events are consumed so that the view keeps the gesture.
                return true;
        }
    }

    private int toValue(float x) {
        float side = 9 * dp;
        float usable = Math.max(1f, getWidth() - side * 2);
        // Reverses the onDraw mapping and clamps to 0..max: with dp 2 and width 236, usable is
        // 200, so x 118 gives (118 − 18) / 200 = 0.5, or 30000 of 60000; touches inside an inset
        // map to the nearer end.
        return Math.round(Math.max(0f, Math.min(1f, (x - side) / usable)) * max);
    }
}
