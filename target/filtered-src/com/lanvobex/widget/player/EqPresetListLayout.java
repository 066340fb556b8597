package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public final class EqPresetListLayout extends EqPresetPopupListLayout {

	public EqPresetListLayout(Context context, AttributeSet attrs){
		super(context, attrs, R.attr.EqPresetListLayout, 0);
		// Single column with no pending layout. Listeners are registered before the superclass
		// attach and removed before the superclass detach.
		columns = 1;
		needsLayout = false;
	}

	@Override public final void onAttachedToWindow(){
		registerListeners();
		super.onAttachedToWindow();
	}

	@Override public final void onDetachedFromWindow(){
		unregisterListeners();
		super.onDetachedFromWindow();
	}


}
