package com.lanvobex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that times measure passes and logs insets and system UI visibility changes at
 * error level.
 */
public class DebugRelativeLayout extends RelativeLayout {

  private long createdNanos;
  private long lastMeasureUs;

  public DebugRelativeLayout(Context context) {
    super(context);
  }

  public DebugRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Only the two-argument constructor records the creation time; the others leave it 0.
    createdNanos = System.nanoTime();
  }

  public DebugRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    long startNanos = System.nanoTime();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Microseconds of the latest measure; each pass overwrites it.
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

  @Override
  public void forceLayout() {
    super.forceLayout();
  }

  /**
   * WindowInsets exists only from API 20, so this override is not reached on older versions.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    Log.e("DebugRelativeLayout", "onApplyWindowInsets insets=" + insets);
    // Insets are only logged and passed through unchanged.
    return super.onApplyWindowInsets(insets);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onWindowSystemUiVisibilityChanged(int visible) {
    Log.e("DebugRelativeLayout", "onWindowSystemUiVisibilityChanged visible=" + visible);
    super.onWindowSystemUiVisibilityChanged(visible);
  }
}
