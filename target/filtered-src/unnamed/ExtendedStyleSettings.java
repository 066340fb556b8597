package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class ExtendedStyleSettings extends StyleSettings {

	@Override
	public void saveTo(SharedPreferences.Editor e, int presetN) {
		super.saveTo(e, presetN);
	}

	@Override
	public void loadFrom(Context context, SharedPreferences sp, int presetN) {
		super.loadFrom(context, sp, presetN);
	}

	@Override
	protected void applyDefaults(Context context, SharedPreferences sp, int presetN) {
		super.applyDefaults(context, sp, presetN);
		// On top of the base defaults, bits 12 and 13 of flags are set.
		flags |= 0x3000;
	}

	@Override
	protected void removeLegacyKeys(SharedPreferences.Editor e, int presetN) {
		super.removeLegacyKeys(e, presetN);

		// These keys are removed on every save, after the base legacy keys.
		e.remove(presetN + "alt_scale");
		e.remove(presetN + "aa");
	}

}
