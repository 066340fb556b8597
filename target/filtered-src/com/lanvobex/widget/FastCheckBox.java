package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;

/**
 * Text view with a checked state that adds state_checked to its drawable state.
 */
public class FastCheckBox extends FastTextView implements Checkable {
	/**
	 * Writing this field directly skips both the drawable refresh and the change callback.
	 */
	public boolean checked;

	private CheckedChangeListener checkedChangeListener;

	private boolean notifying;

	public FastCheckBox(final @NonNull Context context) {
		this(context, (AttributeSet )null);
	}

	public FastCheckBox(@NonNull final Context context, @Nullable final AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastCheckBox(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.p, defStyleAttr, defStyleRes);

		updatingState = true; // set while the initial checked state is applied
		setChecked(a.getBoolean(0, false));

		a.recycle();
		updatingState = false;
	}

	public void setOnCheckedChangeListener(final CheckedChangeListener listener) {
		checkedChangeListener = listener;
	}

	@Override
	public void setChecked(final boolean val) {
		setChecked(val, false);
	}

	/**
	 * isUserInput is true only from performClick. setChecked(boolean) and toggle pass false.
	 */
	public void setChecked(final boolean val, final boolean isUserInput) {
		if( val != checked ){
			checked = val;
			refreshDrawableState();

			if( !notifying ){ // Prevent re-entrant call
				notifying = true;
				// A nested change made from inside this hook updates the state but is not reported
				// again.
				onCheckedChanged(checked, isUserInput);
				notifying = false;
			}
		}
	}

	public void onCheckedChanged(final boolean isChecked, final boolean isUserInput) {
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		// The state toggles before the listeners run, so they see the new value.
		setChecked(!checked, true);
		final boolean ret = super.performClick();

		// The sound plays only when super did not report the click handled.
		if( !ret ){
			playSoundEffect(SoundEffectConstants.CLICK);
		}

		ClickActions.ClickListener.getClickHandler(this);
		return ret;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	public interface CheckedChangeListener {
	}

	@Override
	protected int[] onCreateDrawableState(final int extraSpace) {
		// Reserves one extra slot for the state_checked merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if( checked ){
			mergeDrawableStates(drawableState, FastCheckBoxOnly.CHECKED_STATE);
		}
		return drawableState;
	}
}
