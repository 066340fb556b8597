package com.lanvobex.widget.base;

import common.BehaviorCallbacks;
import common.CollapsableBehaviorBase;
import common.CollapsableHost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CollapsableBehavior extends CollapsableBehaviorBase implements BehaviorCallbacks
{
	public CollapsableBehavior(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final View view)
	{
		// The view is passed as host only if it implements CollapsableHost; otherwise null.
		super( context, attrs, defStyleAttr, defStyleRes
				, view
				, view instanceof CollapsableHost ? (CollapsableHost)view : null
		);

		view.addOnAttachStateChangeListener( this );
		// Replaces any touch listener already set on the view.
		view.setOnTouchListener( this );
	}
}
