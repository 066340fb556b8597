package com.lanvobex.audioplayer.widgetpackcommon.util;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class MarqueeCheckBox extends CheckBox {
	public MarqueeCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setupMarquee();
	}

	public MarqueeCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setupMarquee();
	}

	public MarqueeCheckBox(final Context context) {
		super(context);
		setupMarquee();
	}

	/**
	 * A marquee scrolls only on a single line; the view is also made focusable and is selected
	 * once attached.
	 */
	private void setupMarquee() {
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}
		setSingleLine(true);
		setFocusableInTouchMode(true);
		setFreezesText(true);
		// -1 repeats the marquee forever.
		setMarqueeRepeatLimit(-1);
		setFocusable(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right,
			final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Being selected starts the marquee without the view holding focus.
		setSelected(true);
	}
}
