/*
 * Adapts the 4x2 widget provider with a themed context, a shared queue-state set and its own
 * configure screen. After the parent fills the flipper views, on API 31 and later it resizes four
 * views to 48dp squares with 8dp padding and returns the parent's view id unchanged.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import common.ThemedContexts;
import unnamed.IntArraySet;
import unnamed.StyleSettings;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;

public final class Widget4x2ProviderCover extends Widget4x2Provider {
	public final static IntArraySet COVER_SPEC = new IntArraySet(false, 9);

	@Override public final Context wrapContext(Context ctx) {
		return ThemedContexts.wrap(ctx);
	}

	@Override public final int applyFlipperViews(Context ctx, StyleSettings p, RemoteViews views) {
		final int showId = super.applyFlipperViews(ctx, p, views);
		// RemoteViews layout-size setters exist only from API 31, so older devices keep the
		// parent's sizing.
		if(Build.VERSION.SDK_INT >= 31) {
			// Converts 8dp to whole pixels; at density 2.75 this is 22px.
			int roundedPadding = Math.round(ctx.getResources().getDisplayMetrics().density * 8);
			for(int resId: new int[]{R.id.h, R.id.F, R.id.c, R.id.g}) {
				views.setViewLayoutWidth(resId, 48f, TypedValue.COMPLEX_UNIT_DIP);
				views.setViewLayoutHeight(resId, 48f, TypedValue.COMPLEX_UNIT_DIP);

				views.setViewPadding(resId, roundedPadding, roundedPadding, roundedPadding, roundedPadding);
			}
		}
		return showId;
	}

	@Override public final IntArraySet getQueueState() {
		// Every call returns the same static instance.
		return COVER_SPEC;
	}

	@Override public final Class getConfigureClass() {
		return Widget4x2ConfigureCover.class;
	}

}
