/*
 * Builds the per-device settings page for one native audio output plugin, named by the host
 * arguments "uniqName" and "device". Each refresh checks those arguments and reads the plugin's
 * option bitmask for that device route. It then configures, re-keys, hides or disables each
 * preference according to the set bits. Preferences start under generic keys and are renamed to
 * device-specific keys built by OutputPrefs.devicePrefix, so later refreshes look them up under
 * either key. Changes are stored in shared preferences and announced as a device-selected message
 * on the player command bus, and a player-service start triggers a few delayed re-refreshes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.TwoStatePreference;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.dialogs.AudioBufferActivity;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.preference.NumberListPreference;
import com.lanvobex.audioplayer.preference.SeekbarPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.SwitchStringPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * populatePreferences is empty, so all setup happens in refreshOutputOptions, which
 * onPreferencesRefreshed and retryRunnable call.
 */
public final class AudioOutputDeviceSettings extends SettingsHelperBase {
	/**
	 * Plugin unique names that have already shown the first-enable warning dialog; being static,
	 * the set outlives this page, so each name warns at most once per process. It is created
	 * lazily on the first warning.
	 */
	@Nullable
	private static HashSet warnedDevices;

	/**
	 * Counts retryRunnable runs since the last service-start message; onBusMsg resets it to 0.
	 */
	private int tickCount;

	/**
	 * Starting from tickCount 0, it refreshes at 500, 1000 and 1500 ms after the service-start
	 * message; after the third run tickCount is 3 and it stops reposting.
	 */
	protected Runnable retryRunnable = new Runnable(){
		@Override
		public final void run(){
			refreshOutputOptions();
			tickCount++;
			if (tickCount < 3) { // try again a few times
				mainHandler.postDelayed(this, 500l);
			}
		}
	};

	public AudioOutputDeviceSettings(@NonNull SettingsActivity activity, @NonNull PreferenceHost host, int mainPreferences, @Nullable Bundle savedInstanceState){
		super(activity, host, mainPreferences, savedInstanceState);
	}
	
	@Override
	protected final void populatePreferences(){ }

	@Override
	public final void onPreferencesRefreshed(){
		refreshOutputOptions();
		super.onPreferencesRefreshed();
	}

	/**
	 * Reads plugin and device from the host arguments, then configures each preference group in
	 * turn; on invalid arguments it clears the screen and finishes the owner instead. It can run
	 * repeatedly because each lookup falls back to the device-specific key set by an earlier call.
	 */
	private void refreshOutputOptions(){
		String uniqName = host.getArguments().getString("uniqName");

		NativePluginManager noameplgnmgr = (NativePluginManager)settingsActivity.getApplication().getSystemService("__NativePluginManager");

		NativePluginInfo plugin;
		// A failing lookup is logged and treated like a missing plugin, ending in the same finish
		// path below.
		try{
			plugin = noameplgnmgr.getNativePluginByName(uniqName);
		}catch(Throwable t){
			Log.e("SettingsHelperAudioOutputDeviceOpts", "", t);
			plugin = null;
		}
		String deviceStr = host.getArguments().getString("device");
		// Any missing plugin, device or unique name empties the screen and closes the page, so
		// nothing below runs with null arguments.
		if (plugin == null || deviceStr == null || deviceStr.length() == 0 || uniqName == null || uniqName.length() == 0){
			Log.e("SettingsHelperAudioOutputDeviceOpts", "got plugin=" + plugin + " uniqName=" + uniqName + " device=" + deviceStr, new Exception());
			preferenceScreen.removeAll();
			owner.finish();
			return;
		}
		int device = AudioRouter.nameToRoute(deviceStr);
		
		// nameToRoute returns -1 for an unknown device name, handled like a missing argument.
		if (device == -1){
			Log.e("SettingsHelperAudioOutputDeviceOpts", "bad device=" + deviceStr, new Exception());
			preferenceScreen.removeAll();
			owner.finish();
			return;
		}
		
		int outputId = ResourceHelper.getInt(2131558580);
		boolean isDefaultOutput = (plugin.id == outputId);
		
		// inputId is read from resources only when this plugin's id matches that resource value,
		// otherwise 255; the frequency block shows hardware bits and rate only when inputId equals
		// the route.
		int inputId = isDefaultOutput ? ResourceHelper.getInt(2131558587) : 255;

		long options = NativePluginManager.NativeOutputQueries.getOptions(plugin.id, device);
		// A -1 result is treated as no option bits, so every flag preference below is removed or
		// disabled and the rate list stays empty.
		if (options == -1l){
			options = 0;
		}

		String uniqOutSuffix = DataUtils.sanitizeKey(uniqName);
		
		String packageName = settingsActivity.getPackageName();
		int descId = settingsActivity.getResources().getIdentifier("pa_output_" + uniqOutSuffix, "string", packageName);
		int deviceId = settingsActivity.getResources().getIdentifier("device_" + deviceStr, "string", packageName);
		
		setTitle2(deviceId);

		SharedPreferences prefs = preferenceScreen.getSharedPreferences();
		Preference p;
		String prefsPrefix;
		
		p = findPreference2("bt_dvc_msg");
		// The bt_dvc_msg note is kept only for route 2.
		if (p != null && device != 2){
			preferenceScreen.removePreference(p);
		}

		// True only for these two plugin names; it enables the first-enable warning dialog and
		// picks the alternate float-output summary.
		boolean showWarnings = ("com.lanvobex.audioplayer/output.athd".equals(uniqName) || "com.lanvobex.audioplayer/output.oslhd".equals(uniqName));
		{ // current output
			String prefKey = "output_" + deviceStr;
			// On the first refresh the switch is found by its generic key; setKey below renames it
			// to output_<device>, so later refreshes find it under that key.
			SwitchStringPreference sp = (SwitchStringPreference)preferenceScreen.findPreference("output_switch");
			if (sp == null){
				sp = (SwitchStringPreference)preferenceScreen.findPreference(prefKey);
			}
			sp.setSummary(formatBoldSummary(settingsActivity.getString(2131231654), settingsActivity.getString(descId), settingsActivity.getString(deviceId)));
			
			OnPreferenceChangeListener listener = createOutputChangeListener(settingsActivity, uniqName, deviceStr, device, options, showWarnings, descId);
			sp.setOnPreferenceChangeListener(listener);
			sp.setKey(prefKey);
			sp.booleanStringValue = uniqName;
			
			String selectedOutput = prefs.getString(prefKey, null);
			// When nothing is stored, the osl output counts as selected, so that plugin's switch
			// shows checked.
			if (TextUtils.isEmpty(selectedOutput)){
				selectedOutput = "com.lanvobex.audioplayer/output.osl";
			}
			if (uniqName != null && uniqName.equals(selectedOutput)){
				sp.setChecked(true);
			}else{
				sp.setChecked(false);
			}
			sp.setPersistent(true);
		}


		{ // buffer size
			// This per-plugin, per-device prefix is reused by every later block and by
			// setupFlagPreference.
			prefsPrefix = OutputPrefs.devicePrefix(uniqName, deviceStr);
			int bufSizeMs = prefs.getInt(prefsPrefix + "buf_ms", 0);
			int dspBuffers = prefs.getInt(prefsPrefix + "dsp_bufs", 0);
			int preset = prefs.getInt(prefsPrefix + "buf_preset", 0);
			StringBuilder sb = new StringBuilder();
			String[] array = settingsActivity.getResources().getStringArray(R.array.buf_presets);
			// An out-of-range preset index just leaves the preset name out; e.g. buf_preset 1,
			// buf_ms 20, dsp_bufs 4 gives "<preset 1 name>, <20 formatted> x 4".
			if (preset >= 0 && preset < array.length){
				sb.append(array[preset]).append(", ");
			}

			sb.append(NullChecks.formatOne(settingsActivity.getString(2131230872), bufSizeMs));
			sb.append(" x ").append(dspBuffers);

			p = findPreference2("buffer_size");
			p.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public final boolean onPreferenceClick(Preference preference){
					Intent i = new Intent(settingsActivity, AudioBufferActivity.class);
					i.putExtra("uniqName", uniqName);
					i.putExtra("device", deviceStr);
					// Opens the buffer editor for this plugin and device with request code 1000;
					// returning false reports the click as not handled.
					host.startActivityForResult(i, 1000);
					return false;
				}
			});
			p.setSummary(sb);
		}

		// Shared by the rate, flag and latency preferences; unlike the output switch listener, it
		// posts the event with this plugin's unique name and shows no warning.
		OnPreferenceChangeListener outputChangeListener = new OnPreferenceChangeListener(){
			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue){
				OutputDevices.DeviceSelectedEvent e = new OutputDevices.DeviceSelectedEvent(uniqName, deviceStr);
				MessageBus.MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd).postAsync(R.id.msg_device_selected, 1, 0, e);
				return true;
			}
		};

		List<Integer> frList = new ArrayList<>();
		List<String> frStringsList = new ArrayList<>();
		{ // fill frequency spinner with data
			// Each set bit from 0x100000 to 0x8000000 adds one rate, highest first, so entries and
			// values stay index-aligned; e.g. only bits 0x200000 and 0x100000 give [48000, 44100].
			if ((options & 0x8000000L) != 0){
				frList.add(384000);
				frStringsList.add(settingsActivity.getString(2131231389, "384"));
			}
			if ((options & 0x4000000L) != 0){
				frList.add(352800);
				frStringsList.add(settingsActivity.getString(2131231389, "352.8"));
			}
			if ((options & 0x2000000L) != 0){
				frList.add(192000);
				frStringsList.add(settingsActivity.getString(2131231389, "192"));
			}
			if ((options & 0x1000000L) != 0){
				frList.add(176400);
				frStringsList.add(settingsActivity.getString(2131231389, "176.4"));
			}
			if ((options & 0x800000L) != 0){
				frList.add(96000);
				frStringsList.add(settingsActivity.getString(2131231389, "96"));
			}
			if ((options & 0x400000L) != 0){
				frList.add(88200);
				frStringsList.add(settingsActivity.getString(2131231389, "88.2"));
			}
			if ((options & 0x200000L) != 0){
				frList.add(48000);
				frStringsList.add(settingsActivity.getString(2131231389, "48"));
			}
			if ((options & 0x100000L) != 0){
				frList.add(44100);
				frStringsList.add(settingsActivity.getString(2131231389, "44.1"));
			}
		}

		int defDefaultFreq;
		// Fallback rate when nothing usable is stored: 96000 for route 2, 192000 for every other
		// route.
		switch (device){
			case 2: defDefaultFreq = 96000; break;
			default: defDefaultFreq = 192000; break;
		}
		String mhzSfx = settingsActivity.getString(2131231389);
		{ // frequency
			String sampleRateKey = prefsPrefix + "sample_rate";
			NumberListPreference sampleRatePref = (NumberListPreference)findPreference2("sample_rate");
			if (sampleRatePref == null){
				sampleRatePref = (NumberListPreference)findPreference2(sampleRateKey);
			}
			Preference bitsPref = findPreference2("sample_bits_static");
			Preference aspRatePref = findPreference2("sample_rate_static");
			int sampleBits = ResourceHelper.getInt(2131558585);
			String bitsText = "-";
			int samplingRate;
			// Hardware bits and rate are shown only when inputId equals the route; otherwise the
			// rate is 0 and bits read "-".
			if (inputId == device){
				samplingRate = ResourceHelper.getInt(2131558584);
				bitsText = String.valueOf(sampleBits);
			}else{
				samplingRate = 0;
			}
			// A "-" bits value is shown as it is, skipping the format string.
			String bitsSummary = !"-".equals(bitsText) ? NullChecks.formatOne(settingsActivity.getString(2131231391), bitsText) : bitsText;
			bitsPref.setSummary(NullChecks.formatOne(settingsActivity.getString(2131231646), bitsSummary));

			int prevDefaultFreq = defDefaultFreq;
			if (sampleRatePref != null){
				if (frList.size() > 0){
					// A stored rate of 0 falls back to the route default; the stored value is not
					// checked against the supported list.
					defDefaultFreq = prefs.getInt(sampleRateKey, defDefaultFreq);
					if (defDefaultFreq == 0){
						defDefaultFreq = prevDefaultFreq;
					}

					// create entries
					int[] freqArr = new int[frList.size()];
					for (int i = 0; i < frList.size(); i++){
						freqArr[i] = frList.get(i);
					}
					sampleRatePref.entryValues = freqArr;
					sampleRatePref.entries = frStringsList.toArray(new String[frStringsList.size()]);

					sampleRatePref.setValue(defDefaultFreq);

					sampleRatePref.setKey(sampleRateKey);
					sampleRatePref.setPersistent(true);
					sampleRatePref.setOnPreferenceChangeListener(outputChangeListener);
					String freq = NullChecks.formatOne(mhzSfx, DataUtils.formatSampleRate(defDefaultFreq));

					String freqStr = DataUtils.formatSampleRateWithLabel(mhzSfx, samplingRate);

					String impStr = ((options & 0x2000000000000L) == 0 ? settingsActivity.getString(2131231410) : settingsActivity.getString(2131231411));

					// Masking with ~0xffffffffffffffL keeps only the top byte, so this is true
					// when that byte equals 1 (1 << 56 = 72057594037927936) and the route is 2; it
					// adds one more paragraph to the summary.
					boolean hasFixedRate = ((options & ~0xffffffffffffffL) == 72057594037927936L && device == 2);
					String desc = NullChecks.formatOne(impStr, freqStr) + "\n" + settingsActivity.getString(2131231412)
							+ (hasFixedRate ? ("\n\n" + getString2(2131231413)) : "");
					sampleRatePref.setSummary(NullChecks.formatOne(settingsActivity.getString(2131231409), freq) + "\n" + desc);
				}else{
					// With no supported rates the list preference is removed, and the static rate
					// summary below is shown instead.
					preferenceScreen.removePreference(sampleRatePref);
					sampleRatePref = null;
				}
			}

			// Only one rate view survives: the editable list when it exists, otherwise the static
			// summary, which reads "-" when samplingRate is 0.
			if (aspRatePref != null){
				if (sampleRatePref == null){
					aspRatePref.setSummary(NullChecks.formatOne(settingsActivity.getString(2131231645), samplingRate == 0 ? "-" : NullChecks.formatOne(mhzSfx, DataUtils.formatSampleRate(samplingRate))));
				}else{
					preferenceScreen.removePreference(aspRatePref);
				}
			}
		}// end - frequency

		Preference reset = findPreference2("restore_defaults");
		reset.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public final boolean onPreferenceClick(Preference preference){

				// After confirmation, it writes the preset values for this plugin and route in one
				// synchronous commit; null preferences skip the write.
				confirmAndRefresh(prefsResId, 2131231291, new Runnable(){
					@Override
					public final void run(){
						OutputPrefs outputPrefs = new OutputPrefs(settingsActivity);
						SharedPreferences preferences = TypedPrefsManager.getPrefs(outputPrefs.context);
						if (preferences != null){
							SharedPreferences.Editor editor = preferences.edit();
							OutputPrefs.putPresetValues(editor, uniqName, device);
							editor.commit();
						}
					}
				}, noticeRunnable);
				return true;
			}
		});

		{ // sw mix
			// Bit 0x800000000 takes precedence over bits 0x500000000000000 when choosing the
			// alternate title.
			Preference pref = setupFlagPreference(prefsPrefix, "oem_variant", options, 262144, prefs, outputChangeListener, true);
			if (pref != null){
				if ((options & 0x800000000L) != 0){
					pref.setTitle(2131231869);
				}else if ((options & 0x500000000000000L) != 0){
					pref.setTitle(2131231867);
				}
			}
		}

		{ // sw gain
			// With remove false, the gain switch stays visible but is disabled and unchecked when
			// bit 16 is missing; bit 0x20000 forces that state and a different summary even when
			// bit 16 is set.
			Preference pref = setupFlagPreference(prefsPrefix, "no_dvc", options, 16, prefs, outputChangeListener, false);
			if (pref != null){
				if ((options & 0x20000L) != 0){
					pref.setEnabled(false);
					((TwoStatePreference)pref).setChecked(false);
					pref.setSummary(2131231423);
				}else if ((options & 0x10L) == 0){
					pref.setSummary(2131231422);
				}
			}
		}

		{ // headroom
			setupFlagPreference(prefsPrefix, "no_headroom", options, 32, prefs, outputChangeListener, true);
		}

		{ // AEQ
			setupFlagPreference(prefsPrefix, "no_equ", options, 64, prefs, outputChangeListener, true);
		}

		{ // 32-bit float
			// Below API 21 the mask is 0, so setupFlagPreference removes the float switch whatever
			// the options are.
			int optMask = (Build.VERSION.SDK_INT >= 21 ? 128 : 0);
			Preference pref = setupFlagPreference(prefsPrefix, "float", options, optMask, prefs, new OnPreferenceChangeListener(){
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue){
					outputChangeListener.onPreferenceChange(preference, newValue); // forward
					return true;
				}
			}, true);
			if (pref != null){
				// showWarnings or route 3 selects the alternate summary.
				if (showWarnings || device == 3){
					pref.setSummary(2131231405);
				}else{
					pref.setSummary(2131231404);
				}
			}
		}

		{ // latency
			String lkey = prefsPrefix + "vis_latency_ms";
			p = findPreference2("vis_latency_ms");
			if (p == null){
				p = findPreference2(lkey);
			}
			if (p != null){
				// Stored milliseconds default to 0; value, summary, device key and listener are
				// applied as for the flag preferences.
				int defVal = prefs.getInt(lkey, 0);
				String lkeyText = NullChecks.formatOne(settingsActivity.getString(2131231363), deviceStr);
				String millisecText = settingsActivity.getString(2131231364);

				((SeekbarPreference)p).setValue(defVal);
				p.setSummary(NullChecks.formatOne(millisecText, defVal));
				p.setKey(lkey);
				p.setPersistent(true);
				p.setOnPreferenceChangeListener(outputChangeListener);
			}
		}

		{ // ducking
			setupFlagPreference(prefsPrefix, "no_duck", options, 8192, prefs, outputChangeListener, true);
		}
	}

	/**
	 * Finds a two-state preference by its generic name or, after an earlier call, by prefsPrefix +
	 * cbname. If any optMask bit is set in options, it loads the stored boolean (default false),
	 * re-keys the preference and attaches listener; otherwise it removes the preference when
	 * remove is true, or disables and unchecks it. It returns the preference even after removal,
	 * or null when neither key matches.
	 */
	private Preference setupFlagPreference(String prefsPrefix, String cbname, long options, int optMask, SharedPreferences prefs, OnPreferenceChangeListener listener, boolean remove){
		Preference p;
		String prefkey = prefsPrefix + cbname;
		p = findPreference2(cbname);
		if (p == null){
			p = findPreference2(prefkey);
		}
		if (p != null){
			if ((optMask & options) != 0){
				((TwoStatePreference)p).setChecked(prefs.getBoolean(prefkey, false));
				p.setKey(prefsPrefix + cbname);
				p.setPersistent(true);
				p.setOnPreferenceChangeListener(listener);
			}else if (remove){
				preferenceScreen.removePreference(p);
			}else{
				p.setEnabled(false);
				((TwoStatePreference)p).setChecked(false);
			}
		}
		return p;
	}

	/**
	 * Needs only an application context, and each toggle posts a device-selected event with a null
	 * plugin name for this route. Turning the switch on with showWarning set shows a dialog once
	 * per plugin name, built from base text plus paragraphs chosen by route and option bits.
	 */
	static Preference.OnPreferenceChangeListener createOutputChangeListener(Context context, @NonNull final String uniqName, @NonNull final String deviceStr, final int device, final long options, final boolean showWarning, final int descId){
		final Context appCtx = context.getApplicationContext();
		return new Preference.OnPreferenceChangeListener(){
			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue){
				HashSet ws = warnedDevices;
				// newValue is cast to Boolean, so this listener expects a two-state preference.
				if ((Boolean)newValue && showWarning && (ws == null || !ws.contains(uniqName))){
					if (ws == null){
						warnedDevices = (ws = new HashSet(4));
					}
					ws.add(uniqName);
					String msg = appCtx.getString(2131231473) + "\n\n" + appCtx.getString(2131231474);
					// On routes other than 2, bit 0x200000000 adds a paragraph, and a top byte of
					// 2 (2 << 56 = 144115188075855872) adds one more.
					if (device != 2 && (options & 0x200000000L) != 0){
						msg += "\n\n" + appCtx.getString(2131231472);
						if ((options & ~0xffffffffffffffL) == 144115188075855872L){
							msg += "\n\n" + appCtx.getString(2131231471);
						}
					}
					if (device == 2){
						msg += "\n\n" + appCtx.getString(2131231475);
					}
					TextAlertDialogActivity.showAlert(appCtx, appCtx.getString(descId), msg);
				}
				OutputDevices.DeviceSelectedEvent e = new OutputDevices.DeviceSelectedEvent(null, deviceStr);
				MessageBus.MessageBusHelper.getBus(appCtx, R.id.bus_player_cmd).postAsync(R.id.msg_device_selected, 1, 0, e);
				// Returning true lets the switch store its new value even when a dialog is shown.
				return true;
			}
		};
	}

	/**
	 * Replaces the literal placeholders %1$s and %2$s in formatString with s1 and s2 in bold; no
	 * other format syntax is processed.
	 */
	public static CharSequence formatBoldSummary(String formatString, String s1, String s2){
		SpannableStringBuilder ssb = new SpannableStringBuilder(formatString);
		SpannableString ss1 = new SpannableString(s1);
		ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString ss2 = new SpannableString(s2);
		ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return TextUtils.replace(ssb, new String[]{"%1$s", "%2$s"}, new SpannableString[]{ss1, ss2});
	}

	@Override
	public final void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj){
		switch (what){
			// Restarts the retry chain; removing callbacks first keeps repeated start messages
			// from running two chains that share tickCount.
			case R.id.msg_player_service_started:{
				tickCount = 0;
				mainHandler.removeCallbacks(retryRunnable);
				mainHandler.postDelayed(retryRunnable, 500l);
				break;
			}
		}
		// Base handling runs for every message, including this one.
		super.onBusMsg(bus, what, arg1, arg2, obj);
	}
}
