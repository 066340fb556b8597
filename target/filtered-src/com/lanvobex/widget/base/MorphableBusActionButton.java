package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;

public class MorphableBusActionButton extends BusActionButton {
	public MorphableBusActionButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0, true);
	}

	@Override public final BusDisabledForStateBehavior createDisabledForStateBehavior(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		// skinAttrs is false for this button.
		return new MorphableBusStateBehavior(context, attrs, defStyle, defStyleRes, this, false);
	}
}
