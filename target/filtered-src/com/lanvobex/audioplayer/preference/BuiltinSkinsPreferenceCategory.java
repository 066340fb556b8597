package com.lanvobex.audioplayer.preference;

import _u5c5.FeatureFlags;
import _u5c5.SkinChangeListener;
import _u5c5.SkinCollector;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.app.BasePowerWidgetApplication;

import java.util.ArrayList;

public class BuiltinSkinsPreferenceCategory extends BaseSkinsPreferenceCategory {
	public static final int DEFAULT_FLAGS = 0;

	public BuiltinSkinsPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final SkinRadioPreference createSkinPreference(Context context, SkinInfo skinInfo, boolean currentSkin) {
		SkinRadioPreference pref;
		// Only the current skin's row is indented and shows its options and dividers.
		if (!currentSkin) {
			pref = new SkinRadioPreference(context);
		} else {
			pref = new SkinRadioPreference(context);
			pref.setIndentPrefs(true);
			pref.setShowOptions(true);
			pref.setShowOwnDividers(true);
		}
		pref.setOnPreferenceChangeListener(new SkinChangeListener(0, this));
		return pref;
	}
	
	@Override
	public final void collectSkins(ArrayList skins) {
		Context context = getContext();

		SkinCollector sc = new SkinCollector(context, 6);
		sc.collect(1, skins);
	}

	@Override
	public final int getCurrentSkinId(Bundle args) {
		// Applies only to built-in themes, where theme_pak is absent and theme_id is present.
		if (args.get("theme_pak") == null && args.get("theme_id") != null) {
			int themeId = AUtils.getThemeId(args);
			// Fall back to looking up the theme style by name
			if (themeId == 0) {
				String themeName = args.getString("theme_id");
				if (!TUtils.isEmpty(themeName)) {
					try {
						Context context = getContext();
						// getIdentifier gives 0 for an unknown style name, and a thrown error also
						// leaves themeId at 0.
						themeId = context.getResources().getIdentifier(themeName, "style",
								((BasePowerWidgetApplication)context.getApplicationContext()).getResPackageName());
					} catch (Throwable e) {}
				}
			}
			
			// With a hash given, the currently applied theme is not reported
			if (themeId != 0) {
				args.containsKey("");
				// For example, with a hash set and themeId equal to themeStyleRes, this falls
				// through and returns 0.
				if (args.get("hash") == null || themeId != FeatureFlags.themeStyleRes.value) {
					return themeId;
				}
			}
		}
		// 0 means there is no current skin row to select.
		return 0;
	}
}
