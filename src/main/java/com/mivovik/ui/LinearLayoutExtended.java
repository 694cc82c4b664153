/*
 * Measures and places child views in rows that wrap at the available width, like words on a line.
 * onMeasure measures each visible child and runs a wrapping pass to find the total size. onLayout
 * repeats the same pass with the measured sizes to set positions, so the two loops must keep
 * identical wrapping rules. Each child's spacing comes from its LayoutParams through two static
 * helpers.
 */
package com.mivovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right at their own size, starting a new line when the next child
 * does not fit in the width. A child with LinearLayoutExtended.LayoutParams keeps that spacing
 * after it on its line and below its line; other children get no spacing.
 */
public class LinearLayoutExtended extends ViewGroup {

  public static class LayoutParams extends ViewGroup.LayoutParams {

    /**
     * Pixels left empty after this child on its line. The spacing after a line's last child never
     * counts toward the measured width, because maxRight is taken before it is added.
     */
    public final int horizontalSpacing;
    public final int verticalSpacing;

    /**
     * The child wraps its content; the spacings are in pixels.
     */
    public LayoutParams(int horizontalSpacing, int verticalSpacing) {
      super(WRAP_CONTENT, WRAP_CONTENT);
      this.horizontalSpacing = horizontalSpacing;
      this.verticalSpacing = verticalSpacing;
    }
  }

  public LinearLayoutExtended(Context context) {
    super(context);
  }

  public LinearLayoutExtended(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // With an UNSPECIFIED width there is no edge to wrap at, so every child stays on one line.
    // Otherwise right is the last usable x before the right padding.
    int right = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
        : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
    int innerWidth = Math.max(0, right - getPaddingLeft());
    int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth,
        widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    int x = getPaddingLeft();
    int y = getPaddingTop();
    int lineHeight = 0;
    int maxRight = 0;
    for (int i = 0, count = getChildCount(); i < count; ++i) {
      View child = getChildAt(i);
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      child.measure(childWidthSpec, childHeightSpec);
      int childWidth = child.getMeasuredWidth();
      // The x > paddingLeft test keeps a child wider than the whole line from leaving an empty
      // line above it: such a child is placed alone at the line's start. Example: with right 290,
      // left padding 10 and children 120 wide with spacing 8, the first two sit at x 10 and 138;
      // the third gives 266 + 120 > 290, so it starts the next line.
      if (x > getPaddingLeft() && x + childWidth > right) {
        x = getPaddingLeft();
        y += lineHeight;
        lineHeight = 0;
      }
      maxRight = Math.max(maxRight, x + childWidth);
      x += childWidth + horizontalSpacing(child);
      // A line is as tall as its tallest child plus that child's vertical spacing, so the last
      // line's spacing is included in the measured height.
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + verticalSpacing(child));
    }

    int width = resolveSize(maxRight + getPaddingRight(), widthMeasureSpec);
    int height = resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int right = r - l - getPaddingRight();
    int x = getPaddingLeft();
    int y = getPaddingTop();
    int lineHeight = 0;
    for (int i = 0, count = getChildCount(); i < count; ++i) {
      View child = getChildAt(i);
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      // These are the sizes from the latest onMeasure. The wrap test below must stay the same as
      // onMeasure's, or children land where the measured height did not make room.
      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();
      if (x > getPaddingLeft() && x + childWidth > right) {
        x = getPaddingLeft();
        y += lineHeight;
        lineHeight = 0;
      }
      child.layout(x, y, x + childWidth, y + childHeight);
      x += childWidth + horizontalSpacing(child);
      lineHeight = Math.max(lineHeight, childHeight + verticalSpacing(child));
    }
  }

  private static int horizontalSpacing(View child) {
    ViewGroup.LayoutParams params = child.getLayoutParams();
    return params instanceof LayoutParams ? ((LayoutParams) params).horizontalSpacing : 0;
  }

  private static int verticalSpacing(View child) {
    ViewGroup.LayoutParams params = child.getLayoutParams();
    return params instanceof LayoutParams ? ((LayoutParams) params).verticalSpacing : 0;
  }
}
