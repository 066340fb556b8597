/*
 * Wires listeners on a theme options screen. The "hint_5stars" row is shown only while rating_type
 * is 2: it is removed at setup otherwise, and added back or removed after each rating type change.
 * Other options use base-class listeners that clear the cache and refresh or reopen settings. The
 * restore button resets values from the options XML and then posts an app-data-changed message on
 * the app bus.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.widget.player.UITypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ThemeOptionsSettingsHelper extends SettingsHelperBase {

	public ThemeOptionsSettingsHelper(@NonNull SettingsActivity activity_, @NonNull PreferenceHost host_,
			int prefsXmlId_, @Nullable Bundle savedInstanceState) {
		super(activity_, host_, prefsXmlId_, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		// The reference is kept after removal so the listener can later add the same preference
		// object back.
		final Preference preference = host.findPreference("hint_5stars");

		// The hint is only shown for rating type 2
		if (UITypedPrefs.rating_type != 2) {
			preferenceScreen.removePreference(preference);
		}

		Preference ratingType = host.findPreference("rating_type");
		ratingType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public final boolean onPreferenceChange(Preference pref, Object newValue) {
				// onPreferenceChange runs before the new value is stored, so the cache refresh and
				// the rating_type check are deferred to a later main-thread pass instead of
				// reading the old value here.
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						clearCacheAndRefresh();

						if (UITypedPrefs.rating_type != 2) {
							preferenceScreen.removePreference(preference);
						} else {
							preferenceScreen.addPreference(preference);
						}
					}
				});
				return true;
			}
		});

		host.findPreference("show_counter").setOnPreferenceChangeListener(
				clearCacheRefreshListener);

		Preference hideUnknownAlbum = host.findPreference("hide_unknown_album");
		hideUnknownAlbum.setOnPreferenceChangeListener(openSettingsListener);

		Preference useAlbumArtist = host.findPreference("use_albumartist");
		useAlbumArtist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unlike the rows using the shared listener, this one also calls setFlag(false)
				// after reopening the settings screen.
				openSettingsScreen();
				setFlag(false);

				return true;
			}
		});

		Preference titleFileName = host.findPreference("title_filename");
		titleFileName.setOnPreferenceChangeListener(openSettingsListener);

		Preference restoreDefaults = host.findPreference("restore_defaults");
		restoreDefaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
				// No first runnable is given; the second posts the data-changed message
				// asynchronously with the "settings" tag so other parts of the app reload.
				resetToDefaults(R.xml.ui_theme_opts, null, new Runnable() {
					@Override
					public final void run() {
						MessageBus.MessageBusHelper.getBus(settingsActivity, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, "settings");
					}
				});
				return true;
			}
		});

	}
}
