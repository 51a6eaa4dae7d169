package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

// The voice-note waveform: a row of rounded bars (live-mic rolling window or drawn from sampled
// peaks), the played prefix filled with the played colour, plus press-drag seeking on a saved note.
// setProgress() and push() are the two drivers.
final class Waveform extends View {
    interface Seek { void to(float fraction, boolean finished); }
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float[] peaks;           // sampled peaks, 0..1 each
    private float progress;          // played fraction, 0..1
    private int played = 0xff000000; // colours, replaced through setColors()
    private int rest = 0x55000000;
    private Seek seek;               // null → no drag seeking
    private boolean dragging;
    private float dragAt;
    private static final int LIVE_MAX = 400; // rolling window of mic amplitudes
    private final float[] live = new float[LIVE_MAX];
    private int liveCount;
    private boolean liveMode;

    Waveform(Context c) {
        super(c);
        // Decorative: hide it from TalkBack rather than announce a meaningless shape.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setPeaks(float[] p) { peaks = p; invalidate(); }

    // Played fraction, 0..1. Only redraws when it actually moves, and not while the finger is
    // dragging it.
    void setProgress(float f) {
        // Updates under 0.0005 are dropped to avoid needless redraws, and all updates are ignored
        // while dragging so playback can't pull the bar away from the finger.
        if (!dragging && Math.abs(f - progress) > 0.0005f) {
            progress = Math.max(0f, Math.min(1f, f));
            invalidate();
        }
    }

    void setColors(int playedColor, int restColor) {
        played = playedColor;
        rest = restColor;
        invalidate();
    }

    void setOnSeek(Seek s) {
        seek = s;
    }

    boolean dragging() {
        return dragging;
    }

    // Live-mic mode: show a rolling window of the mic's amplitudes, all in the played colour,
    // with no position to scrub.
    void liveMode() {
        liveMode = true;
        liveCount = 0;
        invalidate();
    }
    void push(float amp) { // one mic amplitude (clamped to 0..1)
        // Once the window is full, the oldest sample is shifted out so the newest always lands at
        // index LIVE_MAX - 1.
        if (liveCount == LIVE_MAX) { System.arraycopy(live, 1, live, 0, LIVE_MAX - 1); liveCount--; }
        live[liveCount++] = Math.max(0f, Math.min(1f, amp));
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float barW = 3f * density, gap = 2f * density, minH = 3f * density;
        // The +gap lets the last bar fit without a trailing gap: at density 1 and w=300,
        // (300+2)/(3+2) gives 60 bars. There is always at least one bar, even when the view is
        // narrower than a bar.
        int bars = Math.max(1, (int) ((w + gap) / (barW + gap)));
        float px = dragging ? dragAt : progress; // bars left of the cursor render as played
        for (int i = 0; i < bars; i++) {
            float amp = 0f;
            if (liveMode) {
                // With fewer samples than bars, idx is negative for the left bars, and those bars
                // stay at minimum height.
                int idx = liveCount - bars + i;  // newest sample pinned to the right edge
                if (idx >= 0) amp = live[idx];
            } else if (peaks != null && peaks.length != 0) {
                // Each bar covers its share of the peaks, e.g. 1000 peaks over 60 bars puts 16 or
                // 17 in each. With fewer peaks than bars, b = a+1 repeats a peak so no bar is left
                // empty.
                int a = peaks.length * i / bars, b = Math.max(a + 1, peaks.length * (i + 1) / bars);
                for (int k = a; k < b && k < peaks.length; k++) amp = Math.max(amp, peaks[k]); // max = don't flatten transients
            }
            // Silent bars still draw as a minimum-height dot.
            float bh = Math.max(minH, amp * h);
            float x = i * (barW + gap);
            float cy = (h - bh) / 2f;
            // A bar counts as played when its centre is at or left of the fraction.
            boolean on = liveMode || (x + barW / 2f) / (float) w <= px; // playhead drawn as a colour step
            paint.setColor(on ? played : rest);
            bar.set(x, cy, x + barW, cy + bh);
            cv.drawRoundRect(bar, barW / 2f, barW / 2f, paint);
        }
    }

    @Override public boolean performClick() {
        return super.performClick();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false here means this view gets no further events for the gesture.
        if (seek == null || liveMode || getWidth() == 0) return false; // no scrubber on the live waveform
        float fx = Math.max(0f, Math.min(1f, e.getX() / getWidth()));
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A bare press seeks too (tap-to-seek).
            getParent().requestDisallowInterceptTouchEvent(true); dragging = true; dragAt = fx;
            seek.to(fx, false); invalidate(); return true;
        case MotionEvent.ACTION_MOVE:
            dragAt = fx; seek.to(fx, false); invalidate(); return true;
        case MotionEvent.ACTION_UP:
            // The release point becomes progress, so the bar doesn't jump back before the next
            // setProgress().
            dragging = false; progress = fx; seek.to(fx, true); invalidate();
            performClick(); // accessibility contract: UP of a touch is a click
            return true;
        case MotionEvent.ACTION_CANCEL:
            // A cancel commits no seek, and the display falls back to the last progress.
            dragging = false; invalidate(); return true;
        default: return true;
        }
    }
}
