/*
 * Builds the settings screen for one native audio output plugin, named by the fragment's
 * "uniqName" argument. On each preference refresh and on two bus messages, setupOutputPreferences
 * looks up the plugin and its service through the native plugin manager, and closes the screen if
 * either is missing. It then fills the title and info summary from string resources derived from
 * the plugin name. Next it walks the "output_devices" category, removing device switches the
 * plugin cannot route to and wiring up the rest from shared preferences. A restore-defaults button
 * rewrites this plugin's device presets after confirmation.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.SwitchConfigPreference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Settings helper for a single audio output plugin and its devices.
 */
public final class OutputPluginSettingsHelper extends SettingsHelperBase {

	public OutputPluginSettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost prefHost, int prefsResId, @Nullable Bundle savedInstanceState){
		super(activity, prefHost, prefsResId, savedInstanceState);
	}

	/**
	 * Nothing is added here; the screen is configured in setupOutputPreferences on every refresh
	 * instead.
	 */
	@Override
	protected final void populatePreferences(){
	}

	@Override
	public final void onPreferencesRefreshed(){
		// Setup runs before the base refresh handler, so the base handler works on preferences
		// that are already configured.
		setupOutputPreferences();
		super.onPreferencesRefreshed();
	}

	/*
	 * Sets up the output info and device preferences. Called on refresh and on output switch bus messages.
	 */
	private void setupOutputPreferences(){
		String uniqName = host.getArguments().getString("uniqName");

		NativePluginManager npl_mngr = (NativePluginManager)settingsActivity.getApplication().getSystemService("__NativePluginManager");
		NativePluginInfo plugin = null;
		// Any throwable from the lookup is logged and handled like a missing plugin, so the screen
		// closes below.
		try{
			plugin = npl_mngr.getNativePluginByName(uniqName);
		}catch(Throwable th){
			Log.e("SettingsHelperAudioOutput", "", th);
		}

		if(plugin == null || uniqName == null || uniqName.length() == 0){
			Log.e("SettingsHelperAudioOutput", "got plugin=" + plugin + " uniqName=" + uniqName, new Exception());

			// The screen is emptied and the owning activity finished; nothing after this return
			// runs.
			preferenceScreen.removeAll();
			owner.finish();
			return;
		}

		InternalPluginService p = npl_mngr.getService(plugin.uniq_name);
		if(p == null){
			Log.e("SettingsHelperAudioOutput", "no outputService for plugin=" + plugin, new Exception());

			preferenceScreen.removeAll();
			owner.finish();
			return;
		}

		// Both resource names come from the sanitized plugin name: the title is "pa_output_<key>"
		// and the description is "pa_output_<key>_info"; getIdentifier yields 0 when no such
		// string exists.
		String title_res_name = "pa_output_" + DataUtils.sanitizeKey(uniqName);
		String pkg = settingsActivity.getPackageName();
		int titleId = settingsActivity.getResources().getIdentifier(title_res_name, "string", pkg);
		int descId = settingsActivity.getResources().getIdentifier(title_res_name + "_info", "string", pkg);

		preferenceScreen.setTitle(titleId);
		setTitle2(titleId);

		SharedPreferences sp = preferenceScreen.getSharedPreferences();

		Preference info_pref = preferenceScreen.findPreference("output_info");
		// The layout must contain an "output_info" preference, otherwise the screen just closes.
		if(info_pref == null){
			owner.finish();
			return;
		}

		String info = settingsActivity.getString(descId);

		String device_desc = null;
		String device = null;

		// Device name and description are read only when the plugin id equals a
		// resource-configured int; otherwise device stays null and no switch gets the detailed
		// summary below.
		if(plugin.id == ResourceHelper.getInt(2131558580)){
			device = ResourceHelper.getString(2131558587);

			device_desc = ResourceHelper.getString(2131558589);

			if(UiUtils.isNotEmpty(device_desc)){
				String fmt2 = ResourceHelper.getString(2131559128);
				if(UiUtils.isNotEmpty(fmt2)){
					device_desc += " / " + fmt2;
				}

			}

			ResourceHelper.getInt(2131558587);
			ResourceHelper.getInt(2131558588);
		}

		// A result of -1 is treated as mask 0, which removes every device switch in the loop.
		int path_mask = NativePluginManager.NativeOutputQueries.getSupportedDevices(plugin.id);

		if(path_mask == -1){
			path_mask = 0;
		}

		String outName = null;
		if(p instanceof InternalPluginService.PluginNameProvider){
			outName = ((InternalPluginService.PluginNameProvider)p).getName(settingsActivity);
		}
		// The summary is the info text, followed by a blank line and the formatted service name
		// when the service implements PluginNameProvider.
		CharSequence summary = info;
		if(outName != null){
			summary = summary + "\n\n" + UiUtils.formatOne(settingsActivity.getString(2131231644), outName);
		}


		info_pref.setSummary(summary);

		PreferenceCategory dev_cat = (PreferenceCategory)preferenceScreen.findPreference("output_devices");

		final int count = dev_cat.getPreferenceCount();

		CheckState cs = new CheckState();

		boolean is_hd = "com.lanvobex.audioplayer/output.athd".equals(uniqName) || "com.lanvobex.audioplayer/output.oslhd".equals(uniqName);

		// The loop runs from the last index down, because removePreference shifts later entries
		// and the indices still to visit stay valid only in this order.
		for(int i = count - 1; i >= 0; i--){
			Preference pref = dev_cat.getPreference(i);
			if(!(pref instanceof SwitchConfigPreference)){
				continue;
			}
			SwitchConfigPreference cpref = (SwitchConfigPreference)pref;

			String key = pref.getKey();

			// Every switch key must have the form "output_<route>"; for example, "output_x" yields
			// route name "x".
			if(!key.startsWith("output_")){
				throw new RuntimeException();
			}

			String route_name = key.substring("output_".length());

			cpref.booleanStringValue = uniqName;

			int route = AudioRouter.nameToRoute(route_name);
			// The route index selects one bit: route 3 gives mask 8, and if bit 3 is clear in
			// path_mask the switch is removed.
			int route_mask = 1 << route;

			if((route_mask & path_mask) == 0){
				dev_cat.removePreference(cpref);
				continue;
			}

			cpref.setEnabled(true);
			cpref.fragmentClass = SettingsFragment.class.getCanonicalName();

			String target = "audio_output_device_opts";
			if(!TextUtils.isEmpty(target)){
				cpref.getExtras().putString("target", target);
			}

			// These extras tell the opened SettingsFragment which plugin and which device to
			// configure.
			Bundle extras = cpref.getExtras();
			extras.putString("uniqName", uniqName);
			extras.putString("device", route_name);

			// Only the switch matching the configured device gets the detailed summary: a header,
			// then the description on its own lines if there is one (otherwise a space), then
			// "(channels rate)".
			if(device != null && device.equals(route_name)){
				StringBuilder sb = new StringBuilder();

				sb.append(settingsActivity.getString(2131231407));

				boolean multiline = false;
				if(!UiUtils.isNullOrEmpty(device_desc)){
					sb.append("\n");
					sb.append(device_desc);
					sb.append("\n");
					multiline = true;
				}

				int rate = ResourceHelper.getInt(2131558584);
				int channels = ResourceHelper.getInt(2131558585);

				if(multiline){
				}else{
					sb.append(' ');
				}

				sb.append("(").append(UiUtils.formatOne(settingsActivity.getString(2131231392), channels)).append(' ')
						.append(UiUtils.formatOne(settingsActivity.getString(2131231389), DataUtils.formatSampleRate(rate))).append(')');

				pref.setSummary(sb);

			}else{
				pref.setSummary(null);
			}

			// Per-route options, the HD flag and the title id are handed to the shared change
			// listener for this device.
			long options =	(NativePluginManager.NativeOutputQueries.getOptions(plugin.id, route));
			cpref.setOnPreferenceChangeListener(AudioOutputDeviceSettings.createOutputChangeListener(settingsActivity, uniqName, route_name, route, options, is_hd, titleId));

			// Each key stores the plugin name chosen for that device; if it is missing or empty,
			// the value defaults to the "output.osl" plugin, so that plugin's screen shows such
			// devices as checked.
			String value = sp.getString(key, null);
			if(UiUtils.isNullOrEmpty(value)){
				value = "com.lanvobex.audioplayer/output.osl";
			}

			if(uniqName != null && uniqName.equals(value)){
				cpref.setChecked(true);
				cs.checked = true;
			}else{
				cpref.setChecked(false);
			}

			cpref.setPersistent(true);
		}

		// After confirmation, device presets for this plugin are written and committed
		// synchronously.
		Preference reset = findPreference2("restore_defaults");
		reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference){
				confirmAndRefresh(prefsResId, 2131231421, new Runnable() {
					@Override
					public final void run(){
						OutputPrefs outputPrefs = new OutputPrefs(settingsActivity);
						SharedPreferences prefs = TypedPrefsManager.getPrefs(outputPrefs.context);
						if(prefs != null){
							SharedPreferences.Editor editor = prefs.edit();
							OutputPrefs.putDevicePresets(editor, uniqName);
							editor.commit();
						}
					}
				}, noticeRunnable);

				return true;
			}
		});
	}

	/**
	 * Mutable flag that setup sets when any remaining device switch selects this plugin.
	 */
	public static final class CheckState {
		public boolean checked;

		protected CheckState(){
		}
	}

	@Override
	public final void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object payload){
		// These two messages rebuild the output preferences; every message, handled or not, is
		// then passed on to the base class.
		switch(msg){
			// Messages that require the output preferences to be rebuilt
			case R.id.msg_player_service_started:
			case 2131559112:
				setupOutputPreferences();
				break;
		}

		super.onBusMsg(bus, msg, arg1, arg2, payload);
	}

}
