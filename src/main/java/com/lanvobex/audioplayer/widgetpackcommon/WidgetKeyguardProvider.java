package com.lanvobex.audioplayer.widgetpackcommon;

import android.content.Context;

/**
 * 4x4 widget variant reporting type "kg4x4", with its own layout and configure activity.
 */
public class WidgetKeyguardProvider extends Widget4x4Provider {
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
