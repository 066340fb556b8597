package com.lanvobex.audioplayer.rest.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvobex.audioplayer.R;

/**
 * The equalizer presets in the library provider: the eq_presets table, the presets' song
 * bindings, and the name a preset is shown under.
 */
public final class EqContract {
	/** The library provider's eq_presets (RestLibrary's eqPresets). */
	public static final Uri PRESETS_URI = Uri.parse("content://com.lanvobex.audioplayer.data/eq_presets");
	/** The presets' song bindings, under the path RestLibrary's eqPresets names them. */
	public static final Uri PRESET_SONGS_URI = Uri.parse("content://com.lanvobex.audioplayer.data/eq_presets_songs");

	private EqContract() {
	}

	/**
	 * The preset's own name; a preset without one is a built-in preset shown under its label
	 * (eq_preset_names at preset), else under the generic preset label.
	 */
	public static String getPresetName(Context context, String name, int preset) {
		if (!TextUtils.isEmpty(name)) return name;
		final String[] names = context.getResources().getStringArray(R.array.eq_preset_names);
		return preset >= 0 && preset < names.length ? names[preset] : context.getString(2131230724);
	}
}
