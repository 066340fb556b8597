/*
 * Reuses the 4x2 configuration screen for the 2x2 widget, swapping in a 2x2 provider, another raw
 * config resource and six color styles, and hiding view s on the general page.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.view.View;
import android.view.ViewGroup;

public class Widget2x2Configure extends Widget4x2Configure {
	@Override
	protected final void initWidgetConfig() {
		getResources();
		updateWidgetSize(R.dimen.llll, false, R.dimen.ll1l);
	}

	public Widget2x2Configure() {
		widgetProvider = new Widget2x2Provider();

		configResId = R.raw.enum__2;
		colorStyleCount = 6;
	}

	@Override
	protected final void setupGeneralPage(ViewGroup pageView) {
		super.setupGeneralPage(pageView);

		pageView.findViewById(R.id.s).setVisibility(View.GONE);
	}
}
