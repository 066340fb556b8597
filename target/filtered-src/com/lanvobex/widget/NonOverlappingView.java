package com.lanvobex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.UiUtils;

/**
 * A view that reports no overlapping rendering.
 * A RippleDrawable background is passed to {@link UiUtils#setRippleForceSoftware(RippleDrawable)} before it is set.
 */
public class NonOverlappingView extends View {
  public NonOverlappingView(Context context) {
    super(context);
  }

  public NonOverlappingView(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);
  }

  public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr, 0);
  }

  public NonOverlappingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Returning false lets the framework draw alpha directly without an offscreen layer.
   */
  @Override
  public boolean hasOverlappingRendering() {
    return false;
  }

  /**
   * The platform's setBackground delegates here, so ripples set in code or from XML are both
   * caught.
   */
  @Override
  public void setBackgroundDrawable(Drawable background) {
    if(background instanceof RippleDrawable) {
      RippleDrawable rdLayer0 = (RippleDrawable)background;
      UiUtils.setRippleForceSoftware(rdLayer0);
    }
    super.setBackgroundDrawable(background);
  }
}
