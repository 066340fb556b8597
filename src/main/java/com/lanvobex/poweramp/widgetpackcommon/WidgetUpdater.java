package com.lanvobex.poweramp.widgetpackcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What BaseWidgetUpdaterService calls on each of its providers.
 */
public interface WidgetUpdater {
	void update(Context context, SharedPreferences prefs, int[] ids, boolean storageUnmounted, boolean fullUpdate, boolean updateByOs);
}
