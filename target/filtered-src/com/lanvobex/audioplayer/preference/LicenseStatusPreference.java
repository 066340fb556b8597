package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

/**
 * Preference whose widget shows one of two views depending on the license state.
 */
public class LicenseStatusPreference extends Preference {
	private boolean licensed;

	public LicenseStatusPreference(final Context context, final AttributeSet aSet) {
		super(context, aSet);
		setWidgetLayoutResource(R.layout.license_status_widget);
	}

	public LicenseStatusPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(R.layout.license_status_widget);
	}

	/**
	 * notifyChanged runs only on an actual change, which avoids needless rebinds.
	 */
	public final void setLicensed(final boolean status) {
		if (licensed != status) {
			licensed = status;
			notifyChanged();
		}
	}

	@Override public void onBindView(final View view) {
		super.onBindView(view);

		final View green = view.findViewById(R.id.dpi_sync);
		// Exactly one of the two views is visible; INVISIBLE keeps the widget's size fixed.
		green.setVisibility(licensed ? View.VISIBLE : View.INVISIBLE);

		final View red = view.findViewById(R.id.licensed);
		red.setVisibility(licensed ? View.INVISIBLE : View.VISIBLE);
	}

}
