package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that times each measure pass and reports no overlapping rendering.
 */
public class DebugLinearLayout extends LinearLayout {

  private long lastMeasureUs;

  public DebugLinearLayout(Context context) {
    super(context);
  }

  public DebugLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DebugLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean hasOverlappingRendering() {
    // False lets alpha be applied without an offscreen layer; overlapping children may then blend
    // differently.
    return false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    long startNanos = System.nanoTime();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Microseconds of the latest measure only, e.g. 2,500,000 ns gives 2500.
    lastMeasureUs = (System.nanoTime() - startNanos) / 1000;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    System.nanoTime();
    super.onLayout(changed, l, t, r, b);
    System.nanoTime();
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
  }

  @Override
  public void setAlpha(float alpha) {
    super.setAlpha(alpha);
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
  }
}
