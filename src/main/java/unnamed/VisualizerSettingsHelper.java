/*
 * Manages the visualizer settings screen: listeners for display options, two rescan actions for
 * preset scanning, and on/off switches for preset sources. A broadcast receiver, registered in the
 * constructor and unregistered in onDestroy, follows scan start and finish. refreshScanState turns
 * that into the loading and enabled state of both rescan rows and, once idle, queries preset stats
 * that updateStats writes into the rescan summary. Source switches keep inverted values in the
 * private "vis_presets" SharedPreferences. Stored keys of preset packages not found by the scan
 * are deleted, and a package named in the intent is scrolled into view on the next resume.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.SparseArray;

import com.lanvobex.audioplayer.preference.ProgressPreference;
import com.lanvobex.audioplayer.preference.RawTextPreference;
import com.lanvobex.audioplayer.preference.RedirectPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.milk.scanner.MilkScanService;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class VisualizerSettingsHelper extends SettingsHelperBase {

	/**
	 * Identity token for the stats-refresh runnable posted to mainHandler, so
	 * removeCallbacksAndMessages(rescanToken) cancels only those posts.
	 */
	@NonNull
	private final Object rescanToken = new Object();

	/**
	 * Set in populatePreferences; until then the switch listener ignores changes.
	 */
	@Nullable
	private SharedPreferences presetPrefs;

	/**
	 * Switch of the preset package named by the "vis_presets_pak" intent extra. onResume scrolls
	 * to it once and then clears it.
	 */
	@Nullable
	private Preference activePresetPreference;

	public VisualizerSettingsHelper(@NonNull SettingsActivity activity, @NonNull PreferenceHost host, int prefsResId_, @Nullable Bundle savedInstanceState) {
		super(activity, host, prefsResId_, savedInstanceState);

		// Track scan start/finish to update the rescan preferences
		IntentFilter f = new IntentFilter();
		f.addAction("com.lanvobex.milk.ACTION_SCAN_STARTED");
		f.addAction("com.lanvobex.milk.ACTION_SCAN_FINISHED");
		// scanReceiver is declared below but is an instance field initializer, which runs before
		// this constructor body, so it is already non-null here.
		settingsActivity.registerReceiver(scanReceiver, f);
	}

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only when this helper shows the preferences XML with that fixed resource id,
			// the same id passed to resetToDefaults below. Passing true posts the refresh through
			// the handler instead of running it inside onReceive.
			if(prefsResId == 2131099685) {
				refreshScanState(true);
			}
		}
	};

	@Override
	public final void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; any exception is swallowed so super.onDestroy still runs.
		try {
			settingsActivity.unregisterReceiver(scanReceiver);
		} catch(Exception e) {}

		super.onDestroy();
	}

	@Override
	protected final void populatePreferences() {
		final SettingsActivity activity = settingsActivity;

		host.findPreference("vis_frs_equ").setOnPreferenceChangeListener(clearCacheListener);

		host.findPreference("vis_controls_faded_alpha").setOnPreferenceChangeListener(openSettingsListener2);
		host.findPreference("vis_panel_faded_alpha").setOnPreferenceChangeListener(openSettingsListener2);
		host.findPreference("vis_use_compact_bars").setOnPreferenceChangeListener(openSettingsListener2);
		host.findPreference("vis_list_faded_alpha").setOnPreferenceChangeListener(openSettingsListener2);
		host.findPreference("vis_aa_visible").setOnPreferenceChangeListener(openSettingsListener2);

		host.findPreference("milk_hd").setOnPreferenceChangeListener(clearCacheListener);
		host.findPreference("milk_crop_aspect").setOnPreferenceChangeListener(clearCacheListener);
		host.findPreference("milk_30_fps").setOnPreferenceChangeListener(clearCacheListener);
		host.findPreference("milk_strict").setOnPreferenceChangeListener(clearCacheListener);

		Preference rescan = host.findPreference("vis_rescan");
		// The summary starts as the presets path alone; updateStats later puts the scan stats in
		// front of it.
		rescan.setSummary(getMilkPresetsPath());
		rescan.setOnPreferenceClickListener(
										new Preference.OnPreferenceClickListener() {
											@Override
											public final boolean onPreferenceClick(Preference preference) {
												MilkScanService.startScan(settingsActivity, "pref vis_rescan", false);

												return true;
											}
										});

		host.findPreference("vis_full_rescan").setOnPreferenceClickListener(
										new Preference.OnPreferenceClickListener() {
											@Override
											public final boolean onPreferenceClick(Preference preference) {
												// The full rescan asks for confirmation first and
												// passes true as the full flag, while the plain
												// rescan starts immediately with false.
												showDialog(settingsActivity.getString(2131231322),
																	settingsActivity.getString(2131231324),
																	settingsActivity.getString(2131231348),
																	settingsActivity.getString(2131231322),
																	new Runnable() {
																		@Override
																		public final void run() {
																			MilkScanService.startScan(settingsActivity, "pref vis_full_rescan", true);
																		}
																	});
												return true;
											}
										});

		// false applies the current scan state synchronously while the screen is being built.
		refreshScanState(false);

		RedirectPreference extraDelayInfoRedirect = (RedirectPreference)findPreference2("vis_extra_delay_info");
		extraDelayInfoRedirect.setTargetFragment("audio_outputs");

		host.findPreference("restore_defaults").setOnPreferenceClickListener(
										new Preference.OnPreferenceClickListener() {
											@Override
											public final boolean onPreferenceClick(Preference preference) {
												// The second runnable calls onPreferencesRefreshed
												// once the defaults for this screen's XML are
												// restored.
												resetToDefaults(2131099685,
																	new Runnable() {
																		@Override
																		public final void run() {
																		}
																	},
																	new Runnable() {
																		@Override
																		public final void run() {
																			onPreferencesRefreshed();
																		}
																	});

												return true;
											}
										});

		// May be null; then no package name equals it and nothing is scrolled to on resume.
		String pak = owner.getIntent().getStringExtra("vis_presets_pak");

		SharedPreferences p = activity.getSharedPreferences("vis_presets", Context.MODE_PRIVATE);

		presetPrefs = p;

		PreferenceGroup list = (PreferenceGroup)host.findPreference("list");

		addPresetSwitch(p, list, getString2(2131231699), null, "builtin:");

		String builtinOwnPresetsKey = "apk://" + Uri.encode(activity.getPackageName());  // apk://own.package.name

		addPresetSwitch(p, list, getString2(2131231700), null, builtinOwnPresetsKey);

		PreferenceGroup list3rdParty = (PreferenceGroup)host.findPreference("list_3rdparty");

		addPresetSwitch(p, list3rdParty, getString2(2131231701), "/Android/data/_com.lanvobex.audioplayer/milk_presets", "dir:");

		UiUtils.assertNonNull(activity.getPackageManager());
		MilkPresetScanner pn = new MilkPresetScanner();

		System.nanoTime();
		pn.scanApks(activity);

		// The stored keys are copied into a new set, so removing entries below leaves the
		// preference map untouched.
		HashSet<String> excess = new HashSet<String>(p.getAll().keySet());

		// Leave apk://... keys only (and excluding builtin ones)
		for(Iterator<String> it = excess.iterator(); it.hasNext();) {
			// Drops null keys and non-apk keys such as "builtin:" and "dir:", so only apk keys are
			// candidates for deletion.
			String key = it.next();
			if(key == null || !key.startsWith("apk://")) {
				it.remove();
			}
		}

		// The own-package source is not part of the scanned package list, so its key is removed
		// here to keep its stored state.
		excess.remove(builtinOwnPresetsKey);

		for(MilkPresetScanner.PresetApk presetApk : pn.apks) {
			final String key = "apk://" + Uri.encode(presetApk.packageName);
			final SwitchPreference spNew = addPresetSwitch(p, list3rdParty, presetApk.name, presetApk.packageName, key);
			if(presetApk.packageName.equals(pak)) {
				activePresetPreference = spNew;
			}
			excess.remove(key);
		}

		// Drop stored states of preset apks that are no longer installed
		if(!excess.isEmpty()) {
			// All stale keys are removed in one editor and written with a single asynchronous
			// apply.
			SharedPreferences.Editor editor = p.edit();
			for(String key : excess) {
				editor.remove(key);
			}
			editor.apply();
		}

		// The "dir:" switch is always in this group, so a count of 1 means no preset package was
		// found.
		if(list3rdParty.getPreferenceCount() == 1) {
			RawTextPreference pref = new RawTextPreference(activity);
			pref.setSummary(2131231698);
			list3rdParty.addPreference(pref);
		}
	}

	private String getMilkPresetsPath() {
		return settingsActivity.getString(2131231321, "/Android/data/_com.lanvobex.audioplayer/milk_presets");
	}

	/**
	 * Lazily built map from stat type codes to label strings; rows with any other type are
	 * skipped.
	 */
	SparseArray<String> statNames;

	/**
	 * Reads each cursor row as a type in column 0 and a count in column 1, formats it with the
	 * summary format string, and joins the entries with ", ". For example, rows (5,3), (99,1) and
	 * (1,0) give two entries, because type 99 has no label. If no entry is added, a fallback
	 * string is used. The presets path follows after a blank line.
	 */
	protected final void updateStats(Cursor c) {
		if(statNames == null) {
			statNames = new SparseArray<String>();
			statNames.put(10, settingsActivity.getString(2131231873));
			statNames.put(5, settingsActivity.getString(2131231344));
			statNames.put(1, settingsActivity.getString(2131231345));
			statNames.put(20, settingsActivity.getString(2131231346));
			statNames.put(15, settingsActivity.getString(2131231874));
			statNames.put(8, settingsActivity.getString(2131231875));
		}

		final String summary = settingsActivity.getString(2131231347);

		Preference milkSummary = host.findPreference("vis_rescan");

		// The rescan row may be absent, for instance when the callback arrives for a different
		// preferences screen; the cursor is then left unread.
		if(milkSummary != null) {
			StringBuilder sb = new StringBuilder();
			while(c.moveToNext()) {
				int type = c.getInt(0);
				String name = statNames.get(type);

				if(name == null) {  // Unknown stat type, skip.
					continue;
				}

				sb.append(String.format(summary, name, Integer.toString(c.getInt(1)))).append(", ");
			}
			// A length above 2 means at least one entry was added, so the trailing ", " is
			// trimmed.
			if(sb.length() > 2) {
				sb.setLength(sb.length() - 2);
			} else {
				sb.append(getString2(2131231696));
			}

			String statsStr = sb.append("\n\n").append(getMilkPresetsPath()).toString();

			milkSummary.setSummary(statsStr);
		}
	}

	/**
	 * A scan state of 1 is treated as running: both rescan rows show loading and are disabled. Any
	 * other state builds a runnable that re-enables them and queries the preset stats on the data
	 * executor, feeding the resulting cursor to updateStats.
	 */
	public final void refreshScanState(boolean delayedLoop) {
		final ProgressPreference p = (ProgressPreference)host.findPreference("vis_rescan");
		final ProgressPreference pfull = (ProgressPreference)host.findPreference("vis_full_rescan");

		if(p != null) {
			// Cancels a refresh posted by an earlier call, so only the state read now takes
			// effect.
			mainHandler.removeCallbacksAndMessages(rescanToken);

			if(MilkScanService.getScanState() == 1) {
				p.setLoading(true);
				p.setEnabled(false);
				// The full rescan row is expected to exist whenever the plain rescan row does,
				// since it is used without a null check.
				pfull.setEnabled(false);
				pfull.setLoading(true);
			} else {
				Runnable r = new Runnable() {
					@Override
					public final void run() {
						p.setLoading(false);
						p.setEnabled(true);
						pfull.setEnabled(true);
						pfull.setLoading(false);

						// Update stats (deleted, errors, ...)
						CursorQueries cursorQueries = UiUtils.assertNonNull((CursorQueries)settingsActivity.getApplicationContext().getSystemService("__DataAPI"));
						cursorQueries.createChain().chain(new Operation() {
							@Override public final boolean process(Object a) {
								CursorQueries.QueryArgs args = (CursorQueries.QueryArgs)a;

								// A missing query result or cursor skips the stats update, and the
								// chain still reports success.
								Cursor c = args != null ? args.getCursor() : null;
								if(c != null) {
									updateStats(c);
								}

								return true;
							}
						}).setExecutor(cursorQueries.executor.getExecutor()).
						enqueue(new CursorQueries.QueryArgs(null, (Uri)UiUtils.nonNull(MilkRestUris.baseUri.buildUpon().appendEncodedPath("milk_presets").appendEncodedPath("stats").build()), false, null,
														-1));
					}
				};

				if(delayedLoop) {
					// Posting at the current uptime runs the runnable on a later handler pass,
					// tagged with the token so a newer call can cancel it.
					mainHandler.postAtTime(r, rescanToken, SystemClock.uptimeMillis());
				} else { // run immediately
					r.run();
				}
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Cleared after use so later resumes don't scroll again.
		if(activePresetPreference != null) {
			scrollToPreference(activePresetPreference);
			activePresetPreference = null;
		}
	}

	/**
	 * Posts a fixed message id on the main bus with the "settings" tag and always accepts the
	 * change.
	 */
	protected Preference.OnPreferenceChangeListener openSettingsListener2 = new Preference.OnPreferenceChangeListener() {
		@Override
		public final boolean onPreferenceChange(Preference pref, Object newValue) {
			MessageBus.MessageBusHelper.getBus(settingsActivity, R.id.bus_main).postAsync(2131558701, 0, 0, "settings");

			return true;
		}
	};

	// Stored value is inverted: true means the preset source is disabled
	@NonNull
	private final Preference.OnPreferenceChangeListener presetSwitchListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public final boolean onPreferenceChange(final Preference pref, Object newValue) {
			SharedPreferences p = presetPrefs;
			if(p != null) {
				// newValue is the switch's new checked state, stored negated: switching on stores
				// false and scans the source; switching off erases its presets (eraseAll true).
				boolean old = (Boolean)newValue;
				p.edit().putBoolean(pref.getKey(), !old).apply();
				boolean enable = !old;
				// The preference key doubles as the container identifier given to the scan
				// service.
				MilkScanService.startContainerScan(settingsActivity, "pref switch", enable, pref.getKey(), false);
			}

			return true;
		}
	};

	/**
	 * Switches are not persistent, so their state lives only in the preset SharedPreferences. The
	 * checked state is the negation of the stored value, and a missing key reads as false, so new
	 * sources start checked. For example, a stored true shows as unchecked. setChecked does not
	 * fire presetSwitchListener, so no scan starts here.
	 */
	@NonNull
	private SwitchPreference addPresetSwitch(@NonNull SharedPreferences p, @NonNull PreferenceGroup list, @NonNull String title, @Nullable String summary,
					@NonNull String key) {
		SwitchPreference sp = new SwitchPreference(settingsActivity);
		list.addPreference(sp);
		sp.setTitle(title);
		if(summary != null) {
			sp.setSummary(summary);
		}
		sp.setPersistent(false);
		sp.setOnPreferenceChangeListener(presetSwitchListener);
		sp.setKey(key);

		sp.setChecked(!p.getBoolean(key, false));
		return sp;
	}
}
