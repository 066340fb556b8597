/*
 * Reuses the 4x1 configuration logic, bound to the keyguard 4x1 provider.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

public class WidgetKg4x1Configure extends Widget4x1Configure {
	public WidgetKg4x1Configure() {
		widgetProvider = new WidgetKg4x1Provider();
	}
}
