/*
 * Turns a mostly sideways leftward drag into a reveal distance for the listener, and animates that
 * distance back to zero on release. onInterceptTouchEvent claims the gesture and records where it
 * starts. onTouchEvent then maps each move to a distance, stretched past max. Every value goes
 * through set, so current always holds the last reported distance, which settle animates down
 * from.
 */
package io.github.weltaria.messagecenter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Timestamp reveal: dragging leftward reports a growing reveal distance to the
 * listener, with a rubber-band past {@code max}; releasing animates it back to zero.
 * The drag is only taken while reveal is enabled.
 */
final class TimeRevealLayout extends FrameLayout {

  interface Listener {
    void reveal(float px);  // 0 = flush
  }

  private final int slop;
  private final int max;
  private final Listener listener;

  private boolean enabled = true;
  private boolean dragging;
  private float downX;
  private float downY;
  private float startX;
  private float base;       // current reveal at drag start
  private float current;
  private ValueAnimator back;

  TimeRevealLayout(Context context, int max, Listener listener) {
    super(context);
    this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    this.max = max;
    this.listener = listener;
  }

  void setRevealEnabled(boolean enabled) {
    this.enabled = enabled;
    // Turning reveal off while a timestamp shows animates it back, so it is not left stuck open.
    if (!enabled && current != 0f) {
      settle();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!enabled || dragging) {
          break;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // The finger must move left past the slop and at least 1.5 times as far sideways as
        // vertically; with dx -30, dy 15 is claimed, dy 25 is not.
        if (dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
          dragging = true;
          if (back != null) {
            back.cancel();
          }
          startX = event.getX();
          // Starting from current lets a drag caught mid-return continue from where the animation
          // stopped, not jump.
          base = current;
          if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
          }
          return true;
        }
        break;
      default:
        return false;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!dragging) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE: {
        // With max 100 and a 150 px drag from base 0: 100 + 50 × 0.2 = 110; the cap stops growth
        // at 130.
        float val = Math.max(0f, base + (startX - event.getX()));
        if (val > max) {
          val = max + (val - max) * 0.2f;  // rubber-band past the farthest stop
        }
        set(Math.min(val, max * 1.3f));
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        settle();
        break;
      default:
        break;
    }
    return true;
  }

  private void set(float px) {
    current = px;
    listener.reveal(px);
  }

  private void settle() {
    if (back != null) {
      back.cancel();
    }
    back = ValueAnimator.ofFloat(current, 0f).setDuration(220);
    back.addUpdateListener(a -> set((float) a.getAnimatedValue()));
    back.start();
  }
}
