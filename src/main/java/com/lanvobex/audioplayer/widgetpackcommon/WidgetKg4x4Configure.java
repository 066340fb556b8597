/*
 * Binds the 4x4 configuration to the keyguard provider and its own raw config resource, and takes
 * the widget's pixel size from two dimension resources.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

public class WidgetKg4x4Configure extends Widget4x4Configure {
	public WidgetKg4x4Configure() {
		widgetProvider = new WidgetKeyguardProvider();
		configResId = R.raw.lll1;
	}

	@Override
	protected final void initWidgetConfig() {
		widgetWidthPx = getResources().getDimensionPixelSize(R.dimen.l111);
		widgetHeightPx = getResources().getDimensionPixelSize(R.dimen._0x0);
	}
}
