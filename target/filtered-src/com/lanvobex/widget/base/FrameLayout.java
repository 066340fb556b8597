package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class FrameLayout extends android.widget.FrameLayout {


  public FrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Without overlapping rendering, alpha is applied without an offscreen layer.
   */
  @Override
  public final boolean hasOverlappingRendering() {
    return false;
  }
}
