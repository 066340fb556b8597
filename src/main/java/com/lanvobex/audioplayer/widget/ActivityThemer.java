package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.database.CharArrayBuffer;

import java.util.Locale;

import com.lanvobex.audioplayer.Application;

import common.ThemeManager;

/**
 * Gives an activity the theme that the app's theme manager holds, after a custom theme may have
 * been (re)loaded.
 */
public final class ActivityThemer {
	/**
	 * Writes seconds as time into buffer: "m:ss", or "h:mm:ss" from an hour; the total and the current time alike.
	 */
	public static void formatTime(CharArrayBuffer buffer, int seconds, boolean total) {
		final String s = seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
		s.getChars(0, s.length(), buffer.data, 0);
		buffer.sizeCopied = s.length();
	}

	public static void apply(Activity activity) {
		final ThemeManager tm = ((Application)activity.getApplication()).themeManager;
		if(tm != null && tm.themeId != 0) {
			activity.setTheme(tm.themeId);
		}
	}
}
