/*
 * A text-view button that plays its own click sound or long-press haptic when no listener handled
 * the event and can drop its pressed state after each click. It reads three flags from styled
 * attributes in the constructor. A shared ClickHelper can consume clicks unless nativeClickOnly is
 * set. When layoutOnEnabledChange is set, enabling or disabling triggers a relayout, and a
 * disabled button reports an empty state.
 */
package com.lanvobex.widget.base;

import support.AttrReader;
import common.ClickHelper;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;

public class FastButton extends FastTextView {

	/**
	 * Both flags are fixed at construction from BUTTON_ATTRS indexes 0 and 2, and both default to
	 * false.
	 */
	public final boolean keepPressedState, layoutOnEnabledChange;
	public boolean nativeClickOnly;

	public FastButton(Context context) {
		this(context, null, 0, 0);
	}

	public FastButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.BUTTON_ATTRS, defStyleAttr, defStyleRes);
        keepPressedState = a.getBoolean(0, false);
        nativeClickOnly = a.getBoolean(1, false);
        layoutOnEnabledChange = a.getBoolean(2, false);
        a.recycle();
	}

	@Override
	public final void drawableHotspotChanged(float x, float y) {
		// If there is no touch listeners/state, don't show the ripple
		if( isClickable() || isLongClickable() ) super.drawableHotspotChanged(x, y);
	}

	@Override public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		jumpDrawablesToCurrentState();
	}

	@Override public boolean performClick() {
		boolean result = super.performClick();
		if( !result ) playSoundEffect(SoundEffectConstants.CLICK);
		// Unless keepPressedState is set, the pressed look is cleared at once and drawables skip
		// their state animation.
		if( !keepPressedState ) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		// When nativeClickOnly is true the expression short-circuits, so ClickHelper never sees
		// the click and the method reports true.
		return nativeClickOnly || ClickHelper.consumeClick(this) || result;
	}

	@Override public boolean performLongClick() {
		boolean result = super.performLongClick();

		// Haptic feedback is produced only when no long-click listener returned true.
		if( !result ) AttrReader.performHaptic(this, HapticFeedbackConstants.LONG_PRESS);
		if( !keepPressedState ) {
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		return nativeClickOnly || ClickHelper.consumeLongClick(this) || result;
	}

	@Override public final boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		final boolean result = super.requestFocus(direction, previouslyFocusedRect);
		jumpDrawablesToCurrentState();
		return result;
	}

	/** Whether an enabled change asks for a layout; a subclass may decide it otherwise. */
	public boolean layoutOnEnabledChange() {
		return layoutOnEnabledChange;
	}

	/**
	 * When the flag is off, the call is passed straight through. Otherwise a layout is requested
	 * only if the enabled value actually changed, so repeated setEnabled(false) calls cost
	 * nothing.
	 */
	@Override public void setEnabled(boolean enabled) {
		if( !layoutOnEnabledChange() ) {
			super.setEnabled(enabled);
			return;
		}
		final boolean wasEnabled = isEnabled();
		super.setEnabled(enabled);
		if( wasEnabled != isEnabled()) requestLayout();
	}

	/**
	 * A disabled button counts as empty only when layoutOnEnabledChange applies; otherwise the
	 * superclass isEmptyText field decides.
	 */
	@Override public boolean isEmptyState() {
		if( layoutOnEnabledChange() && !isEnabled()) return true; // Disabled items are laid out as empty
		return isEmptyText;
	}
}
