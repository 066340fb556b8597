/*
 * Concrete updater service whose constructor registers six home-screen providers, two of them
 * cover variants, plus both keyguard providers on API 17 and up; the base class runs the updates.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.os.Build;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetUpdaterService;

public class WidgetUpdaterService extends BaseWidgetUpdaterService {
	public WidgetUpdaterService() {
		providers.add(new Widget4x1Provider());
		providers.add(new Widget4x4Provider());
		providers.add(new Widget4x2Provider());
		providers.add(new Widget2x2Provider());
		providers.add(new Widget4x2ProviderCover());
		providers.add(new Widget4x4ProviderCover());
		if (Build.VERSION.SDK_INT >= 17) { // Keyguard is available only in 4.2+
			providers.add(new WidgetKeyguardProvider());
			providers.add(new WidgetKg4x1Provider());
		}
	}
}
