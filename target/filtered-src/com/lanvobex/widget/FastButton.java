package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;

/**
 * Allows to be focused, clicked etc
 */
public class FastButton extends FastTextView {
	/**
	 * stayPressed keeps the pressed state after a click. alwaysHandlesClick makes clicks and long
	 * clicks always report handled.
	 */
	private boolean stayPressed;
	protected boolean alwaysHandlesClick;

	public FastButton(final @NonNull Context context, final @Nullable AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastButton(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.o, defStyleAttr, defStyleRes);
		stayPressed = a.getBoolean(0, false);
		alwaysHandlesClick = a.getBoolean(1, false);
		a.recycle();
	}

	@Override
	protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// Jumps the drawables so that a focus change shows the new state without an animated
		// transition.
		jumpDrawablesToCurrentState();
	}

	@Override
	public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
		final boolean ret = super.requestFocus(direction, previouslyFocusedRect);

		jumpDrawablesToCurrentState();

		return ret;
	}

	@Override
	public void drawableHotspotChanged(final float x, final float y) {
		if( isClickable() || isLongClickable() ){ // no pressed hotspot for views that can't be clicked
			super.drawableHotspotChanged(x, y);
		}
	}

	@Override
	public boolean performClick() {
		boolean ret = false;

		if( !hasOnClickListeners() ){ // ClickListener.performClick will do playSoundEffect
			playSoundEffect(SoundEffectConstants.CLICK);
		}

		ret |= super.performClick();

		// Unless stayPressed is set, the pressed state is cleared right after the click, without
		// animation.
		if( !stayPressed ){
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		// Reported handled when forced, when a ClickActions click handler is registered, or when
		// the platform handled the click.
		return alwaysHandlesClick || ClickActions.ClickListener.getClickHandler(this) != null || ret;
	}

	@Override
	public boolean performLongClick() {
		// Haptic feedback fires before the listeners run, even if none of them handles the long
		// click.
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		final boolean ret = super.performLongClick();

		if( !stayPressed ){
			setPressed(false);
			jumpDrawablesToCurrentState();
		}

		return alwaysHandlesClick || ClickActions.ClickListener.getLongClickHandler(this) != null || ret;
	}
}
