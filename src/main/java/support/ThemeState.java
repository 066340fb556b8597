package support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The theme state of the application, answered by the application as its "__ThemeManager" system service.
 */
public abstract class ThemeState {
	public final Context context;

	public ThemeState(Context context) {
		this.context = context;
	}

	public static ThemeState get(Context context) {
		return (ThemeState) context.getApplicationContext().getSystemService("__ThemeManager");
	}

	/**
	 * A skin or theme that fails to load: the failure is logged and the activity that met it is closed.
	 */
	public void handleThemeFailure(Throwable t, Activity activity) {
		Log.e("ThemeManager", "theme failure in " + activity, t);
		activity.finish();
	}
}
