package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public final class DefaultPrefsInitializer {
	public static void initDefaults(Context context){
		String prefsName = TypedPrefsManager.getPrefsName(context);
		// Preference XML resources whose default values are applied
		final int PREF_RESOURCES[] = { 2131099648, 2131099649, 2131099652, 2131099657, 2131099651, 2131099659, 2131099660,
		        2131099661, 2131099663, 2131099664, 2131099665, 2131099666, 2131099667, 2131099668, 2131099669, 2131099673,
		        2131099674, 2131099675, 2131099658, 2131099650, 2131099678, 2131099679, 2131099684, 2131099680, 2131099683,
		        2131099656, 2131099685, 2131099655, 2131099681, 2131099682 };

		Context c = context;
		for( int id : PREF_RESOURCES){
			try{
				// readAgain=true reapplies each resource's defaults on every call. Values already
				// stored are not overwritten.
				PreferenceManager.setDefaultValues(c, prefsName, Context.MODE_PRIVATE, id, true);
			}catch(Throwable th){
				// A failing resource is logged and skipped, so the remaining ones still get their
				// defaults.
				Log.e("DefaultPrefs", "", th);
			}
		}
	}
}
