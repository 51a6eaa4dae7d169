package io.github.weltaria.messagecenter;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * SwipeRow wraps one row: dragging the content right reveals the right hint,
 * dragging it left reveals the left hint. Past the threshold the row arms with a
 * haptic tick, and releasing while armed runs that direction's action once the
 * content has started springing back. Only sideways drags in a direction that has
 * an action are claimed; anything else falls through to the content.
 */
final class SwipeRow extends FrameLayout {

  private final View content;
  private final View rightHint;  // shown when swiping right
  private final View leftHint;
  private final int maxTravel;
  private final int threshold;
  private final int slop;

  private float downX;
  private float downY;
  private boolean dragging;
  private boolean armed;

  private Runnable onRight;
  private Runnable onLeft;

  SwipeRow(Context context, View content, View rightHint, View leftHint, int threshold,
           int maxTravel) {
    super(context);
    this.content = content;
    this.rightHint = rightHint;
    this.leftHint = leftHint;
    this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    this.threshold = threshold;
    this.maxTravel = maxTravel;
    // Hints are added before the content so the content draws on top and covers them at rest.
    if (rightHint != null) {
      rightHint.setAlpha(0f);
      addView(rightHint);
    }
    if (leftHint != null) {
      leftHint.setAlpha(0f);
      addView(leftHint);
    }
    addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  SwipeRow onSwipeRight(Runnable action) {
    this.onRight = action;
    return this;
  }

  SwipeRow onSwipeLeft(Runnable action) {
    this.onLeft = action;
    return this;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        armed = false;
        break;
      case MotionEvent.ACTION_MOVE:
        return startIfHorizontal(event);
      default:
        break;
    }
    return false;
  }

  private boolean startIfHorizontal(MotionEvent event) {
    if (dragging) {
      return true;
    }
    float dx = event.getX() - downX;
    float dy = event.getY() - downY;
    // Claim only clearly sideways drags toward a direction that has an action.
    boolean inActionArea = (dx > 0 && onRight != null) || (dx < 0 && onLeft != null);
    // Claim the drag only once it is more than 1.5 touch slops sideways and over twice as wide as
    // it is tall; with a slop of 8 that means more than 12 px across and under half that
    // vertically.
    if (inActionArea && Math.abs(dx) > slop * 1.5f && Math.abs(dx) > Math.abs(dy) * 2) {
      dragging = true;
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
      // A swipe must not also trigger the content's long-press.
      content.cancelLongPress();
      return true;
    }
    return false;
  }

  /**
   * Restores the resting state: offset zero, hints hidden, no drag in progress.
   */
  void settle() {
    dragging = false;
    armed = false;
    content.animate().cancel();
    content.setTranslationX(0);
    if (rightHint != null) {
      rightHint.animate().cancel();
      rightHint.setAlpha(0f);
    }
    if (leftHint != null) {
      leftHint.animate().cancel();
      leftHint.setAlpha(0f);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      downY = event.getY();
      dragging = false;
      armed = false;
      // A row with no actions at all claims nothing.
      return onRight != null || onLeft != null;
    }
    if (!dragging) {
      // Swipe gestures are screened from MOVE; anything else is left alone.
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startIfHorizontal(event)) {
        // fall through and start dragging on this very event
      } else {
        return false;
      }
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE: {
        float dx = event.getX() - downX;
        // No action in that direction = no give: it stays snapped shut.
        if ((dx > 0 && onRight == null) || (dx < 0 && onLeft == null)) {
          dx = 0;
        }
        // Up to the threshold the content follows the finger; beyond it each extra pixel moves it
        // only a quarter. With a threshold of 100, a drag of 180 gives 100 + 80 × 0.25 = 120, then
        // clamped to maxTravel.
        float traveled = Math.abs(dx) <= threshold
            ? dx
            : Math.signum(dx) * (threshold + (Math.abs(dx) - threshold) * 0.25f);
        traveled = Math.max(-maxTravel, Math.min(maxTravel, traveled));
        content.setTranslationX(traveled);
        // Hint opacity grows linearly to full at the threshold, so half the threshold shows it at
        // 0.5.
        float reveal = Math.min(1f, Math.abs(traveled) / threshold);
        if (rightHint != null) {
          rightHint.setAlpha(traveled > 0 ? reveal : 0f);
        }
        if (leftHint != null) {
          leftHint.setAlpha(traveled < 0 ? reveal : 0f);
        }
        boolean nowArmed = Math.abs(traveled) >= threshold;
        // The tick fires only on the move that crosses into armed; dropping back below and
        // crossing again ticks again.
        if (nowArmed && !armed) {
          performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        }
        armed = nowArmed;
        return true;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        // CANCEL springs back like UP but never runs an action.
        boolean fire = armed && event.getActionMasked() == MotionEvent.ACTION_UP;
        // Read before the spring-back starts, because the sign of this offset picks which action
        // to run.
        final float traveled = content.getTranslationX();
        dragging = false;
        armed = false;
        content.animate().translationX(0).setDuration(180).start();
        if (rightHint != null) {
          rightHint.animate().alpha(0f).setDuration(180).start();
        }
        if (leftHint != null) {
          leftHint.animate().alpha(0f).setDuration(180).start();
        }
        if (fire) {
          Runnable action = traveled > 0 ? onRight : onLeft;
          if (action != null) {
            // The 120 ms delay lets the 180 ms spring-back get under way before the action runs.
            postDelayed(action, 120);
          }
        }
        return true;
      }
      default:
        return true;
    }
  }
}
