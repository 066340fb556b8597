package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller that forwards its horizontal scroll offset and its width after layout to a
 * single listener.
 */
public class KnobsScrollView extends HorizontalScrollView {
  private OnScrollChangedListener listener;
  
  public KnobsScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Stretches the content to at least the viewport width when the content is narrower.
    setFillViewport(true);
  }

  public KnobsScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setFillViewport(true);
  }

  public void setOnKnobsScrollViewChanged(OnScrollChangedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    // Only the horizontal offset is passed on. The vertical offset is dropped.
    if(listener != null) {
      listener.onScrolled(l);
    }
  }

  @Override
  protected void onLayout (boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Runs after super.onLayout, so the reported width reflects the finished layout.
    if(listener != null) {
      final int width = getWidth();
      getHeight();
      listener.onLaidOut(this, width);
    }
  }

  public interface OnScrollChangedListener {
    public void onScrolled(int scrollX);
    public void onLaidOut(KnobsScrollView knobsScrollView, int viewWidth);
  }
}
