package com.lanvobex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView that logs measure, layout and draw durations in microseconds at warn level on every
 * pass.
 */
public class DebugTextView extends TextView {

  public DebugTextView(Context context) {
    super(context);
  }

  public DebugTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DebugTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    long startNs = System.nanoTime();

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Example: 1,200,000 ns logs "in=1200". This runs on every measure, so logging adds to the
    // time it reports.
    Log.w("DebugTextView", "onMeasure in=" + (System.nanoTime() - startNs) / 1000);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    long startNs = System.nanoTime();
    super.onLayout(changed, left, top, right, bottom);
    Log.w("DebugTextView", "onLayout in=" + (System.nanoTime() - startNs) / 1000);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    long startNs = System.nanoTime();
    super.onDraw(canvas);
    Log.w("DebugTextView", "onDraw in=" + (System.nanoTime() - startNs) / 1000);
  }

}
