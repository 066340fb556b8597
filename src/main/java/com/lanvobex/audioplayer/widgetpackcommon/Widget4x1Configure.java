/*
 * Reuses the 4x2 configuration screen for the 4x1 widget with its own size dimensions and
 * provider, keeping the inherited layout, config resource and seven color styles, and hiding
 * checkbox C on the advanced page.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class Widget4x1Configure extends Widget4x2Configure {
	@Override
	protected final void initWidgetConfig() {
		updateWidgetSize(R.dimen.true_, true, R.dimen._ׅ);
	}

	public Widget4x1Configure() {
		// The 4x2 constructor runs first and builds a 4x2 provider; this replaces it.
		widgetProvider = new Widget4x1Provider();
	}

	@Override
	protected final void setupAdvancedPage(ViewGroup pageView) {
		super.setupAdvancedPage(pageView);

		final CheckBox shuffleRepeatButtons = (CheckBox)pageView.findViewById(R.id.C);
		shuffleRepeatButtons.setVisibility(View.GONE);
	}
}
