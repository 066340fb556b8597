package com.lanvobex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * View that logs each construction and every measure, layout and draw callback.
 */
public class DebugView extends View {

  public DebugView(Context context) {
    super(context);
    Log.w("DebugView", "ctor");
  }

  public DebugView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.w("DebugView", "ctor");
  }

  public DebugView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Log.w("DebugView", "ctor");
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Logged after super so the measured size belongs to this pass; MeasureSpec.toString shows
    // mode and size.
    Log.w("DebugView", "onMeasure spec w=" + (MeasureSpec.toString(widthMeasureSpec)) + " h=" + (MeasureSpec.toString(heightMeasureSpec)) +
                       " measured w=" + getMeasuredWidth() + " h=" + getMeasuredHeight() +
                       " suggested w=" + getSuggestedMinimumWidth() + " h=" + getSuggestedMinimumHeight() +
                       " me=" + this);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    Log.w("DebugView", "onLayout changed=" + changed + " l=" + l + " t=" + t + " r=" + r + " b=" + b);

    super.onLayout(changed, l, t, r, b);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Log.w("DebugView", "onDraw!");

    super.onDraw(canvas);
  }

  @Override
  public void draw(Canvas canvas) {
    // draw logs at error level while the other callbacks use warn.
    Log.e("DebugView", "draw!");

    super.draw(canvas);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // A plain View has no children, so this only shows that dispatchDraw is called.
    Log.w("DebugView", "dispatchDraw");

    super.dispatchDraw(canvas);
  }
}
