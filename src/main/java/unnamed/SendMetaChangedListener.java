/*
 * Posts a player command on the player command bus whenever the send-meta-changed preference
 * changes, whatever the new value.
 */
package unnamed;

import android.preference.Preference;

final class SendMetaChangedListener implements Preference.OnPreferenceChangeListener {
	final SettingsHelperHeadset settingsHelper;
	SendMetaChangedListener(SettingsHelperHeadset settingsHelperHeadset) {
		settingsHelper = settingsHelperHeadset;
	}
	@Override public final boolean onPreferenceChange(Preference preference, Object newValue) {
		MessageBus bus = MessageBus.MessageBusHelper.getBus(settingsHelper.settingsActivity, R.id.bus_player_cmd);
		// The command is posted asynchronously with zero arguments and no extra object.
		bus.postAsync(2131558946, 0, 0, null);
		return true;
	}
}
