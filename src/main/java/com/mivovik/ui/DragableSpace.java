/*
 * Children are measured to exactly this view's size and laid out left to right, so screen n starts
 * at n times the width and paging is a horizontal scroll of the whole group. onInterceptTouchEvent
 * decides when a gesture becomes a drag. onTouchEvent follows the finger and, on release, picks a
 * screen from the fling speed or the nearest position. snapToScreen animates there through the
 * Scroller, which computeScroll advances on each frame. mCurrentScreen is the one shared index:
 * the snap methods and setToScreen set it, and onSizeChanged uses it to realign after a width
 * change.
 */
package com.mivovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.mivovik.R;

/**
 * Screens laid side by side, each as wide as the view, paged by horizontal drags or by the
 * snap methods. The first screen shown is the default_screen attribute (0 when unset).
 */
public class DragableSpace extends ViewGroup {

  /**
   * Asked at each touch whether drags page the screens. When it answers false, touches are left
   * to the children.
   */
  public interface DragableSpaceTouchEventListener {
    boolean shouldHandleTouch();
  }

  /**
   * Told when a drag or a snap moves to another screen. setToScreen does not notify.
   */
  public interface DragableSpaceScreenListener {
    void onScreenChanged(int newScreen);
  }

  /** A release faster than this, in dp per second, turns to the next screen in its direction. */
  private static final int SNAP_VELOCITY_DP = 600;

  /**
   * Drives the animated snaps; computeScroll reads its position on each frame.
   */
  private Scroller mScroller;
  /**
   * Obtained on the first handled touch and recycled in endDrag, so it exists only during a
   * gesture.
   */
  private VelocityTracker mVelocityTracker;
  private int mTouchSlop;
  /**
   * SNAP_VELOCITY_DP converted to pixels per second by the display density; for example, 600 dp/s
   * at density 2 is 1200 px/s.
   */
  private int mSnapVelocity;

  /**
   * Index of the screen shown or being snapped to. setToScreen and snapToScreen clamp it; the
   * attribute value is clamped only where onSizeChanged uses it.
   */
  private int mCurrentScreen;
  private float mLastMotionX;
  private float mLastMotionY;
  private boolean mIsBeingDragged;

  private DragableSpaceTouchEventListener mTouchListener;
  private DragableSpaceScreenListener mScreenListener;

  public DragableSpace(Context context) {
    super(context);
    init(context);
  }

  public DragableSpace(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragableSpace);
    // Not clamped here; onSizeChanged clamps it when the first size arrives.
    mCurrentScreen = a.getInteger(R.styleable.DragableSpace_default_screen, 0);
    a.recycle();
  }

  private void init(Context context) {
    mScroller = new Scroller(context);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    mSnapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
  }

  public void setOnTouchListener(DragableSpaceTouchEventListener listener) {
    mTouchListener = listener;
  }

  public void setOnScreenChangedListener(DragableSpaceScreenListener listener) {
    mScreenListener = listener;
  }

  /**
   * Jumps to the screen without animation and without telling the screen listener.
   */
  public void setToScreen(int whichScreen) {
    mCurrentScreen = clampScreen(whichScreen);
    if (!mScroller.isFinished()) {
      mScroller.abortAnimation();
    }
    // Before layout the width is 0, so this scrolls to 0, and onSizeChanged moves to the screen
    // once the size is known.
    scrollTo(mCurrentScreen * getWidth(), 0);
    invalidate();
  }

  public void snapToNext() {
    // Does nothing on the last screen, so the listener is not called.
    if (mCurrentScreen < getChildCount() - 1) {
      snapToScreen(mCurrentScreen + 1);
    }
  }

  public void snapToPrevious() {
    if (mCurrentScreen > 0) {
      snapToScreen(mCurrentScreen - 1);
    }
  }

  private int clampScreen(int whichScreen) {
    // Worked: with no children the upper bound is -1, and taking the max with 0 gives screen 0.
    return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
  }

  private boolean shouldHandleTouch() {
    // Without a listener, drags always page.
    return mTouchListener == null || mTouchListener.shouldHandleTouch();
  }

  /**
   * Scrolls to the screen, and tells the listener at once when it is another screen.
   */
  private void snapToScreen(int whichScreen) {
    whichScreen = clampScreen(whichScreen);
    boolean changed = whichScreen != mCurrentScreen;
    mCurrentScreen = whichScreen;

    // Animates from wherever the drag stopped. Worked: width 480, target screen 2 and scroll 700
    // give a delta of 960 - 700 = 260.
    int delta = whichScreen * getWidth() - getScrollX();
    mScroller.startScroll(getScrollX(), 0, delta, 0);
    invalidate();

    // The listener hears of the change when the animation starts, not when it ends.
    if (changed && mScreenListener != null) {
      mScreenListener.onScreenChanged(whichScreen);
    }
  }

  /**
   * Snaps to the screen showing the most, after a slow release.
   */
  private void snapToDestination() {
    int width = getWidth();
    // A view not yet laid out has width 0, and the division is skipped.
    if (width > 0) {
      // Adding half a width rounds to the nearest screen. Worked: width 480 and scroll 700 give
      // (700 + 240) / 480 = 1.
      snapToScreen((getScrollX() + width / 2) / width);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // EXACTLY forces each child to the full size of this view, whatever its own layout parameters
    // ask, so every screen is one page wide.
    int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    for (int i = 0, count = getChildCount(); i < count; ++i) {
      getChildAt(i).measure(childWidthSpec, childHeightSpec);
    }
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childLeft = 0;
    for (int i = 0, count = getChildCount(); i < count; ++i) {
      View child = getChildAt(i);
      // Gone children take no slot, so the screens after them move one page left.
      if (child.getVisibility() != View.GONE) {
        int childWidth = child.getMeasuredWidth();
        child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
        childLeft += childWidth;
      }
    }
  }

  /**
   * A new width (first layout, rotation) moves the current screen back into view.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (!mScroller.isFinished()) {
      mScroller.abortAnimation();
    }
    // Jumps without animation. A running snap is aborted first, so it does not carry on toward a
    // position computed for the old width.
    scrollTo(clampScreen(mCurrentScreen) * w, 0);
  }

  @Override
  public void computeScroll() {
    if (mScroller.computeScrollOffset()) {
      scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
      // Requests another frame until the Scroller reports it is finished.
      postInvalidate();
    }
  }

  /**
   * Takes the gesture from the children once it moves sideways more than the touch slop and more
   * than it moves vertically.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!shouldHandleTouch()) {
      return false;
    }

    final float x = ev.getX();
    final float y = ev.getY();

    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        mLastMotionX = x;
        mLastMotionY = y;
        // A touch during a snap catches the screens where they are.
        mIsBeingDragged = !mScroller.isFinished();
        break;

      case MotionEvent.ACTION_MOVE:
        if (!mIsBeingDragged) {
          float xDiff = Math.abs(x - mLastMotionX);
          float yDiff = Math.abs(y - mLastMotionY);
          // Worked: with a slop of 16 px, a move of 20 px across and 30 px down stays with the
          // children, while 20 px across and 10 px down starts a drag.
          if (xDiff > mTouchSlop && xDiff > yDiff) {
            mIsBeingDragged = true;
            // The start point moves to where the drag began, so the first scroll step does not
            // jump by the slop distance.
            mLastMotionX = x;
          }
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        mIsBeingDragged = false;
        break;
    }

    // Returning true hands the rest of the gesture to onTouchEvent and cancels it for the child.
    return mIsBeingDragged;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!shouldHandleTouch()) {
      // A drag cut off by the listener still settles on a screen rather than resting between two.
      if (mIsBeingDragged) {
        endDrag();
        snapToDestination();
      }
      return false;
    }

    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
    mVelocityTracker.addMovement(ev);

    final float x = ev.getX();

    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        if (!mScroller.isFinished()) {
          // A finger down during a snap stops the screens where they are.
          mScroller.abortAnimation();
        }
        mLastMotionX = x;
        mLastMotionY = ev.getY();
        break;

      case MotionEvent.ACTION_MOVE:
        // Only horizontal distance counts here, for touches that reach this view without the
        // intercept having started a drag.
        if (!mIsBeingDragged && Math.abs(x - mLastMotionX) > mTouchSlop) {
          mIsBeingDragged = true;
          mLastMotionX = x;
        }
        if (mIsBeingDragged) {
          // Moving the finger left gives a positive delta, which scrolls toward the next screen.
          int deltaX = (int) (mLastMotionX - x);
          mLastMotionX = x;
          int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
          // Clamped to the first and last screens. Worked: with 3 screens of width 480, the scroll
          // stays between 0 and 960.
          int newScrollX = Math.max(0, Math.min(getScrollX() + deltaX, maxScrollX));
          scrollTo(newScrollX, 0);
        }
        break;

      case MotionEvent.ACTION_UP:
        if (mIsBeingDragged) {
          // A unit of 1000 gives pixels per second, the same unit as mSnapVelocity.
          mVelocityTracker.computeCurrentVelocity(1000);
          int velocityX = (int) mVelocityTracker.getXVelocity();
          // A positive velocity is a rightward fling, which goes back one screen. A fast fling at
          // either end falls through to the nearest screen.
          if (velocityX > mSnapVelocity && mCurrentScreen > 0) {
            snapToScreen(mCurrentScreen - 1);
          } else if (velocityX < -mSnapVelocity && mCurrentScreen < getChildCount() - 1) {
            snapToScreen(mCurrentScreen + 1);
          } else {
            snapToDestination();
          }
        }
        endDrag();
        break;

      case MotionEvent.ACTION_CANCEL:
        if (mIsBeingDragged) {
          snapToDestination();
        }
        endDrag();
        break;
    }

    // Consumes every touch while handling is allowed, so the rest of the gesture keeps arriving
    // here.
    return true;
  }

  private void endDrag() {
    mIsBeingDragged = false;
    if (mVelocityTracker != null) {
      mVelocityTracker.recycle();
      mVelocityTracker = null;
    }
  }
}
