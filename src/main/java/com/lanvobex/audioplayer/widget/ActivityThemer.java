package com.lanvobex.audioplayer.widget;

import android.app.Activity;

import com.lanvobex.audioplayer.Application;

import common.ThemeManager;

/**
 * Gives an activity the theme that the app's theme manager holds, after a custom theme may have
 * been (re)loaded.
 */
public final class ActivityThemer {
	public static void apply(Activity activity) {
		final ThemeManager tm = ((Application)activity.getApplication()).themeManager;
		if(tm != null && tm.themeId != 0) {
			activity.setTheme(tm.themeId);
		}
	}
}
