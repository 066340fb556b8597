package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.eclipse.jdt.annotation.Nullable;

public class SelectablePopupButtonLayout extends PopupButtonLayout {
	public SelectablePopupButtonLayout(Context context) {
		super(context);
	}

	public SelectablePopupButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectablePopupButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		final boolean handled;
		// In state 0, when the layout cannot open on click, a click moves to the next hidden
		// button instead of opening.
		if(state == 0 && !canOpenOnClick()){
			showFirstHiddenButton(true);
			handled = true;
		}else{
			handled = super.performClick();
		}
		return handled;
	}

	/**
	 * Selects the first hidden button following a visible one, or else the first hidden button.
	 */
	@Nullable
	protected View showFirstHiddenButton(final boolean byClick) {
		// Only PopupButton children count. [A visible, B hidden] selects B, [H1, V] wraps to H1,
		// [H1, V, H2] picks H2, and with all visible nothing is selected and null is returned.
		View visibleView = null, firstHiddenView = null, nextView = null;
		final int childCount = getChildCount();
		for(int i=0; i < childCount; i++) {
			View v = getChildAt(i);
			if(v instanceof PopupButton){
				if(v.getVisibility() == View.VISIBLE){
					visibleView = v;
				}else if(visibleView != null){
					nextView = v;
					break;
				}else if(firstHiddenView == null){
					firstHiddenView = v;
				}
			}
		}
		if(nextView == null){
			nextView = firstHiddenView;
		}
		if(nextView != null) {
			selectButton(nextView, true, false, byClick);
		}else {
			nextView = null;
		}
		return nextView;
	}
}
