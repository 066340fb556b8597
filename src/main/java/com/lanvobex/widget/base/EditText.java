/*
 * A text field that sends its key listener and input connection through an EditTextHelper, sizes
 * compound drawables from styled attributes and adds a drag listener. The constructors all call
 * initAttributes, which reads the attributes, applies tint on older API levels, re-applies the
 * drawables with the configured size and applies the text style. It then wraps the key listener
 * set up by the superclass. Later calls to setKeyListener and onCreateInputConnection create the
 * helper on demand and wrap what the superclass supplies. If wrapping throws, the error is logged
 * and the unwrapped object is used.
 */
package com.lanvobex.widget.base;

import support.DragListener;
import support.EditTextHelper;
import common.StyleableAttrs;
import support.TextStyleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * EditText:<LI>
 * input connection and key listener wrapping
 * <LI>compound drawable bounds setting (left, right, top, bottom)
 * <p/>
 */
@SuppressLint("AppCompatCustomView")
public class EditText extends android.widget.EditText {
	public static final int NONE = 0;

	/**
	 * Only setCompoundDrawablesWithIntrinsicBounds assigns these, so they stay null unless that
	 * method has been called, possibly during the superclass constructor.
	 */
	public Drawable leftDrawable, rightDrawable, topDrawable, bottomDrawable;
	// From EditText attrs
	public int drawableWidth;
	/**
	 * Both sizes are in pixels, and 0 means use the drawable's intrinsic size; only the left
	 * drawable uses them.
	 */
	public int drawableHeight;

	public EditTextHelper inputFilter;

	public EditText(Context context) {
		super(context);
		initAttributes(context, null, 0, 0);
	}

	/**
	 * The helper is created on first use, so this works even if the connection is requested before
	 * initAttributes wrapped the key listener.
	 */
	@Override public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection ic = super.onCreateInputConnection(outAttrs);
		try {
			if (inputFilter == null) inputFilter = new EditTextHelper(this, true);
			return inputFilter.wrapInputConnection(ic, outAttrs);
		} catch( Throwable e ) {
			Log.e("EditText", e.getMessage(), null);
		}
		return ic;
	}

	@Override public final void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		leftDrawable = left;
		rightDrawable = right;
		topDrawable = top;
		bottomDrawable = bottom;

		if( left != null ) {
			// The width and height fall back to intrinsic values separately: with drawableWidth
			// 24, drawableHeight 0 and a 48x48 drawable, the bounds become 0,0,24,48.
			left.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : left.getIntrinsicWidth(), drawableHeight > 0 ? drawableHeight : left.getIntrinsicHeight());
		}
		if( right != null ) right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
		if( top != null ) top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		if( bottom != null ) bottom.setBounds(0, 0, bottom.getIntrinsicWidth(), bottom.getIntrinsicHeight());

		setCompoundDrawables(left, top, right, bottom);
	}

	/**
	 * The passed listener is wrapped before it reaches the superclass; on failure the raw listener
	 * is installed instead.
	 */
	@Override public final void setKeyListener(KeyListener input) {
		try {
			if (inputFilter == null) inputFilter = new EditTextHelper(this, true);
			input = inputFilter.wrapKeyListener(input);
		} catch( Throwable e ) {
			Log.e("EditText", e.getMessage(), null);
		}
		super.setKeyListener(input);
	}

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}

	public EditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
		initAttributes(context, attrs, defStyle, 0);
	}

	public EditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	public final void initAttributes(final Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.EDIT_TEXT_ATTRS, defStyle, defStyleRes);
		drawableWidth = a.getDimensionPixelSize(1, 0);
		drawableHeight = a.getDimensionPixelSize(2, 0);
		// Tint from attribute 0 is applied by hand only up to API 22 and only to drawables already
		// set.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			final ColorStateList color = a.getColorStateList(0);
			if( color != null ) {
				if( leftDrawable != null ) leftDrawable.setTintList(color);
				if( topDrawable != null ) topDrawable.setTintList(color);
				if( rightDrawable != null ) rightDrawable.setTintList(color);
				if( bottomDrawable != null ) bottomDrawable.setTintList(color);
			}
		}

		// Drawables set during the superclass constructor got their bounds while drawableWidth and
		// drawableHeight were still 0, so they are set again now that the sizes are known.
		if( leftDrawable != null && (drawableWidth > 0 || drawableHeight > 0) )
			setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) TextStyleUtils.applyLegacyTextStyle(this, context, attrs, defStyle, defStyleRes);
		else TextStyleUtils.applyTextStyle(this, context, attrs, defStyle, defStyleRes);
		// Wrap the key listener set up from the attributes
		try {
			if (inputFilter == null) inputFilter = new EditTextHelper(this, true);
			// This wraps the listener that the superclass created from the XML attributes.
			super.setKeyListener(inputFilter.wrapKeyListener(getKeyListener()));
		} catch( Throwable e ) {
			Log.e("EditText", e.getMessage(), null);
		}
		setOnDragListener(new DragListener());
		// The TypedArray is recycled last because the tint and size values above are read from it.
		a.recycle();
	}
}
