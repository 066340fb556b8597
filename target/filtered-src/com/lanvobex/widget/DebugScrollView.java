package com.lanvobex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Apart from hasOverlappingRendering, every override only delegates to ScrollView.
 */
public class DebugScrollView extends ScrollView {

  public DebugScrollView(Context context) {
    super(context);
  }

  public DebugScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DebugScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * The four-argument ScrollView constructor exists only from API 21, so this one must not be
   * called below it.
   */
  @TargetApi(21)
  public DebugScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  public boolean hasOverlappingRendering() {
    // False lets alpha be applied without an offscreen layer.
    return false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    super.setLayoutParams(params);
  }

  @Override
  public void setAlpha(float alpha) {
    super.setAlpha(alpha);
  }
}
