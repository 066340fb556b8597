/*
 * Fills the output plugins list screen with one entry per installed output plugin, showing its
 * description and, in bold, the device routes currently assigned to it. Route assignments come
 * from the stored output_<route> keys, and unset routes count under the default osl plugin.
 * Entries are created on first use; later refreshes update only the widget and summary. Refreshes
 * run on each preference refresh and when the player service starts.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AudioOutputPluginsSettings extends SettingsHelperBase {

	public AudioOutputPluginsSettings(@NonNull SettingsActivity activity, @NonNull PreferenceHost host, int mainPreferences, @Nullable Bundle savedInstanceState){
		super(activity, host, mainPreferences, savedInstanceState);
	}
	
	@Override
	protected final void populatePreferences(){ }

	@Override
	public final void onPreferencesRefreshed(){
		populatePluginList();
		super.onPreferencesRefreshed();
	}
	
	
	private void populatePluginList(){
		// Loads plugins of the two listed types; only type -2147483645 entries open a settings
		// fragment below.
		ArrayList<PluginInfo> plugins = PluginUtils.loadInstalledPlugins(settingsActivity, new int[]{-2147483645, 3});

		NativePluginManager noameplgnmgr = (NativePluginManager)settingsActivity.getApplication().getSystemService("__NativePluginManager");
		
		SharedPreferences prefs = preferenceScreen.getSharedPreferences();
		
		String packageName = settingsActivity.getPackageName();
		
		// Maps each output plugin name to the display names of routes 0 to 4 that use it; e.g. if
		// routes 0 and 2 have no stored output, both names go under the osl default.
		HashMap<String, ArrayList<String>> devices = new HashMap<>();
		for (int i = 0; i < 5; i++){
			String name = AudioRouter.routeToName(i);
			String outPrefKey = "output_" + name;
			String output = prefs.getString(outPrefKey, null);
			if (NullChecks.isNullOrEmpty(output)){
				output = "com.lanvobex.audioplayer/output.osl";
			}
			ArrayList<String> deviceNames = devices.get(output);
			if (deviceNames == null){
				deviceNames = new ArrayList<>();
				devices.put(output, deviceNames);
			}
			int deviceId = settingsActivity.getResources().getIdentifier("device_" + name, "string", packageName);
			// A route without a device_<name> string resource is listed by its raw name.
			deviceNames.add(deviceId != 0 ? settingsActivity.getString(deviceId) : name);
		}

		int inputId = ResourceHelper.getInt(2131558580);
		NativePluginInfo input = null;
		if (inputId >= 0){
			input = noameplgnmgr.getNativePluginById(inputId);
		}

		String fragmCanonicalName = SettingsFragment.class.getCanonicalName();

		PreferenceGroup parentScreen = (PreferenceGroup)preferenceScreen.findPreference("output_plugins_list");

		for (int i = 0; i < plugins.size(); i++){
			PluginInfo plugin = plugins.get(i);

			String key = "pa_output_" + plugin.uniqueName;
			Preference p = preferenceScreen.findPreference(key);
			// New entries are added once and found by key afterwards, so title, key and fragment
			// extras are set only here.
			if (p == null){
				p = new Preference(settingsActivity);
				parentScreen.addPreference(p);
				p.setTitle(plugin.getLocalizedName(settingsActivity));
				p.setPersistent(false);
				p.setKey(key);
				if (plugin.pluginType == -2147483645){
					p.setFragment(fragmCanonicalName);
					Bundle params = p.getExtras();
					params.putString("target", "audio_output");
					params.putString("uniqName", plugin.uniqueName);
				}
			}
			// Disabled entries keep their previous widget and summary.
			if (p.isEnabled()){
				// The entry for the plugin whose id matches that resource value gets an extra
				// widget layout; all others clear it with 0.
				if (input != null && input.uniq_name.equals(plugin.uniqueName)){
					p.setWidgetLayoutResource(2130968750);
				}else{
					p.setWidgetLayoutResource(0);
				}
				
				SpannableStringBuilder sb = new SpannableStringBuilder();
				// A description resource id takes precedence over the plain description text.
				String descStr = plugin.descriptionResId != 0 ? settingsActivity.getString(plugin.descriptionResId) : plugin.description;
				boolean hasDescription = false;
				if (!NullChecks.isNullOrEmpty(descStr)){
					sb.append(descStr);
					hasDescription = true;
				}
				ArrayList<String> list = devices.get(plugin.uniqueName);
				if (list != null && list.size() > 0){
					if (hasDescription){
						sb.append("\n");
					}
					for (String dev : list){
						int pos = sb.length();
						sb.append(dev);
						sb.setSpan(new StyleSpan(Typeface.BOLD), pos, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append("  ");
					}
					// Each name is followed by two spaces, so deleting the last two characters
					// trims the trailing separator; e.g. ["A", "B"] gives "A  B".
					sb.delete(sb.length() - 2, sb.length());
				}
				if (sb.length() > 0){
					p.setSummary(sb);
				}else{
					p.setSummary(null);
				}
			}
		}
		NativePluginInfo osl = noameplgnmgr.getNativePluginByName("com.lanvobex.audioplayer/output.osl");
		findPreference2("output_unassigned_text").setSummary(NullChecks.formatOne(settingsActivity.getString(2131231408), osl.name));

		Preference reset = findPreference2("restore_defaults");
		reset.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public final boolean onPreferenceClick(Preference preference){
				// After confirmation, it resets all output preferences through
				// OutputPrefs.resetDefaults and commits synchronously.
				confirmAndRefresh(prefsResId, 2131231420, new Runnable(){
					@Override
					public final void run(){
						SharedPreferences.Editor editor = TypedPrefsManager.getPrefs(new OutputPrefs(settingsActivity).context).edit();
						OutputPrefs.resetDefaults(editor);
						editor.commit();
					}
				}, noticeRunnable);
				return true;
			}
		});
	}

	@Override
	public final void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj){
		switch (what){
			// Rebuilds the list once when the player service starts, with no timed retries.
			case R.id.msg_player_service_started:{
				populatePluginList();
				break;
			}
		}
		super.onBusMsg(bus, what, arg1, arg2, obj);
	}
}
