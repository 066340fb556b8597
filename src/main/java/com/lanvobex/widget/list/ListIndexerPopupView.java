/*
 * View that reads a gravity and a padding from its style at construction and, when the scrollbar
 * pressed state changes, asks the parent's scene to animate it. The animation only runs when the
 * parent is a SceneContainer. On release in indexer mode 1, the view first copies its current
 * translation into its state-animation tag.
 */
package com.lanvobex.widget.list;

import internal.AnimState;
import internal.ListIndexer;
import internal.PressableTarget;
import internal.SceneContainer;
import internal.SceneHelper;
import internal.StateAnimTag;
import common.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.SceneFastLayout;

final public class ListIndexerPopupView extends FastTextView implements ListIndexer, PressableTarget {
  final public int gravity2;
  final public CharArrayBuffer charBuffer;
  public PowerList powerList;
  public int selectedIndex;
  public final int padding;
  public int indexerMode;
  public boolean touched;

  public ListIndexerPopupView(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);

    selectedIndex = -1;

    // Clearing the will-not-draw flag lets Android call onDraw for this view.
    setWillNotDraw(false);

    TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.INDEXER_POPUP, 0, 0);
    gravity2 = a.getInteger(0, 0);
    padding = a.getDimensionPixelSize(1, 0);
    // Both attributes are read before recycling, because a recycled TypedArray must not be used
    // again.
    a.recycle();

    charBuffer = new CharArrayBuffer(1);
  }

  /**
   * @param pressed new pressed state
   */
  public final void setScrollbarPressed(boolean pressed) {
    ViewParent p = getParent();
    if(p instanceof SceneContainer) {
      SceneHelper scene = ((SceneFastLayout)p).scene;
      if(indexerMode == 1 && !pressed) {
        // keep the current translation as the animation's base
        StateAnimTag tag = (StateAnimTag)getTag(com.lanvobex.audioplayer.R.id._tag_stateAnims);
        if(tag != null) {
          AnimState state = tag.animState;
          state.translationX = getTranslationX();
          state.translationY = getTranslationY();
        }
      }
      // Pressing requests the pressed animation state and releasing passes null, both with the
      // same 0.25 argument.
      scene.animateState(this, pressed ? new int[] {com.lanvobex.audioplayer.R.id.anim_scrollbar_pressed} : null, 0.25f);
    }
  }
}
