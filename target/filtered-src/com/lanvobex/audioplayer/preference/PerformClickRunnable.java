package com.lanvobex.audioplayer.preference;

import android.preference.Preference;
import android.util.Log;

/**
 * Calls performClick(PreferenceScreen) by reflection against the screen current when it runs. Any
 * failure is only logged.
 */
final class PerformClickRunnable implements Runnable {
	final Preference preference;
	final SettingsHelperBase helper;

	PerformClickRunnable(SettingsHelperBase helper, final Preference preference) {
		this.helper = helper;
		this.preference = preference;
	}

	@Override
	public final void run() {
		try {
			preference.getClass().getMethod("performClick", helper.preferenceScreen.getClass()).invoke(preference, helper.preferenceScreen);
		} catch (Throwable th) {
			Log.e("SettingsHelperBase", "", th);
		}
	}
}
