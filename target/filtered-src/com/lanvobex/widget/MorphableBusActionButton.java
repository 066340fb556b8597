package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MorphableBusActionButton extends BusActionButton {

	public MorphableBusActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public MorphableBusActionButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * @see com.lanvobex.widget.BusActionButton#createStateBehavior(android.content.Context, android.util.AttributeSet,
	 *   int, int)
	 */
	@Override protected final BusDisabledForStateBehavior createStateBehavior(Context c, AttributeSet attrs, int defStyle, int defStyleRes){
		// Supplies the morphing behavior with init false, while its three-argument constructor
		// passes true.
		return new MorphableBusStateBehavior(c, attrs, defStyle, defStyleRes, this, false);
	}
}
