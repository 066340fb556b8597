package com.lanvobex.widget.base;

import shared.StateBusIdHolder;
import shared.BusIdHolder;
import shared.ActionBehaviorHost;
import shared.BehaviorHost;
import shared.ViewBehavior;
import shared.RepeatPressListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Button which posts messages to a bus through {@link BusActionBehavior} and, when a state bus
 * is configured, updates itself through {@link BusDisabledForStateBehavior}.
 */
public class BusActionButton extends FastButton implements
		BehaviorHost, BusIdHolder, StateBusIdHolder, ActionBehaviorHost {
	/**
	 * While hidden by the behavior the button stays GONE; requestedVisibility keeps the caller's
	 * value to restore later.
	 */
	public boolean hiddenByBehavior;
	public int requestedVisibility;
	public final BusActionBehavior actionBehavior;
	public final BusDisabledForStateBehavior disabledForStateBehavior;

	public BusActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0, true);
	}

	public BusActionButton(Context context, AttributeSet attrs,
			int defStyleatrr, int defStyleRes, boolean createBehaviors) {
		super(context, attrs, defStyleatrr, defStyleRes);

		// Listeners are not installed because performClick and performLongClick forward to the
		// behavior themselves; installing them too would post each action twice.
		this.actionBehavior = new BusActionBehavior(context, attrs,
				defStyleatrr, defStyleRes, this, false, createBehaviors);

		// The state behavior exists only when attribute 9 of the action behavior is set.
		if (this.actionBehavior.hasStateBus) {
			this.disabledForStateBehavior = createDisabledForStateBehavior(
					context, attrs, defStyleatrr, defStyleRes);
		} else {
			this.disabledForStateBehavior = null;
		}

		requestedVisibility = super.getVisibility();
	}

	@Override
	public final void setBusId(int busId) {
		this.actionBehavior.busId = busId;
	}

	public BusDisabledForStateBehavior createDisabledForStateBehavior(
			Context context, AttributeSet attrs, int defStyleatrr,
			int defStyleRes) {
		return new BusDisabledForStateBehavior(context, attrs, defStyleatrr,
				defStyleRes, this, false);
	}

	public final void setHidden(boolean hidden) {
		hiddenByBehavior = hidden;
		if (hidden) {
			super.setVisibility(GONE);
		} else {
			super.setVisibility(requestedVisibility);
		}
	}

	@Override
	public int getStateBusId() {
		return (disabledForStateBehavior != null) ? disabledForStateBehavior
				.stateBusId : 0;
	}

	@Override
	public final int getVisibility() {

		return hiddenByBehavior ? GONE : super.getVisibility();
	}

	/** {@inheritDoc} */
	@Override
	public final int getBusId() {
		return actionBehavior.busId;
	}

	@Override
	public final ViewBehavior getBehavior(Class cl) {
		// semi-efficient
		final BusActionBehavior actionBehavior = this.actionBehavior;
		// The action behavior is checked first; null means neither behavior matches.
		if (cl.isAssignableFrom(actionBehavior.getClass())) {
			return actionBehavior;
		}
		final BusDisabledForStateBehavior stateBehavior = this.disabledForStateBehavior;
		if (stateBehavior != null
				&& cl.isAssignableFrom(stateBehavior.getClass())) {
			return stateBehavior;
		}
		return null;
	}

	@Override
	public void setStateBusId(int busId) {
		if (disabledForStateBehavior != null) {
			disabledForStateBehavior.setStateBusId(busId);
		}
	}

	@Override
	public final BusActionBehavior getActionBehavior() {
		return actionBehavior;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (disabledForStateBehavior != null) {
			disabledForStateBehavior.attach();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (disabledForStateBehavior != null) {
			disabledForStateBehavior.detach();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		final BusActionBehavior actionBehavior = this.actionBehavior;
		final View view = actionBehavior.view;

		// Disabled buttons send no repeat or touch messages but still get default touch handling.
		if (view.isEnabled()) {
			final RepeatPressListener pressListener = actionBehavior.pressListener;
			if (pressListener != null) {
				pressListener.onTouch(view, event);
			}
			if (actionBehavior.touchMsgId != -1) {
				int action = event.getActionMasked();
				// The touch message goes to the long-click bus on every release or cancel, even
				// when no long click happened.
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					actionBehavior.performAction(actionBehavior.longClickBusId,
							actionBehavior.touchMsgId, false, 0, false, 0, false,
							null, actionBehavior.disableOnLongClick);
				}
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		boolean res = super.performClick();
		actionBehavior.onClick(this);
		return res;
	}

	@Override
	public final boolean performLongClick() {
		super.performLongClick();
		actionBehavior.onLongClick(this);
		// Always reports the long click as handled.
		return true;
	}

	@Override
	public final void setPressed(boolean pressed) {
		if (!pressed) {
			isPressed(); // dummy
		}
		super.setPressed(pressed);
	}

	@Override
	public final void setVisibility(int visibility) {
		requestedVisibility = visibility;
		// While hidden, the requested value is only stored and is applied by setHidden(false).
		if (hiddenByBehavior) {
			super.setVisibility(GONE);
		} else {
			super.setVisibility(visibility);
		}
	}
}
