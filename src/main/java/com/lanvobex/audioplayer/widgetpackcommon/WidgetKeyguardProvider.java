package com.lanvobex.audioplayer.widgetpackcommon;

import android.content.Context;

/**
 * 4x4 widget variant reporting type "kg4x4", with its own layout and configure activity.
 */
public class WidgetKeyguardProvider extends Widget4x4Provider {
	/** Its own widgets' ids: the plain 4x4's queue would rebuild them with its layout */
	private static final unnamed.IntArraySet queueState = new unnamed.IntArraySet(false, 2);
	@Override
	protected final unnamed.IntArraySet getQueueState(){ return queueState; }

	public WidgetKeyguardProvider() {
		activityClass = WidgetKg4x4Configure.class;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.Y;
	}

	@Override
	public final String getProviderName() {
		return "kg4x4";
	}
}
