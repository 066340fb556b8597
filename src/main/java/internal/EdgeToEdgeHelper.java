package internal;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Lets an activity draw behind the system bars.
 */
public final class EdgeToEdgeHelper {
	private EdgeToEdgeHelper() {
	}

	public static void enable(Activity activity) {
		if (Build.VERSION.SDK_INT >= 30) {
			activity.getWindow().setDecorFitsSystemWindows(false);
		} else {
			View decor = activity.getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
