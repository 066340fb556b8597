package com.lanvobex.widget.base;

import common.BehaviorLookup;
import common.EnableableView;
import common.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/**
 * Swaps the click fields of the target's BusActionBehavior between the enabled set and the
 * originals, following boolean state stateId.
 */
public class MorphableBusStateBehavior extends BusDisabledForStateBehavior {
	public int stateId;

	public int enabledResId, disabledResId;
	public int enabledAltResId, enabledFlags, enabledExtra, enabledIconId, enabledTextId;
	public String enabledLabel;
	public String enabledDescription;
	public boolean smoothTransition;
	public final boolean animate = true;
	public boolean stateApplied;

	public final BusActionBehavior actionBehavior;

	public final int originalAltResId, originalFlags, originalExtra, originalIconId, originalTextId;
	public final String originalLabel;
	public final CharSequence originalDescription;

	public MorphableBusStateBehavior(Context context, AttributeSet attrs, int defStyle, int defStyleRes, View target) {
		this(context, attrs, defStyle, defStyleRes, target, true);
	}

	public MorphableBusStateBehavior(Context context, AttributeSet attrs, int defStyle, int defStyleRes, View target, boolean skinAttrs) {
		super(context, attrs, defStyle, defStyleRes, target, skinAttrs);

		if(attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttrs.T, defStyle, defStyleRes);

			// Missing attributes give -1 for the state, icon and text ids and 0 for resource ids.
			stateId = ta.getResourceId(1, -1);
			enabledResId = ta.getResourceId(2, 0);
			enabledAltResId = ta.getResourceId(3, 0);
			enabledFlags = ta.getInteger(4, 0);
			enabledExtra = ta.getInteger(5, 0);
			enabledLabel = ta.getString(6);

			enabledIconId = ta.getResourceId(7, -1);
			enabledTextId = ta.getResourceId(8, -1);

			enabledDescription = ta.getString(9);

			disabledResId = ta.getResourceId(0, 0);

			smoothTransition = ta.getBoolean(10, true);

			ta.recycle();
		}

		// The originals are snapshotted once here. Any later change to these fields is overwritten
		// on the next revert.
		actionBehavior = (BusActionBehavior)BehaviorLookup.findBehavior(BusActionBehavior.class, target, -1);
		this.originalFlags = actionBehavior.arg1;
		this.originalExtra = actionBehavior.arg2;
		this.originalAltResId = actionBehavior.clickMsgId;
		this.originalLabel = actionBehavior.clickPayload;
		this.originalIconId = actionBehavior.longClickMsgId;
		this.originalTextId = actionBehavior.touchMsgId;
		this.originalDescription = target.getContentDescription();
	}

	@Override public final void updateEnabled(boolean immediate) {
		boolean toState = stateBus.getBooleanState(stateId);
		int resId;
		if(toState) {
			if(view instanceof EnableableView) ((EnableableView)view).setEnabledAnimated(true, immediate);
			else view.setEnabled(true);
			// stateApplied makes each swap happen once per transition. Repeated calls in the same
			// state only update enabled state.
			if(!stateApplied) {
				actionBehavior.busId = actionBehavior.busId;
				actionBehavior.clickMsgId = enabledAltResId;
				actionBehavior.arg1 = enabledFlags;
				actionBehavior.arg2 = enabledExtra;
				actionBehavior.clickPayload = enabledLabel;
				actionBehavior.longClickMsgId = enabledIconId;
				actionBehavior.touchMsgId = enabledTextId;

				resId = enabledResId;
				if(resId != 0) if(view instanceof FastTextView) {
					if(animate) ((FastTextView)view).setLeveledIcon(resId, -1, 150, smoothTransition);
					else ((FastTextView)view).setIconResource(resId);
				}

				if(enabledDescription != null) view.setContentDescription(enabledDescription);
				stateApplied = true;
			}
		} else {
			if(stateApplied) {
				actionBehavior.busId = actionBehavior.busId;
				actionBehavior.clickMsgId = originalAltResId;
				actionBehavior.arg1 = originalFlags;
				actionBehavior.arg2 = originalExtra;
				actionBehavior.clickPayload = originalLabel;
				actionBehavior.longClickMsgId = originalIconId;
				actionBehavior.touchMsgId = originalTextId;
				resId = enabledResId;
				// The icon is reverted only when an enabled icon was set, and it reverts to
				// disabledResId.
				if(resId != 0) if(view instanceof FastTextView) {
					resId = disabledResId;
					if(animate) ((FastTextView)view).setLeveledIcon(resId, -1, 150, smoothTransition);
					else ((FastTextView)view).setIconResource(resId);
				}

				// The description is restored only if it was overridden.
				if(enabledDescription != null) view.setContentDescription(originalDescription);
				stateApplied = false;
			}
			// Only the false state defers to the base class.
			super.updateEnabled(immediate);
		}
	}
}
