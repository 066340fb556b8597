package unnamed;

import android.preference.PreferenceGroup;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Binds a skin's settings into preferences and sets the checked state.
 */
public interface PreferenceBuilder{
	void bindSettings(@NonNull SkinInfo settings);
	void setChecked(boolean checked);
	void addGroup(PreferenceGroup parentGroup);
}
