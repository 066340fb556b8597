/*
 * Variant of the 4x4 widget provider that reports usesCover as true, sends configuration to
 * Widget4x4ConfigureCover, wraps contexts through ThemedContexts, and adds bottom padding after
 * the parent lays out flipper views.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import common.ThemedContexts;
import unnamed.IntArraySet;
import unnamed.StyleSettings;

import android.content.Context;
import android.widget.RemoteViews;

public final class Widget4x4ProviderCover extends Widget4x4Provider{
	@Override
	public final Class getConfigureClass(){
		return Widget4x4ConfigureCover.class;
	}
	@Override
	public final Context wrapContext(Context context){
		return ThemedContexts.wrap(context);
	}
	public final boolean usesCover(){
		return true;
	}
	@Override
	public final int applyFlipperViews(Context context, StyleSettings state, RemoteViews views){
		final int flipperFrameId = super.applyFlipperViews(context, state, views);
		// Converts 32 dp to pixels for the bottom padding, so density 2.0 gives 64 px; the other
		// three sides are set to zero.
		views.setViewPadding(android.R.id.background, 0, 0, 0, Math.round(32 * context.getResources().getDisplayMetrics().density));
		return flipperFrameId;
	}
	/**
	 * Every instance's getQueueState returns this one static set.
	 */
	public static final IntArraySet COVER_SIZE = new IntArraySet(false, 9);
	@Override
	public final IntArraySet getQueueState(){
		return COVER_SIZE;
	}
}
