/*
 * A plain checkbox view with no label that draws a single button drawable and supports an optional
 * third "unknown" state. The constructor reads the tint, drawable, tri-state flag and initial
 * check from styled attributes. checkedState feeds onCreateDrawableState, and the drawable follows
 * it through drawableStateChanged. Clicks cycle the state through toggle, and with tri-state
 * enabled a long click sets it to unknown. setVisibilityAnimated fades visibility changes with a
 * shared FadeAnimator. setVisibility and detaching from the window cancel that animator.
 */
package com.lanvobex.widget.base;

import support.AttrReader;
import common.ClickHelper;
import support.ColorResolver;
import support.FadeAnimator;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.utils.AUtils;

public class FastCheckBoxOnly extends NonOverlappingView implements Checkable {

	/**
	 * State value 2 is the third state; 0 and 1 are unchecked and checked.
	 */
	private static final int CHECKED_UNKNOWN = 2;

	public ColorStateList tintList;
	public Drawable buttonDrawable;
	public int checkedState; //1 means checked, 0 not checked, 2 means null/unknown (tri-state)
	/**
	 * laidOut becomes true on the first onLayout. While suppressInvalidate is true,
	 * invalidateDrawable calls from the drawable are ignored.
	 */
	public boolean laidOut, triStateEnabled, suppressInvalidate;
	public FadeAnimator visibilityAnimator;

	public FastCheckBoxOnly(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FastCheckBoxOnly(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CHECK_BOX_ATTRS, defStyleAttr, defStyleRes);
		final Drawable d;
		// Invalidations are muted while the drawable is configured in the constructor and are
		// turned back on before the method returns.
		suppressInvalidate = true;
		{
			final ColorStateList tintList;
			// From API 23 the platform resolves the color list directly; older levels go through
			// ColorResolver.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) tintList = a.getColorStateList(2);
			else tintList = ColorResolver.resolveColorStateList(2, context, a);

			// In the constructor, buttonDrawable is still null here, so this block only stores the
			// tint; the drawable is tinted in the next block.
			if( this.tintList != tintList ) {
				this.tintList = tintList;
				if( tintList != null && buttonDrawable != null ) buttonDrawable.mutate();
				if( buttonDrawable != null ) {
					buttonDrawable.setTintList(this.tintList);
					if( buttonDrawable.isStateful() ) buttonDrawable.setState(getDrawableState());
				}
			}
		}
		{
			d = a.getDrawable(1);

			// The old drawable is detached before it is replaced so that it stops calling back
			// into this view.
			if( d != buttonDrawable ) {
				if( buttonDrawable != null ) {
					buttonDrawable.setCallback(null);
					unscheduleDrawable(buttonDrawable);
				}

				buttonDrawable = d;

				if( buttonDrawable != null ) {
					buttonDrawable.setCallback(this);

					// mutate() runs before tinting so that the tint does not change other users of
					// the same drawable resource.
					if( tintList != null ) buttonDrawable.mutate();
					if( buttonDrawable.isStateful() ) buttonDrawable.setState(getDrawableState());
					buttonDrawable.setVisible(getVisibility() == View.VISIBLE, false);
					if( tintList != null ) {
						buttonDrawable.setTintList(tintList);
						if( buttonDrawable.isStateful() ) buttonDrawable.setState(getDrawableState());
					}
				}

				// laidOut is still false during construction, so no layout request is made from
				// here.
				if( laidOut ) {
					requestLayout();
					invalidate();
				}
			}
		}
		// Tri-state mode needs long clicks, because a long click is what sets the unknown state.
		if( a.getBoolean(3, false)) {
			triStateEnabled = true;
			setLongClickable(true);
		}

		setChecked(a.getBoolean(0, false));

		suppressInvalidate = false;
		a.recycle();
	}

	/**
	 * A duration of 0, or a change that keeps the view visible or keeps it hidden, sets visibility
	 * at once without animating.
	 */
	public final void setVisibilityAnimated(final int visibility, int duration) {
		if( duration == 0 ) {
			setVisibility(visibility);
			return;
		}
		final int oldVisibility = getVisibility();
		final boolean visible = oldVisibility == View.VISIBLE;
		final boolean visAfter = visibility == VISIBLE;
		if( visible != visAfter ) {
			FadeAnimator a = visibilityAnimator;
			if(a == null ) a = visibilityAnimator = new FadeAnimator(this);
			else a.cancel();
			a.targetVisibility = visibility;
			// A hidden view is made visible at alpha 0 so that it can be measured and laid out
			// while it fades in.
			if( !visible ) { // Set visible for layouting etc
				setAlpha(0);
				setVisibility(View.VISIBLE);
				// The parent gets a layout request only when the view was GONE, since INVISIBLE
				// views already take space.
				if( oldVisibility == View.GONE ) AUtils.requestLayout((View)getParent());
			} else setAlpha(1);
			// The second argument is true when fading in. targetVisibility holds the visibility
			// that the animator should end on.
			a.start(duration, !visible);

		} else setVisibility(visibility);
	}

	@Override public final boolean isChecked() {
		return checkedState == 1;
	}

	@Override public final void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if( buttonDrawable != null ) buttonDrawable.setHotspot(x, y);
	}

	@Override public final int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		// The extra state slot holds state_checked for checked or state_last as the marker for
		// unknown; for unchecked it is left as allocated.
		if( checkedState == 1 ) drawableState[drawableState.length - 1] = android.R.attr.state_checked;
		else if( checkedState == CHECKED_UNKNOWN ) drawableState[drawableState.length - 1] = android.R.attr.state_last;
		return drawableState;
	}


	@Override public final void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if( buttonDrawable != null ) AUtils.jumpToCurrentState(buttonDrawable);
	}

	@Override public final void drawableStateChanged() {
		super.drawableStateChanged();
		if( buttonDrawable != null && buttonDrawable.isStateful() ) buttonDrawable.setState(getDrawableState());
	}

	@Override public final boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who) || who == buttonDrawable;
	}

	@Override public final void invalidateDrawable(Drawable drawable) {
		// This drops redraw requests that setBounds and setup would cause while the view is still
		// being configured.
		if( suppressInvalidate ) return;
		super.invalidateDrawable(drawable);
	}

	@Override public final void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The drawable counts as visible only when the changed ancestor and this view are both
		// VISIBLE.
		final boolean shown = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
		final Drawable buttonDrawable = this.buttonDrawable;
		if( buttonDrawable != null ) buttonDrawable.setVisible(shown, false);
	}

	@Override public final void setVisibility(int visibility) {
		// Any direct visibility change cancels a running fade so that the animator cannot override
		// it later.
		if( visibilityAnimator != null ) visibilityAnimator.cancel();
		super.setVisibility(visibility);
	}

	@Override public final void setChecked(boolean checked) {
		// A repeated call with the same value skips the drawable-state refresh.
		if( ( checked ? 1 : 0 ) != checkedState ) {
			checkedState = checked ? 1 : 0;
			refreshDrawableState();
		}
	}

	@Override public final void onDetachedFromWindow() {
		final FadeAnimator a = visibilityAnimator;
		// Detaching ends any fade immediately so that the animator does not outlive the window.
		if( a != null ) a.cancel(/* unset */true, /* end */true);

		super.onDetachedFromWindow();
	}

	/**
	 * @param state 0 = unchecked, 1 = checked, 2 = unknown
	 */
	public final void setCheckedState(int state) {
		// Values outside 0..2 throw, so checkedState stays within the three known states.
		if( state < 0 || state > CHECKED_UNKNOWN )
			// Prevent from setting invalid state
			throw new IllegalArgumentException("checkedState=" + state);

		if( state != checkedState ) {
			checkedState = state;

			refreshDrawableState();
		}
	}

	@Override public final void toggle() {
		if( triStateEnabled ) {
			final int newState;
			// With tri-state enabled, the cycle is 1 to 2, 2 to 0, then 0 (or any other value) to
			// 1. Without it, the state flips between checked and unchecked, so unknown becomes
			// checked.
			switch( checkedState ) {
				case 1:
					newState = CHECKED_UNKNOWN;
					break;
				case CHECKED_UNKNOWN:
					newState = 0;
					break;
				case 0:
				default:
					newState = 1;
					break;
			}
			setCheckedState(newState);
		} else setChecked(checkedState != 1);
	}

	@Override public final boolean performClick() {
		// The state is toggled before the superclass runs the click listener, so the listener
		// already sees the new state.
		toggle();

		final boolean result = super.performClick();
		if( !result ) playSoundEffect(SoundEffectConstants.CLICK);
		ClickHelper.consumeClick(this);
		return result;
	}

	@Override public final boolean performLongClick() {
		final boolean result = super.performLongClick();

		AttrReader.performHaptic(this, HapticFeedbackConstants.VIRTUAL_KEY);

		// A long click sets the unknown state only in tri-state mode, and ClickHelper can then
		// report the long click as handled.
		if( triStateEnabled ) {
			setCheckedState(CHECKED_UNKNOWN);
			if( ClickHelper.consumeLongClick(this) ) return true;
		}

		return result;
	}

	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = getSuggestedMinimumWidth();
		int measuredHeight = getSuggestedMinimumHeight();

		Drawable d = buttonDrawable;
		if( d != null ) {
			measuredWidth = Math.max(measuredWidth, d.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight());
			measuredHeight = Math.max(measuredHeight, d.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
		}

		int w;
		{
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			switch( MeasureSpec.getMode(widthMeasureSpec)) {
				case MeasureSpec.UNSPECIFIED:
					w = measuredWidth;
					break;
				case MeasureSpec.AT_MOST:
					// AT_MOST clamps the content size: with a 40px drawable, 8px padding on each
					// side and a 50px limit, the width is min(56, 50) = 50. EXACTLY uses the given
					// size.
					w = measuredWidth >= widthSize ? widthSize : measuredWidth;
					break;
				default:
					w = widthSize;
					break;
			}
		}
		int h;
		{
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			switch( MeasureSpec.getMode(heightMeasureSpec)) {
				case MeasureSpec.UNSPECIFIED:
					h = measuredHeight;
					break;
				case MeasureSpec.AT_MOST:
					h = measuredHeight >= heightSize ? heightSize : measuredHeight;
					break;
				default:
					h = heightSize;
					break;
			}
		}

		setMeasuredDimension(w, h);
	}

	@Override public final void onDraw(Canvas canvas) {
		final Drawable buttonDrawable = this.buttonDrawable;
		if( buttonDrawable != null ) buttonDrawable.draw(canvas);
	}

	@Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if( changed || !laidOut ) {
			laidOut = true;

			int w = right - left;
			int h = bottom - top;

			Drawable d = buttonDrawable;
			if( d != null ) {
				// Setting bounds here would otherwise request a redraw in the middle of layout.
				// Bounds are set again only on the first layout or when the size changes.
				suppressInvalidate = true;
				d.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
				suppressInvalidate = false;
			}
		}
	}
}
