/*
 * Edit text that shows a right-side drawable while it holds text and clears itself when a touch is
 * released over its right edge.
 */
package com.lanvobex.audioplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClearableEditText extends AppCompatEditText {
	private boolean iconShown;
	
	public ClearableEditText(Context context) {
		super(context);
	}
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void jasi2169teamuret() {}
	
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		super.onTextChanged(text, start, before, count);
		// iconShown keeps drawables from being reset on every keystroke, so only a switch between
		// empty and non-empty changes them; hiding clears all four drawable slots.
		if(!iconShown && getText().length() > 0) {
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837527, 0);
			iconShown = true;
		} else if(iconShown && getText().length() == 0) {
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			iconShown = false;
		}
	}
		
	/** Clears the text when touch is released over the right compound drawable. */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// The hit area is everything right of the width minus the right compound padding,
			// which covers the drawable; the event still goes to super afterwards.
			if(event.getX() > getWidth() - getCompoundPaddingRight()) {
				setText("");
			}
		} 
		return super.onTouchEvent(event);
	}
}
