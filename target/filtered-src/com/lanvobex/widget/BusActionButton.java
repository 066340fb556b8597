package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.BusIdAware;

public class BusActionButton extends FastButton implements BusIdAware {
	@NonNull protected final BusActionBehavior behavior;
	@Nullable protected final BusDisabledForStateBehavior stateBehavior; // mostly null

	public BusActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// Listeners are not attached; performClick and performLongClick forward to the behavior
		// instead.
		behavior = new BusActionBehavior(context, attrs, defStyleAttr, defStyleRes, this, false);
		// The disable-for-state behavior is only created when its attribute is set.
		if (behavior.mHasBusDisable) {
			stateBehavior = new BusDisabledForStateBehavior(context, attrs, defStyleAttr, defStyleRes, this, false);
		} else {
			stateBehavior = null;
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		BusDisabledForStateBehavior stateBehavior = this.stateBehavior;
		if (stateBehavior != null) stateBehavior.onViewAttachedToWindow(this);
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BusDisabledForStateBehavior stateBehavior = this.stateBehavior;
		if (stateBehavior != null) stateBehavior.onViewDetachedFromWindow(this);
	}

	/**
	 * The bus action runs after the normal click handling whether or not it was handled; the
	 * return value reflects only super.
	 */
	@Override public boolean performClick() {
		final boolean handled = super.performClick();
		behavior.onClick(this);
		return handled;
	}

	/**
	 * The long click always counts as handled, because the behavior returns true.
	 */
	@Override public boolean performLongClick() {
		super.performLongClick();
		return behavior.onLongClick(this);
	}

	@Override public void setPressed(boolean pressed) {
		if (pressed || !isPressed()) {
			super.setPressed(pressed);
		} else {
			super.setPressed(pressed);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// The behavior sees every touch first so it can drive click repeating.
		behavior.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	public int getMsgBusId() {
		return behavior.getMsgBusId();
	}

	@Override public void setMsgBusId(int msgBusId) {
		behavior.setMsgBusId(msgBusId);
	}

	/**
	 * Sets the string argument sent with the bus message.
	 */
	public void setStringArg(@Nullable String string) {
		behavior.setStringArg(string);
	}
}
