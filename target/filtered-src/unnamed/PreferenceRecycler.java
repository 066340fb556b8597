package unnamed;

import android.os.Build;
import android.preference.Preference;
import android.util.Log;

import java.lang.reflect.Field;

public final class PreferenceRecycler {
	private static Field recycleField;

	public static void setRecycleEnabled(Preference p, boolean recycableLayout){
		// API 26+ has a public setter.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			p.setRecycleEnabled(recycableLayout);
		} else {
			try{
				// The field is looked up once and cached for later calls.
				if(recycleField == null){
					// Older platforms have no public setter, so the private field is set by reflection
					recycleField = Preference.class.getDeclaredField("mCanRecycleLayout");
					recycleField.setAccessible(true);
				}
				recycleField.set(p, Boolean.valueOf(recycableLayout));
			} catch(Throwable t){
				Log.w("PrefUtils", "", t);
			}
		}
	}
}
