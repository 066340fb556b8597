/*
 * EditText whose left compound drawable can be drawn at a size set by two styled attributes
 * instead of its intrinsic size. setCompoundDrawablesWithIntrinsicBounds stores all four drawables
 * and gives each one bounds. The constructor reads the sizes after the platform constructor has
 * run, then reapplies the stored drawables so the left one picks the sizes up.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.Nullable;

public class EditText extends android.widget.EditText {
	/**
	 * Target size in pixels; 0 keeps the intrinsic dimension. It is still 0 while the super
	 * constructor runs.
	 */
	private int drawableWidth;
	private int drawableHeight;
	/**
	 * Kept so the constructor can apply them again; they have no initializer, so values stored
	 * during the super constructor are not reset afterwards.
	 */
	private Drawable leftDrawable;
	private Drawable rightDrawable;
	private Drawable topDrawable;
	private Drawable bottomDrawable;

	public EditText(final Context context) {
		this(context, null, android.R.attr.editTextStyle, 0);
	}

	public EditText(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle, 0);
	}

	public EditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public EditText(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.l, defStyleAttr, 0);
		drawableWidth = a.getDimensionPixelSize(0, 0);
		drawableHeight = a.getDimensionPixelSize(1, 0);

		a.recycle();

		// Drawables set during the super constructor were bounded before the icon size was known, so apply them again
		if( leftDrawable != null && (drawableWidth > 0 || drawableHeight > 0) ){
			// Only the left drawable is resized, so the drawables are reapplied only when one
			// exists and at least one size is set.
			setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
		}
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(final @Nullable Drawable leftDrawable, final @Nullable Drawable topDrawable,
			final @Nullable Drawable rightDrawable, final @Nullable Drawable bottomDrawable) {
		this.leftDrawable = leftDrawable;
		this.rightDrawable = rightDrawable;
		this.topDrawable = topDrawable;
		this.bottomDrawable = bottomDrawable;

		if( leftDrawable != null ){
			// Each dimension falls back on its own: with width 24 and height 0, a 48x48 icon gets
			// bounds 0,0,24,48.
			leftDrawable.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : leftDrawable.getIntrinsicWidth(),
					drawableHeight > 0 ? drawableHeight : leftDrawable.getIntrinsicHeight());
		}
		if( rightDrawable != null ){
			rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
		}
		if( topDrawable != null ){
			topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
		}
		if( bottomDrawable != null ){
			bottomDrawable.setBounds(0, 0, bottomDrawable.getIntrinsicWidth(), bottomDrawable.getIntrinsicHeight());
		}

		// setCompoundDrawables uses the bounds just set instead of recomputing them from intrinsic
		// sizes.
		setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
	}

}
