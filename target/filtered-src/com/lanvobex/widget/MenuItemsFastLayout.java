package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MenuItemsFastLayout extends FastLayout {
  /**
   * Never reset on detach, so an instance can be attached to a window only once.
   */
  private boolean inited;

  public MenuItemsFastLayout(Context context) {
    super(context);
  }

  public MenuItemsFastLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MenuItemsFastLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle, 0);
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if(inited) {
      throw new RuntimeException("already inited");
    }
    inited = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

}
