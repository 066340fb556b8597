/*
 * Applies the default values declared in a fixed list of preference XML resources to the app's
 * named private preferences file. With readAgain set to true, each resource is re-read on every
 * call, but values that are already stored are not overwritten.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public final class DefaultPrefsInitializer {
	public static void initDefaults(Context context){
		String prefsName = TypedPrefsManager.getPrefsName(context);
		// Preference XML resources whose default values are applied
		final int PREF_RESOURCES[] = { 2131099648, R.xml.general, R.xml.local_res_for_tags_settings, R.xml.ui_notify, 2131099651, 2131099659, R.xml.singlepane,
		        R.xml.translations, R.xml.aa, R.xml.aa_bg, R.xml.audio, 2131099666, R.xml.audio_resampler, 2131099668, 2131099669, R.xml.audio_equ,
		        R.xml.fade, R.xml.rg, R.xml.vis, 2131099650, R.xml.headset, R.xml.audio_output_device_opts, R.xml.ui_theme_opts, R.xml.audio_output, R.xml.ui_theme,
		        R.xml.ui, 2131099685, R.xml.library_lists, R.xml.library_queue, R.xml.lockscreen };

		Context c = context;
		for( int id : PREF_RESOURCES){
			try{
				// A failure in one resource is logged and skipped, so the remaining resources
				// still get their defaults.
				PreferenceManager.setDefaultValues(c, prefsName, Context.MODE_PRIVATE, id, true);
			}catch(Throwable th){
				Log.e("DefaultPrefs", "", th);
			}
		}
	}
}
