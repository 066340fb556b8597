/*
 * Checkbox without text: a plain view that draws one button drawable, optionally tinted, stretched
 * to its padded bounds. The checked flag reaches the drawable through onCreateDrawableState and
 * drawableStateChanged. Size, bounds, visibility and hotspot are also passed from the view to the
 * drawable. updatingDrawable suppresses drawable invalidations during construction and
 * re-bounding, and setVisibilityAnimated fades visibility changes through a ViewAlphaState created
 * on first use.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;
import unnamed.ColorStateLists;
import unnamed.UiUtils;
import unnamed.ViewAlphaState;

public class FastCheckBoxOnly extends View implements Checkable {
	@Nullable
	private Drawable buttonDrawable;
	private boolean checked;
	private boolean notifying;
	/**
	 * While true, invalidateDrawable calls are ignored.
	 */
	private boolean updatingDrawable;

	private int viewWidth;
	private int viewHeight;
	/**
	 * Set by the first onLayout; until then, bounds are left to onLayout rather than set in
	 * setButtonDrawable.
	 */
	private boolean laidOut;

	@Nullable
	private ViewAlphaState visibilityAnimator;

	@Nullable
	private ColorStateList buttonTint;

	/**
	 * Also merged by FastCheckBox.
	 */
	static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	public FastCheckBoxOnly(@NonNull final Context context, @Nullable final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FastCheckBoxOnly(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.q, defStyleAttr, 0);

		updatingDrawable = true; // don't invalidate on replacing drawable
		// Tint is set before the drawable so setButtonDrawable can mutate and tint the new
		// drawable in one pass. The styled attributes are index 2 for tint, 1 for the drawable and
		// 0 for checked.
		setButtonTint(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(2) : ColorStateLists.getColorStateList(context, a, 2));
		setButtonDrawable(a.getDrawable(1));

		setChecked(a.getBoolean(0, false));
		updatingDrawable = false;

		a.recycle();
	}

	@Override
	public boolean hasOverlappingRendering() {
		// Lets alpha, as during fade animations, be applied directly without an offscreen buffer.
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		if( visibilityAnimator != null ){
			visibilityAnimator.detach();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Updates only the flag and drawable state; no listener is called.
	 */
	@Override
	public void setChecked(final boolean val) {
		if( val != checked ){
			checked = val;
			refreshDrawableState();

			if( !notifying ){
				notifying = false;
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		// Toggled before the platform click so listeners see the new state.
		toggle();

		final boolean ret = super.performClick();
		if( !ret ){
			playSoundEffect(SoundEffectConstants.CLICK);
		}

		ClickActions.ClickListener.getClickHandler(this);
		return ret;
	}

	public void setButtonDrawable(@Nullable final Drawable d) {
		if( d != buttonDrawable ){
			if( buttonDrawable != null ){
				// The old drawable is detached and its scheduled callbacks removed, so it can no
				// longer invalidate or animate this view.
				buttonDrawable.setCallback(null);
				unscheduleDrawable(buttonDrawable);
			}

			buttonDrawable = d;
			if( d != null ){
				d.setCallback(this);
				if( buttonTint != null ){
					// Mutated so tinting does not change other drawables that share the same
					// resource state.
					d.mutate();
				}
				if( d.isStateful() ){
					d.setState(getDrawableState());
				}
				// Starts visible only when this view is VISIBLE; restart false keeps its animation
				// from restarting.
				d.setVisible(getVisibility() == VISIBLE, false);
				if( buttonTint != null ){
					applyTint();
				}
			}

			// After the first layout, onLayout only re-bounds on a size change, so a replacement
			// drawable gets the padded bounds here. A layout is requested because its intrinsic
			// size may differ.
			if( laidOut ){
				if( d != null ){
					d.setBounds(getPaddingLeft(), getPaddingTop(), viewWidth - getPaddingRight(), viewHeight - getPaddingBottom());
				}
				requestLayout();
				invalidate();
			}
		}
	}

	public void setButtonTint(@Nullable final ColorStateList tint) {
		if( buttonTint != tint ){
			buttonTint = tint;
			if( tint != null && buttonDrawable != null ){
				buttonDrawable.mutate();
			}

			// A null tint still reaches applyTint, which clears the tint list on the current
			// drawable.
			applyTint();
		}
	}

	private void applyTint() {
		if( buttonDrawable != null ){
			buttonDrawable.setTintList(buttonTint);

			if( buttonDrawable.isStateful() ){
				// State is reapplied so the tint color for the current state is picked.
				buttonDrawable.setState(getDrawableState());
			}
		}
	}

	@Override
	protected int[] onCreateDrawableState(final int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if( checked ){
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}
		return drawableState;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if( buttonDrawable != null && buttonDrawable.isStateful() ){
			buttonDrawable.setState(getDrawableState());
		}
	}

	@Override
	public void drawableHotspotChanged(final float x, final float y) {
		super.drawableHotspotChanged(x, y);

		if( buttonDrawable != null ){
			buttonDrawable.setHotspot(x, y);
		}
	}

	@Override
	public void invalidateDrawable(final @NonNull Drawable dr) {
		if( !updatingDrawable ){
			super.invalidateDrawable(dr);
		}
	}

	@Override
	protected boolean verifyDrawable(final @NonNull Drawable who) {
		// Needed so the platform accepts invalidation and scheduling callbacks from the button
		// drawable.
		return super.verifyDrawable(who) || who == buttonDrawable;
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();

		if( buttonDrawable != null ){
			UiUtils.jumpToCurrentStateRecursive(buttonDrawable);
		}
	}

	@Override
	protected void onVisibilityChanged(final @NonNull View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Example: if an ancestor becomes INVISIBLE while this view stays VISIBLE, the drawable is
		// made invisible.
		final boolean isVisible = visibility == VISIBLE && getVisibility() == VISIBLE;

		if( buttonDrawable != null ){
			buttonDrawable.setVisible(isVisible, false);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		int height = getSuggestedMinimumHeight();

		if( buttonDrawable != null ) {
			final int intrinsicWidth = buttonDrawable.getIntrinsicWidth();
			final int intrinsicHeight = buttonDrawable.getIntrinsicHeight();
			// Example: a 32x32 drawable with 8 px padding on every side wants 48x48, or the
			// suggested minimum if that is larger.
			width = Math.max(intrinsicWidth + getPaddingLeft() + getPaddingRight(), width);
			height = Math.max(intrinsicHeight + getPaddingBottom() + getPaddingTop(), height);
		}

		setMeasuredDimension(measureDimension(width, widthMeasureSpec), measureDimension(height, heightMeasureSpec));
	}

	private static int measureDimension(final int defaultSize, final int measureSpec) {
		int result = defaultSize;

		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		// Continuing the example, a desired 48 gives 48 under UNSPECIFIED, 40 under AT_MOST 40 and
		// 60 under EXACTLY 60; no too-small state is reported.
		switch( specMode ){
			case MeasureSpec.UNSPECIFIED:{
				result = defaultSize;
				break;
			} case MeasureSpec.AT_MOST:{
				result = defaultSize < specSize ? defaultSize : specSize;
				break;
			} default:{ // EXACTLY
				result = specSize;
			}
		}

		return result;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		// Skips unchanged relayouts; the first layout always sets size and bounds.
		if( changed || !laidOut ){
			laidOut = true;
			viewWidth = right - left;
			viewHeight = bottom - top;

			if( buttonDrawable != null ){
				updatingDrawable = true; // disables invalidate in setBounds
				// The drawable fills the padded box: a 48 px wide view with 8 px padding gives
				// left 8 and right 40.
				buttonDrawable.setBounds(getPaddingLeft(), getPaddingTop(), viewWidth - getPaddingRight(), viewHeight - getPaddingBottom());
				updatingDrawable = false;
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if( buttonDrawable != null ){
			buttonDrawable.draw(canvas);
		}
	}

	@Override
	public void setVisibility(final int val) {
		if( visibilityAnimator != null ){
			visibilityAnimator.cancel();
		}

		super.setVisibility(val);
	}

	public void setVisibilityAnimated(final int val, final int duration) {
		if( duration != 0 ){
			final int oldVisibility = getVisibility();
			final boolean isOldVisible = oldVisibility == VISIBLE;
			final boolean isNewVisible = val == VISIBLE;

			if( isOldVisible != isNewVisible ){
				ViewAlphaState vas = visibilityAnimator;
				if( vas == null ){
					visibilityAnimator = vas = new ViewAlphaState(this);
				} else {
					vas.cancel();
				}

				vas.visibility = val;
				if( !isOldVisible ){ // gone -> visible
					setAlpha(0f);
					setVisibility(VISIBLE);
					// Only a GONE view needs its parent laid out again, since an INVISIBLE view
					// kept its space.
					if( oldVisibility == GONE ){
						UiUtils.relayoutInPlace(((View )getParent()));
					}
				} else {
					setAlpha(1f);
				}

				vas.animate(duration, !isOldVisible);
				return;
			}
		}

		// skip animation here
		setVisibility(val);
	}
}
