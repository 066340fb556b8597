package com.lanvobex.audioplayer.widgetpackcommon;

/**
 * Sets its layout through a field rather than an override; reports type "kg4x1".
 */
public class WidgetKg4x1Provider extends Widget4x1Provider {
	public WidgetKg4x1Provider() {
		activityClass = WidgetKg4x1Configure.class;
		layoutId = R.layout.X;
	}

	@Override
	public final String getProviderName() {
		return "kg4x1";
	}
}
