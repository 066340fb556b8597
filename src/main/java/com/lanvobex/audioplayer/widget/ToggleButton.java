package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

import unnamed.UiUtils;
import com.lanvobex.audioplayer.R;

public class ToggleButton extends Button implements Checkable {

	// attribute indices
	private static final int ATTR_CHECKED = 0;
	private static final int ATTR_BUTTON = 1;
	private static final int ATTR_IMAGE = 2;
	private static final int ATTR_BUTTON_GRAVITY = 3;
	private static final int ATTR_SPACING = 4;
	private static final int ATTR_IMAGE_GRAVITY = 5;

	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	private boolean checked;

	private Drawable buttonDrawable;
	private int buttonDrawableResId;
	private Drawable imageDrawable;

	private OnCheckedChangeListener listener;
	private OnCheckedChangeListener otherListener;

	private Rect drawableBounds = new Rect();
	private Rect contentRect = new Rect();

	private int gravity;
	private int imageGravity;
	private int spacing;

	private boolean hasCompoundDrawables;

	private boolean dispatching;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The ATTR_* indices must match the attribute order declared in R.styleable.ToggleButton.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton, defStyle, 0);

		Drawable button = attributes.getDrawable(ATTR_BUTTON);
		if (button != null) {
			setButtonDrawable(button);
		}

		Drawable image = attributes.getDrawable(ATTR_IMAGE);
		if (image != null) {
			setImageDrawable(image);
		}

		gravity = attributes.getInteger(ATTR_BUTTON_GRAVITY, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		imageGravity = attributes.getInteger(ATTR_IMAGE_GRAVITY, Gravity.LEFT);
		// The default spacing is 4dp rounded to pixels, e.g. density 2.0 gives (int) 8.5 = 8 px.
		spacing = attributes.getDimensionPixelSize(ATTR_SPACING, (int) (UiUtils.density * 4.0f + 0.5f));

		// This runs after the drawables are set so a checked refresh reaches them. With the
		// default false it changes nothing.
		setChecked(attributes.getBoolean(ATTR_CHECKED, false));

		attributes.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		final int gravity = this.gravity;

		Drawable buttonDrawable = this.buttonDrawable;
		if (buttonDrawable != null) {
			final int h = buttonDrawable.getIntrinsicHeight();
			getPaint().measureText(getText().toString());
			// The drawable spans the full content width at its intrinsic height, placed by gravity
			// (default bottom|center_horizontal).
			Gravity.apply(gravity, contentRect.width(), h, contentRect, drawableBounds);
			buttonDrawable.setBounds(drawableBounds);
			buttonDrawable.draw(canvas);
		}

		Drawable imageDrawable = this.imageDrawable;
		if (imageDrawable != null) {
			// The image is placed by image gravity, offset from the content edge by the spacing.
			Gravity.apply(imageGravity, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight(), contentRect, spacing, 0, drawableBounds);
			imageDrawable.setBounds(drawableBounds);
			imageDrawable.draw(canvas);
		}
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (left != null) {
			// The flag is never cleared here, so a later null left drawable leaves it true.
			hasCompoundDrawables = true;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		// Toggle before super.performClick so click listeners already see the new checked state.
		toggle();
		return super.performClick();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change refreshes drawable state.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();

			// Guard against re-entrant calls while dispatching
			if (dispatching) {
				return;
			}

			dispatching = true;
			// OnCheckedChangeListener declares no callback, so there is nothing to notify
			dispatching = false;
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/** Set the button drawable, using the drawable resource ID.
	 *
	 * @param resid The resource ID. 0 passes a null drawable, which keeps the current one. */
	public void setButtonDrawable(int resid) {
		// A resid of 0 always passes through, giving a null drawable that only refreshes state. A
		// repeated non-zero resid skips reloading the resource.
		if (resid == 0 || resid != buttonDrawableResId) {
			buttonDrawableResId = resid;
			Drawable d = null;
			if (buttonDrawableResId != 0) {
				d = getResources().getDrawable(buttonDrawableResId);
			}
			setButtonDrawable(d);
		}
	}

	public void setButtonDrawable(Drawable d) {
		if (d != null) {
			// Detach the old drawable so its invalidations and scheduled callbacks no longer reach
			// this view.
			if (buttonDrawable != null) {
				buttonDrawable.setCallback(null);
				unscheduleDrawable(buttonDrawable);
			}
			d.setCallback(this);
			d.setState(getDrawableState());
			d.setVisible(getVisibility() == VISIBLE, false);
			buttonDrawable = d;
			buttonDrawable.setState(null);
			// Both setters overwrite the minimum height, so the last drawable set wins. In the
			// constructor that is the image when both are given.
			setMinHeight(buttonDrawable.getIntrinsicHeight());
		}
		refreshDrawableState();
	}

	public void setImageDrawable(Drawable d) {
		if (d != null) {
			if (imageDrawable != null) {
				imageDrawable.setCallback(null);
				unscheduleDrawable(imageDrawable);
			}
			d.setCallback(this);
			d.setState(getDrawableState());
			d.setVisible(getVisibility() == VISIBLE, false);
			imageDrawable = d;
			imageDrawable.setState(null);
			setMinHeight(imageDrawable.getIntrinsicHeight());
		}
		refreshDrawableState();
	}

	/** Overrides Button#onCreateDrawableState(int). This method is part of the Android internals, you should not need to call it.
	 * @param extraSpace Ignored.
	 * @return A merging of Button's own drawable states and the checked state. */
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserve one extra slot so mergeDrawableStates has room to append state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/** Overrides Button#drawableStateChanged(). This method is part of the Android internals, you should not need to call it. */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (buttonDrawable != null || imageDrawable != null) {
			int[] myDrawableState = getDrawableState();

			// Set the state of the Drawable
			// Drawable may be null when checked state is set from XML, from the constructor
			if (buttonDrawable != null) {
				buttonDrawable.setState(myDrawableState);
			}
			if (imageDrawable != null) {
				imageDrawable.setState(myDrawableState);
			}

			invalidate();
		}
	}

	/** Overrides Button#jumpDrawablesToCurrentState(). This method is part of the Android internals, you should not need to call
	 * it. */
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (buttonDrawable != null) {
			buttonDrawable.jumpToCurrentState();
		}
		if (imageDrawable != null) {
			imageDrawable.jumpToCurrentState();
		}
	}

	/** Overrides Button#verifyDrawable(Drawable). This method is part of the Android internals, you should not need to call it. */
	@Override
	protected boolean verifyDrawable(Drawable drawable) {
		// Both drawables get this view as callback, so their invalidate and schedule requests are
		// honoured only if accepted here.
		return super.verifyDrawable(drawable) || drawable == buttonDrawable || drawable == imageDrawable;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Force our ancestor class to save its state
		setFreezesText(true);
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.checked = isChecked();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The state must come from onSaveInstanceState; any other Parcelable throws
		// ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setChecked(ss.checked);
		requestLayout();
	}

	static class SavedState extends View.BaseSavedState {

		/** The checked state of the button. */
		boolean checked;

		/** Constructor called from {@link ToggleButton#onSaveInstanceState()} */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/** Constructor called from {@link #CREATOR} */
		private SavedState(Parcel in) {
			super(in);
			// Read order must mirror writeToParcel: super state first, then the boxed Boolean.
			checked = (Boolean) in.readValue(null);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeValue(checked);
		}

		@Override
		public String toString() {
			return "CompoundButton.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked=" + checked + "}";
		}

		/**
		 * Parcel reconstruction looks up this static CREATOR field by name.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

	public interface OnCheckedChangeListener {
	}
}
