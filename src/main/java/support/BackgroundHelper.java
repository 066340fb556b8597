package support;

import android.content.Context;

import common.AppPrefKeys;
import common.FeatureFlags;
import common.LibraryPrefs;
import common.OutputPrefs;
import common.PlayerPrefs;
import common.UiPrefs;

/**
 * Called when the app's last started activity stops: the app may be ended at any time from then on, so the
 * preference changes made while it was in front are written out.
 */
public final class BackgroundHelper {
	private BackgroundHelper() {
	}

	public static void onAppBackground(Context context, boolean background) {
		if (!background) return;
		PlayerPrefs.instance.save(false);
		UiPrefs.INSTANCE.save(false);
		LibraryPrefs.instance.save(false);
		OutputPrefs.instance.save(false);
		FeatureFlags.INSTANCE.save(false);
		AppPrefKeys.INSTANCE.save(false);
	}
}
