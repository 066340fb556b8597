/*
 * Action menu item view that shrinks its left compound drawable to a size limit read from a styled
 * attribute and keeps the drawable's aspect ratio. Other drawables pass through untouched.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ActionMenuItemView extends android.support.v7.view.menu.ActionMenuItemView {
	private static final int[] styleableAttrs = new int[] {2130772302, 2130772303};
	
	private int maxWidth;
	private int maxHeight;
	
	public ActionMenuItemView(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}
	public ActionMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	public ActionMenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, styleableAttrs, defStyle, 0);
		// Only the first attribute is read, and it sets both limits; when it is absent both become
		// -1 and the scaling is off.
		maxWidth = maxHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
	}
	
	public void jasi2169teamuret() {}
	
	/** Scales the left drawable down to fit the max width and height. */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if(left != null && (maxHeight >= 0 || maxWidth >= 0)) {
			int w = left.getIntrinsicWidth();
			int h = left.getIntrinsicHeight();
			// Width is fitted first, then height is checked on the already scaled size: a 96x48
			// icon with limit 48 becomes 48x24, and the height step then leaves it alone.
			if(w > maxWidth) {
				float ratio = (float)maxWidth / w;
				w = maxWidth;
				h = (int)(h * ratio);
			}
			if(h > maxHeight) {
				float ratio = (float)maxHeight / h;
				h = maxHeight;
				w = (int)(w * ratio);
			}
			left.setBounds(0, 0, w, h);
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
}
