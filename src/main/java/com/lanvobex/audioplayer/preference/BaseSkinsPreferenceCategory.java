/*
 * Preference category that fills itself with one SkinRadioPreference per skin each time it is
 * attached to a hierarchy. Subclasses supply the skin list and build each radio item.
 * populateSkins checks the item whose style and package match FeatureFlags, and hands the item
 * that matches the fragment arguments to the SettingsPreferenceFragment as skinRadioPref. Nothing
 * is added when the hosting activity does not provide a PrefHost.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.FeatureFlags;
import _u5c5.PrefHost;
import _u5c5.PrefHostProvider;
import _u5c5.SettingsPreferenceFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;

import java.util.ArrayList;

public abstract class BaseSkinsPreferenceCategory extends PreferenceCategory {

	public BaseSkinsPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		
		populateSkins();
	}
	
	public abstract SkinRadioPreference createSkinPreference(Context context, SkinInfo skinInfo, boolean currentSkin);
	public abstract void collectSkins(ArrayList skins);

	public int getCurrentSkinId(Bundle args) {
		// A non-empty "hash" argument yields 0, which means no current skin, so populateSkins then
		// records no skinRadioPref.
		boolean externalSkin = !TUtils.isEmpty(args.getString("hash"));
		return externalSkin ? 0 : AUtils.getThemeId(args);
	}

	public void populateSkins() {
		Context context = getContext();
		Activity parent = AUtils.findActivityOrNull(getContext());
		// Null when the context has no activity or the activity is not a PrefHostProvider; in that
		// case populateSkins adds nothing.
		PrefHost prefHost = parent instanceof PrefHostProvider ? ((PrefHostProvider)parent).getPrefHost() : null;

		if (prefHost != null) {
			// The PrefHost must be a SettingsPreferenceFragment; any other implementation makes
			// this cast throw ClassCastException.
			SettingsPreferenceFragment frag = (SettingsPreferenceFragment)prefHost;
			Bundle args = frag.getFragmentArgs();
			String themePak = args.getString("theme_pak");
			int currentSkinId = getCurrentSkinId(args);
			SkinRadioPreference currentPref = null;

			int themeStyleRes = FeatureFlags.themeStyleRes.value;
			String currentSkinPackage = FeatureFlags.currentSkinPackage.value;

			ArrayList skins = new ArrayList(20);
			collectSkins(skins);
			
			SkinInfo skinInfo;
			for (int i = 0; i < skins.size(); i++) {
				skinInfo = (SkinInfo)skins.get(i);
				// Both the style resource and the package must match; the same styleRes from
				// another package is left unchecked.
				boolean checked = themeStyleRes == skinInfo.styleRes && TUtils.equal(currentSkinPackage, skinInfo.packageName);
				SkinRadioPreference pref = createSkinPreference(context, skinInfo, checked);
				pref.setPersistent(false);
				pref.setChecked(checked);
				pref.setSkinInfo(skinInfo);
				// Every item after the first draws its own divider.
				if (i != 0) pref.setShowOwnDivider(true);
				addPreference(pref);

				// A currentSkinId of 0 matches nothing; if several items match, the last one wins.
				if (currentSkinId != 0 && skinInfo.styleRes == currentSkinId &&
						TUtils.equal(skinInfo.packageName, themePak)) {
					currentPref = pref;
				}
			}

			if (currentPref != null) {
				frag.skinRadioPref = currentPref;
			}
		}
	}
}
