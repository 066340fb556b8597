package com.lanvobex.audioplayer.preference;

import shared.SkinCollector;

import android.content.Context;
import android.os.BaseBundle;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;

import java.util.ArrayList;

/**
 * Displays skins from 3rd party conformant apps
 */
public class ThirdPartySkinsPreferenceCategory extends BaseSkinsPreferenceCategory {
	public ThirdPartySkinsPreferenceCategory(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a single text row when the collector found no skins.
	 */
	@Override public final void populateSkins() {
		super.populateSkins();

		if(getPreferenceCount() == 0) { // The case when there are no 3rd party skins
			final Preference noSkins = new RawTextPreference(getContext(), null);
			noSkins.setSummary(R.string.pref_no_3rdparty_skins);
			addPreference(noSkins);
		}
	}

	@Override public final void collectSkins(final ArrayList<SkinInfo> allSkins) {
		final Context context = getContext();
		final SkinCollector skinCollector = new SkinCollector(context, 6);
		skinCollector.collect(1, allSkins);
	}

	/**
	 * The same target string goes into the extras and into setTarget(), so the two always match.
	 */
	@Override public final SkinRadioPreference createSkinPreference(final Context context, final SkinInfo info, final boolean isActive) {
		final SkinGearRadioPreference skinRadioPreference = new SkinGearRadioPreference(context);
		final BaseBundle args = skinRadioPreference.getExtras();
		final String intentTarget = "ui_theme_opts";
		args.putString("target", intentTarget);
		args.putString("theme_pak", info.packageName);
		args.putInt("theme_id", info.styleRes);
		skinRadioPreference.setTarget(intentTarget);
		return skinRadioPreference;
	}
}
