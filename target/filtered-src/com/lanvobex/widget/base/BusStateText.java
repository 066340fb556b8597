package com.lanvobex.widget.base;

import busstate.BusStateHelper;
import busstate.StateReceiver;

import android.content.Context;
import android.util.AttributeSet;

public class BusStateText extends FastTextView implements StateReceiver {
	private BusStateHelper busStateHelper;
	
    public BusStateText(Context context, AttributeSet attrs) {
    	this(context, attrs, 0, 0);
    }

    public BusStateText(Context context, AttributeSet attrs, int defStyle, int defRes) {
    	super(context, attrs, defStyle, defRes);
    	
    	busStateHelper = new BusStateHelper(context, attrs, this);
    }

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		busStateHelper.onViewAttachedToWindow(this);
	}

	@Override protected void onDetachedFromWindow() {
		// Helper detaches before super, mirroring the attach order, so it runs while the view is
		// still attached.
		busStateHelper.onViewDetachedFromWindow(this);
		
		super.onDetachedFromWindow();
	}	
	
	/**
	 * Final, so subclasses cannot route state around the helper.
	 */
	@Override final public void setState(int state) {
		busStateHelper.setState(state);
	}
	
}
