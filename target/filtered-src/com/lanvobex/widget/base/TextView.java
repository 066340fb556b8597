package com.lanvobex.widget.base;

import internal.TextStyleUtils;
import internal.UsbFormatUtils;
import internal.ViewHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * These overrides can run from the superclass constructor, before this class's constructor body,
 * so each one creates m on first use. Failures from the delegate are logged and never thrown to
 * the caller.
 */
@RemoteViews.RemoteView
@SuppressLint("AppCompatCustomView")
public class TextView extends android.widget.TextView {
	public ViewHelper m;

	public TextView(Context context) {
		super(context);
		// Uses the platform default style attribute and no style resource, like the other
		// constructors that lack them.
		initAttributes(context, null, android.R.attr.textViewStyle, 0);
	}

	@Override
	public final void setAllCaps(boolean allCaps) {
		super.setAllCaps(allCaps);
		try {
			if (m == null) m = new ViewHelper(this, true);
			((UsbFormatUtils) m.delegate).applyAllCaps(allCaps);
		} catch (Throwable th) {
			Log.e("base.TextView", th.getMessage(), null);
		}
	}

	@Override public final void setFilters(InputFilter[] filters) {
		try {
			if (m == null) m = new ViewHelper(this, true);
			// If applyFilters throws, the original filters are still passed on below.
			filters = ((UsbFormatUtils) m.delegate).applyFilters(filters);
		} catch (Throwable th) {
			Log.e("base.TextView", th.getMessage(), null);
		}
		super.setFilters(filters);
	}

	public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		try {
			// Below API 26 the legacy style path is used; from 26 on, applyStyle.
			if (Build.VERSION.SDK_INT < 26) {
				TextStyleUtils.applyStyleLegacy(this, context, attrs, defStyleAttr, defStyleRes);
			} else {
				TextStyleUtils.applyStyle(this, context, attrs, defStyleAttr, defStyleRes);
			}
		} catch (Throwable th) {
			Log.e("base.TextView", th.getMessage(), null);
		}

		// This is a separate try so refresh still runs when style application has failed.
		try {
			if (m == null) m = new ViewHelper(this, true);
			((UsbFormatUtils) m.delegate).refresh();
		} catch (Throwable th) {
			Log.e("base.TextView", th.getMessage(), null);
		}
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, android.R.attr.textViewStyle, 0);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle, 0);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initAttributes(context, attrs, defStyle, defStyleRes);
	}
}
