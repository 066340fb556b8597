package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.eclipse.jdt.annotation.NonNull;

/**
 * notifyWidgets ignores the returned state and may pass null for onlyTheseIds.
 */
public interface WidgetUpdater{
	public PlayerState updateWidgets(Context context, @NonNull SharedPreferences prefs,
		int[] onlyTheseIds, boolean fontsChanged, @NonNull PlayerState playerState);
}
