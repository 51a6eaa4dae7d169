package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

// A pan/zoom image view: pinch to zoom, drag to pan once zoomed, double-tap to toggle between
// fit and zoomed in, and single-tap runs the tap callback. While zoomed it pans; while at fit,
// a deliberate horizontal drag slides to the neighbouring image through Swipe.
final class ZoomImageView extends ImageView {
    interface Swipe { boolean can(int dir); void go(int dir); } // dir: -1 prev, +1 next

    private final Matrix matrix = new Matrix();
    /**
     * The absolute image scale is base * scale.
     */
    private float base = 1f;     // scale that fits the image
    private float scale = 1f;    // zoom relative to the fit scale (1 = fit)
    private Runnable onTap;
    private Swipe swipe;
    private float downX, downY;
    private boolean sliding;
    private int flying;          // a committed swipe's dir while it flies off (0 = none)
    private final int slop;
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    ZoomImageView(Context c) {
        super(c);
        setScaleType(ScaleType.MATRIX);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                if (scale > 1.01f) { // only pan once zoomed in
                    matrix.postTranslate(-dx, -dy);
                    clamp();
                }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1.01f) fit();
                else zoomBy(2.5f, e.getX(), e.getY());
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onTap != null) onTap.run();
                return true;
            }
        });
    }

    void setOnTap(Runnable r) { onTap = r; }
    void setSwipe(Swipe s) { swipe = s; }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        // This is posted so it runs after layout, because fit() does nothing while the width is
        // still 0.
        post(this::fit);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // A drawable with no intrinsic size, such as a plain colour, leaves the matrix as it is.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        // The smaller ratio keeps the whole image visible. A 1080x1920 view with a 2000x1000 image
        // gives min(0.54, 1.92) = 0.54.
        base = Math.min(getWidth() / iw, getHeight() / ih);
        scale = 1f;
        matrix.reset();
        matrix.postScale(base, base);
        matrix.postTranslate((getWidth() - iw * base) / 2f, (getHeight() - ih * base) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float fx, float fy) {
        // Zoom is kept between 1x and 6x of fit, and the matrix gets only the part actually
        // applied. From scale 5, a factor of 2 targets 6, so 1.2 is applied.
        float target = Math.max(1f, Math.min(6f, scale * factor));
        float applied = target / scale;
        scale = target;
        matrix.postScale(applied, applied, fx, fy);
        clamp();
    }

    private void clamp() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        // On each axis, content smaller than the view is centred, and larger content is pushed
        // back so no gap shows at an edge.
        if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The 1.01 tolerance absorbs float drift after zooming back down to fit.
        if (swipe != null && scale <= 1.01f) { // horizontal swipe → prev/next, only at fit zoom
            // On DOWN these deltas use the previous gesture's origin, but that case never reads
            // them.
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                sliding = false;
                animate().cancel();
                // A cancelled fly-off skips its end action, so its swap is made here.
                if (flying != 0) {
                    swipe.go(flying);
                    flying = 0;
                    setTranslationX(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() > 1) break; // a second finger is pinch, not swipe
                // A drag must pass the touch slop and be more than 1.2 times as horizontal as
                // vertical, so vertical and diagonal drags still go to the detectors.
                if (!sliding && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    sliding = true;
                    // The synthetic cancel keeps the detector from later reporting a tap or scroll
                    // for this gesture.
                    MotionEvent c = MotionEvent.obtain(e); // stop the gesture detector doing anything with it
                    c.setAction(MotionEvent.ACTION_CANCEL);
                    gestures.onTouchEvent(c);
                    c.recycle();
                }
                if (sliding) {
                    // A finger moving left (dx < 0) asks for the next image.
                    boolean can = swipe.can(dx < 0 ? 1 : -1);
                    setTranslationX(can ? dx : dx * 0.25f); // elastic/rubber band at the ends
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // a second finger → pinch; abort the swipe cleanly
                if (sliding) { sliding = false; animate().translationX(0).setDuration(150).start(); }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    sliding = false;
                    final int dir = dx < 0 ? 1 : -1, w = getWidth();
                    // The swipe commits only on UP, beyond 20% of the width, and when that
                    // direction exists. A cancel always snaps back.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > w * 0.2f && swipe.can(dir)) {
                        // follow through: fly off-screen → swap image → fly in from the other side
                        flying = dir;
                        animate().translationX(-dir * w).setDuration(150).withEndAction(() -> {
                            flying = 0;
                            swipe.go(dir);
                            setTranslationX(dir * w);
                            animate().translationX(0).setDuration(180).start();
                        }).start();
                    } else animate().translationX(0).setDuration(150).start(); // snap back
                    // Consuming the release means the detectors never see it, so an ended swipe
                    // can't also fire a tap.
                    return true;
                }
                break;
            }
        }
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        // While zoomed, the parent is asked not to intercept, so a horizontal pan isn't taken by a
        // pager.
        if (scale > 1.01f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
