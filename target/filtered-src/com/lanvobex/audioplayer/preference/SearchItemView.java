package com.lanvobex.audioplayer.preference;

import common.ClickHelper;
import common.SettableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastLayoutWithViewCacheOpt;
import com.lanvobex.widget.base.FastTextView;

/**
 * Search result row. Child views are looked up once in onFinishInflate and kept in fields.
 */
public class SearchItemView extends FastLayoutWithViewCacheOpt implements SettableView {
   public int position;
   public FastTextView imageView, titleView, line2View, line3View;

   public SearchItemView(Context context) {
      super(context);
   }

   public SearchItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
      super(context, attrs, defStyle, defStyleRes);
   }

   public SearchItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
    public final void setPosition(int position) {
      this.position = position;
   }

   @Override
    public final int getPosition() {
      return position;
   }

   @Override
   public final void onFinishInflate() {
      super.onFinishInflate();

      // Only direct children and the children of R.id.texts are scanned. A missing id leaves its
      // field null.
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
         View child = getChildAt(i);
         int id = child.getId();
         switch (id) {
            case R.id.image:
               imageView = (FastTextView) child;
               break;

            case R.id.texts:
               FastLayout l = (FastLayout) child;
               titleView = (FastTextView) l.getChildById(R.id.title);
               line2View = (FastTextView) l.getChildById(R.id.line2);
               line3View = (FastTextView) l.getChildById(R.id.line3);
               break;
         }
      }
   }

   @Override
    public final boolean performClick() {
      // super.performClick runs first so click listeners fire. The method then returns true
      // whenever ClickHelper.consumeClick claims the click, and super's result otherwise.
      boolean res = super.performClick();
      if (ClickHelper.consumeClick(this)) {
         return true;
      }
      return res;
   }

}
