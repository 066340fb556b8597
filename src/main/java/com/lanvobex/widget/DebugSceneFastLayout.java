/*
 * A SceneFastLayout that records its creation time and the duration in microseconds of its last
 * measure pass; the other overrides call through unchanged.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DebugSceneFastLayout extends SceneFastLayout {
  /**
   * nanoTime stamp taken right after the superclass constructor.
   */
  private long createdNanos;

  public DebugSceneFastLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);
    createdNanos = System.nanoTime();
  }

  private long lastMeasureUs;

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    long startNanos = System.nanoTime();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Elapsed nanoseconds divided by 1000, so measures under a microsecond record 0.
    lastMeasureUs = (System.nanoTime() - startNanos) / 1000;
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    System.nanoTime();
    super.onLayout(changed, l, t, r, b);
    System.nanoTime();
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
  }

  @Override
  public void forceLayout() {
    super.forceLayout();
  }
}
