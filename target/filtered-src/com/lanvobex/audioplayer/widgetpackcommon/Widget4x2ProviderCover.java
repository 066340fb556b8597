package com.lanvobex.audioplayer.widgetpackcommon;

import widgetcore.WidgetContexts;
import widgetcore.WidgetInstance;
import widgetcore.WidgetParams;
import widgetcore.WidgetSpec;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;

/**
 * Cover variant of the 4x2 widget, with its own spec, configure class and wrapped context.
 */
public final class Widget4x2ProviderCover extends Widget4x2Provider {
	public final static WidgetSpec COVER_SPEC = new WidgetSpec((byte) 0, 9);

	@Override public final Context wrapContext(Context ctx) {
		return WidgetContexts.wrap(ctx);
	}

	/**
	 * On API 31+ the four side buttons are fixed at 48x48dp with 8dp padding per side. At density
	 * 3 that padding is 24px, leaving 32dp for the icon.
	 */
	@Override public final int hideFlipperFrame(Context ctx, WidgetInstance base, WidgetParams p, RemoteViews views) {
		final int showId = super.hideFlipperFrame(ctx, base, p, views);
		if(Build.VERSION.SDK_INT >= 31) {
			int roundedPadding = Math.round(ctx.getResources().getDisplayMetrics().density * 8);
			for(int resId: new int[]{R.id.folder_prev_button, R.id.rw_button, R.id.ff_button, R.id.folder_next_button}) {
				views.setViewLayoutWidth(resId, 48f, TypedValue.COMPLEX_UNIT_DIP);
				views.setViewLayoutHeight(resId, 48f, TypedValue.COMPLEX_UNIT_DIP);

				views.setViewPadding(resId, roundedPadding, roundedPadding, roundedPadding, roundedPadding);
			}
		}
		return showId;
	}

	@Override public final WidgetSpec getSpec() {
		return COVER_SPEC;
	}

	@Override public final Class getConfigureClass() {
		return Widget4x2ConfigureCover.class;
	}

}
