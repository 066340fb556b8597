/*
 * Pushes renderer settings to MilkPluginService whenever a preference key starting with "milk_"
 * changes; a null key is ignored.
 */
package unnamed;

import android.content.SharedPreferences;

import com.lanvobex.audioplayer.plugin.milk.MilkPluginService;

public final class MilkPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(key != null && key.startsWith("milk_")){
			MilkPluginService.applyRendererSettings();
		}
	}
}
