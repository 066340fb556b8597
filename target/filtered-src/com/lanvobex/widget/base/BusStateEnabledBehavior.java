package com.lanvobex.widget.base;

import common.BehaviorCallbacks;
import common.StateEnabledBehaviorBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behavior based on {@link StateEnabledBehaviorBase} that registers itself
 * as the view's attach state listener.
 */

public class BusStateEnabledBehavior extends StateEnabledBehaviorBase implements BehaviorCallbacks
{
	public BusStateEnabledBehavior(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final View view)
	{
		super( context, attrs, defStyleAttr, defStyleRes, view );

		// The base class must be a View.OnAttachStateChangeListener for this to compile. It gets
		// attach and detach events once construction ends.
		view.addOnAttachStateChangeListener( this );
	}
}
