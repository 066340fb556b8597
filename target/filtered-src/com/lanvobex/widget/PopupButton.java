package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Adds no behavior of its own and exposes only two constructors.
 */
public class PopupButton extends BusActionButton {

  public PopupButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PopupButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

}
