package core;

import android.content.Context;
import android.content.SharedPreferences;

import _u5c5.AppContextHolder;

import com.lanvobex.audioplayer.plugin.SkinInfo;

/**
 * The options of each skin, one preferences file a skin.
 */
public final class SkinPrefs {
	public static final SkinPrefs instance = new SkinPrefs();

	public SharedPreferences getPrefs(SkinInfo info) {
		return AppContextHolder.getApp().getSharedPreferences(SkinInfo.buildIdPrefix(info.styleRes, info.packageName) + "prefs", Context.MODE_PRIVATE);
	}
}
