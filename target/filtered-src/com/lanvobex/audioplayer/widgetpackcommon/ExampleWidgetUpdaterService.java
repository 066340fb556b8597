package com.lanvobex.audioplayer.widgetpackcommon;

import android.os.Build;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetUpdaterService;

/**
 * Abstract, so never started itself; it registers the same providers as WidgetUpdaterService.
 */
public abstract class ExampleWidgetUpdaterService extends BaseWidgetUpdaterService {
	public ExampleWidgetUpdaterService() {
		providers.add(new Widget4x1Provider());
		providers.add(new Widget4x4Provider());
		providers.add(new Widget4x2Provider());
		providers.add(new Widget2x2Provider());
		if (Build.VERSION.SDK_INT >= 17) { // Keyguard is available only in 4.2+
			providers.add(new WidgetKeyguardProvider());
			providers.add(new WidgetKg4x1Provider());
		}
	}
}
