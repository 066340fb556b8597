/*
 * Drives the 4x2 configuration screen, which the 4x1 and 2x2 screens extend. The constructor sets
 * the provider, layout, raw config and style count; the advanced page binds two checkboxes to
 * style flags 0x1000 and 0x2000, the bits the providers read for alignment, album art and layout
 * choice. Style callbacks re-tint preview images on the current page, and refreshes hold a
 * suppress flag so loading checkbox states does not write flags back.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import unnamed.StyleSettings;

public class Widget4x2Configure extends BaseWidgetConfigure {
	@Override
	protected void initWidgetConfig() {
		updateWidgetSize(R.dimen.true_, true, R.dimen._0x0);
	}

	public Widget4x2Configure() {
		widgetProvider = new Widget4x2Provider();

		layoutResId = R.layout.O;
		configResId = R.raw.null__3;
		colorStyleCount = 7;
	}

	@Override
	protected final int[] getOptionLayoutIds() {
		return new int[] {R.layout.Q, R.layout.S, R.layout.R};
	}

	@Override
	protected void setupAdvancedPage(ViewGroup pageView) {
		super.setupAdvancedPage(pageView);

		// Both checkboxes report to onCheckedChanged below, which maps llll to 0x2000 and enum__2
		// to 0x1000.
		final CheckBox leftAlign = (CheckBox)pageView.findViewById(R.id.llll);
		leftAlign.setOnCheckedChangeListener(this);
		CheckBox showAlbumArt = (CheckBox)pageView.findViewById(R.id.enum__2);
		showAlbumArt.setOnCheckedChangeListener(this);
	}

	@Override
	protected final void onStyleUpdated(StyleSettings style) {
		final ViewGroup pageView = getCurrentPageView();
		if(pageView == null) return;

		// Tints the preview the way the provider tints IIll: an opaque RGB filter plus a separate
		// alpha.
		final ImageView iv = (ImageView)pageView.findViewById(R.id.IIll);
		if(iv != null) {
			final int color = style.primaryColor;
			iv.setColorFilter(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
			iv.setAlpha(Color.alpha(color));
		}
	}

	/**
	 * Missing views are skipped. The color is made opaque before comparing, so white at any alpha
	 * clears the filter: 0x80FFFFFF becomes 0xFFFFFFFF and is cleared, while 0x80FF0000 is set as
	 * 0xFFFF0000. The alpha is applied afterwards.
	 */
	private static void setupSpinner(ViewGroup pageView, int resId, int color, int alpha) {
		final ImageView iv = (ImageView)pageView.findViewById(resId);
		if(iv == null) return;
		color = 0xFF000000 | (color & 0xFFFFFF);
		if(color != 0xFFFFFFFF) {
			iv.setColorFilter(color);
		} else {
			iv.clearColorFilter();
		}
		iv.setAlpha(alpha);
	}

	@Override
	protected final void onStyleColorChanged(StyleSettings style) {
		final ViewGroup pageView = getCurrentPageView();
		if(pageView == null) return;

		// The shadow color, not the primary color, tints the seven preview images, with its alpha
		// passed apart from the opaque RGB.
		final int color = style.shadowColor;
		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);
		final int alpha = Color.alpha(color);
		final int colorFilter = Color.rgb(red, green, blue);

		setupSpinner(pageView, R.id.B, colorFilter, alpha);
		setupSpinner(pageView, R.id.c, colorFilter, alpha);
		setupSpinner(pageView, R.id.F, colorFilter, alpha);
		setupSpinner(pageView, R.id.g, colorFilter, alpha);
		setupSpinner(pageView, R.id.h, colorFilter, alpha);
		setupSpinner(pageView, R.id.E, colorFilter, alpha);
		setupSpinner(pageView, R.id.M, colorFilter, alpha);
	}

	@Override
	protected final void onShadowChanged(StyleSettings style) {
		final ViewGroup pageView = getCurrentPageView();
		if(pageView == null) return;

		final ImageView shadowView = (ImageView)pageView.findViewById(R.id.H);
		shadowView.setAlpha(style.shadowAlpha);
	}

	@Override
	protected final void refreshAdvancedPage(StyleSettings style, ViewGroup pageView) {
		super.refreshAdvancedPage(style, pageView);

		// Suppression is on while bindFlagCheckBox runs, so any onCheckedChanged it causes returns
		// at its first line instead of calling setFlag; turning it off lets user taps through
		// again.
		setSuppressed(true);
		bindFlagCheckBox(style, pageView, R.id.enum__2, 4096);
		bindFlagCheckBox(style, pageView, R.id.llll, 8192);
		setSuppressed(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isSuppressed()) return;
		final int id = buttonView.getId();

		// 4096 and 8192 are 0x1000 and 0x2000, the bits the providers test; other ids go to the
		// parent handler.
		if(id == R.id.enum__2) {
			setFlag(4096, isChecked);
		} else if(id == R.id.llll) {
			setFlag(8192, isChecked);
		} else {
			super.onCheckedChanged(buttonView, isChecked);
		}
	}
}
