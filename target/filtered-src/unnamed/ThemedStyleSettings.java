package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class ThemedStyleSettings extends StyleSettings {

	/* Persistent values */ public int theme;

	@Override
	public void saveTo(SharedPreferences.Editor e, int presetN) {
		super.saveTo(e, presetN);

		e.putInt(presetN + "theme", theme);
	}

	@Override
	public void loadFrom(Context context, SharedPreferences sp, int presetN) {
		// This is read before super.loadFrom. On a preset that was never saved, super calls
		// applyDefaults, which then resets theme to 0.
		theme = sp.getInt(presetN + "theme", 0);

		super.loadFrom(context, sp, presetN);
	}

	@Override
	protected void applyDefaults(Context context, SharedPreferences sp, int presetN) {
		super.applyDefaults(context, sp, presetN);

		theme = 0;
	}

	@Override
	protected void removeLegacyKeys(SharedPreferences.Editor e, int presetN) {
		super.removeLegacyKeys(e, presetN);

		// Removed on every save, after the base legacy keys.
		e.remove(presetN + "alt_scale");
	}

}
