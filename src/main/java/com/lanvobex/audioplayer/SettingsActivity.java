/*
 * Builds the settings screen from a preference XML resource and attaches a listener to each
 * preference that needs one. Some listeners act at once, for example by rescanning or reloading
 * player settings. Others show a confirmation dialog, return false so the change is not stored,
 * and then store it themselves from the dialog's positive button. Every dialog goes through
 * showDialog, which hands it to the DialogManager before it is shown; that manager is restored in
 * onCreate, retained across configuration changes and destroyed in onDestroy. A PlayerController
 * exists only while the activity is in the foreground, so listeners check it for null, and a
 * minute-tick receiver keeps the sleep timer summary current until no timer is set. Two background
 * tasks, one exporting playlists and one refreshing folder art, run from here with progress
 * handled by ListWrapperTask.
 */
package com.lanvobex.audioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.Utils;
import com.lanvobex.audioplayer.dialogs.AutoFindDialogActivity;
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.dialogs.SupportDialogActivity;
import com.lanvobex.audioplayer.dialogs.SupportSendMessageActivity;
import com.lanvobex.audioplayer.equalizer.EqualizerEffect;
import com.lanvobex.audioplayer.player.PlayerController;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.NumberListPreference;
import com.lanvobex.audioplayer.preference.ThemePreference;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.processing.DvcProcessor;
import com.lanvobex.audioplayer.rest.RestConstants;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.PlaylistWriter;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.audioplayer.widget.ToastHelper;
import com.lanvobex.audioplayer.widget.listwrappers.ListWrapperTasks.ListWrapperListener;
import com.lanvobex.audioplayer.widget.listwrappers.ListWrapperTasks.ListWrapperTask;
import com.lanvobex.audioplayer.widget.listwrappers.ListWrapperTasks.PlaylistImportTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Settings screen.
 */
public class SettingsActivity extends PreferenceActivity implements DialogHost {
	/**
	 * Set when opened to pick a theme; back then returns to StartupActivity.
	 */
	private boolean returnToStartup;

	/**
	 * Launches settings and opens the music folders screen.
	 */
	public static void launchFolders(final Context context) {
		final Intent intent = new Intent(context, SettingsActivity.class);
		// SINGLE_TOP together with CLEAR_TOP reuses a SettingsActivity already in the task and
		// clears the activities above it, rather than stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The key matches OPEN_EXTRA, and the value "folders" is one of the two that onStart acts
		// on.
		intent.putExtra("open", "folders");
		context.startActivity(intent);
	}
    
	/**
	 * Key of a one-shot extra that onStart reads and then removes; it handles "folders" and
	 * "theme" and ignores any other value.
	 */
	static final String OPEN_EXTRA = "open";

	/**
	 * Tracks every dialog passed to showDialog and every list wrapper listener so they can be
	 * retained across a configuration change and torn down in onDestroy.
	 */
	private DialogManager dialogManager = new DialogManager(this);
    /**
     * Null between onPause and the next onResume, and after onDestroy, so every use below is
     * guarded by a null check.
     */
    private PlayerController player;

	/**
	 * Strings, layouts and raw texts used by this activity, including those read by readRawText,
	 * all come from the application's getAppResources rather than the activity's own resources.
	 */
	@Override public Resources getResources() {
		return Application.getInstance().getAppResources();
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		final Application app = (Application)getApplication();

		// Runs before the theme, super.onCreate and any preference setup.
		app.onActivityCreate();

		// The theme has to be set before super.onCreate and before the preferences are inflated,
		// so that their views resolve styled attributes against it.
		setTheme(2131296364);

		super.onCreate(savedInstanceState);

		// The controller is created before the listeners are attached, so a change made right
		// after opening can already reload player settings.
		createPlayer();

		// Counterpart of dialogManager.retain() in onRetainNonConfigurationInstance.
		dialogManager.restore();

		addPreferencesFromResource(2131034113);

		// Starts as true, so when widget packs are not supported the install button is removed
		// exactly as if the pack were present; only a failed package lookup leaves the button
		// visible.
		boolean widgetPackInstalled = true;
		if( Application.widgetPackSupported) {
			try {
				// Check if PlayerWidgetPack1 is installed
				getPackageManager().getPackageInfo("com.lanvobex.audioplayer.widgetpack1", 0);
			} catch( final PackageManager.NameNotFoundException e) { widgetPackInstalled = false; }
		}
		if( widgetPackInstalled) {
			final Preference button = findPreference("install_widget_pack1");
			getPreferenceScreen().removePreference(button);
		}

		// setup click listeners for preferences
		findPreference("about_ffmpeg_license").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// Each license entry follows the same pattern: read a raw text resource into memory on
			// click and show it in the scrolling text dialog; returning true marks the click as
			// handled.
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231095, readRawText(SettingsActivity.this, 2131099651)); return true; }
		});
		findPreference("about_libflac").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231091, readRawText(SettingsActivity.this, R.xml.ui)); return true; }
		});
		findPreference("about_taglib_license").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231099, readRawText(SettingsActivity.this, 2131099653)); return true; }
		});
		findPreference("about_android_notice").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231088, readRawText(SettingsActivity.this, 2131099648)); return true; }
		});
		findPreference("about_wv").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231103, readRawText(SettingsActivity.this, R.xml.library_lists)); return true; }
		});
		findPreference("about_tta_license").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231105, readRawText(SettingsActivity.this, 2131099651)); return true; }
		});
		findPreference("about_mpc").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231108, readRawText(SettingsActivity.this, R.xml.local_res_for_tags_settings)); return true; }
		});
		findPreference("about_treeview").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) { showTextDialog(2131231110, readRawText(SettingsActivity.this, 2131099650)); return true; }
		});
		findPreference("rescan_folders").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// A plain rescan without confirmation, unlike the full rescans below that ask first.
			public final boolean onPreferenceClick( final Preference preference) { ScanDispatcherService.rescan(SettingsActivity.this); return true; }
		});

		final Preference encoding = findPreference("tag_encoding");
		// The change is vetoed and only the dialog's positive button applies it, so cancelling
		// leaves the old encoding in place.
		encoding.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final Runnable action = new Runnable() {
					public final void run() {
						((ListPreference)findPreference("tag_encoding")).setValue((String)newValue);
						TagReader.setEncoding((String)newValue);
						// A changed encoding affects tags already in the library, so every file is
						// rescanned; false here, unlike the true passed by erase_and_rescan.
						ScanDispatcherService.rescanAll(SettingsActivity.this, false);
					}
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(2131231115));
				builder.setMessage(getString(2131231027));
				builder.setPositiveButton(getString(2131231025), new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						action.run();
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				// Registering with the dialog manager before show() lets it track the dialog
				// across rotation and dismiss it on destroy.
				showDialog(dlg);
				dlg.show();
				// Returning false keeps the stored encoding unchanged until the user confirms.
				return false;
			}
		});
		findPreference("erase_and_rescan").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick(final Preference preference) {
				final Runnable action = new Runnable() {
					public final void run() {
						// Same full rescan as the encoding change, but with true as the second
						// argument.
						ScanDispatcherService.rescanAll(SettingsActivity.this, true);
					}
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(2131231025));
				builder.setMessage(getString(2131231027));
				builder.setPositiveButton(getString(2131231025), new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						action.run();
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				showDialog(dlg);
				dlg.show();

				return true;
			}
		});

		findPreference("music_folders_button").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				// Request code 1 is the one onActivityResult checks; a RESULT_OK from the folders
				// screen triggers a rescan.
				startActivityForResult(new Intent(SettingsActivity.this, MusicFoldersActivity.class), 1);
				return false;
			}
		});

		final Preference about_version = findPreference("about_version");

		// Add version name to settings
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The summary is the version name followed by one of two labels picked by
			// Application.paid.
			about_version.setSummary(pInfo.versionName + " " + (Application.paid ? getString(2131231391) : getString(2131231390)));
		} catch( final Exception e) {
			// On failure the summary keeps whatever the XML set.
			Log.e("SettingsActivity", "error getting package info");
			e.printStackTrace();
		}

		findPreference("download_album_art").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public final boolean onPreferenceChange( final Preference preference, final Object newValue) {
				// Only switching the option on needs confirmation; switching it off returns true
				// and is stored directly.
				if( (Boolean)newValue) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(2131231163);
					builder.setMessage(2131231165);
					builder.setPositiveButton(2131230982, new DialogInterface.OnClickListener() {
						public final void onClick( final DialogInterface dialog, final int which) {
							((CheckBoxPreference)findPreference("download_album_art")).setChecked(true);
						}
					});
					builder.setNegativeButton(2131230913, null);
					final AlertDialog dlg = builder.create();
					showDialog(dlg);
					dlg.show();
					return false;
				}
				return true;
			}
		});

		findPreference("clear_aa_cache").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(2131231182);
				builder.setMessage(2131231181);
				builder.setPositiveButton(2131230982, new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						// force=true recalculates existing images as well, whereas the
						// prefer_folder_images listener passes force=false.
						final FolderArtTask.FolderArtParams params = new FolderArtTask.FolderArtParams();
						params.force = true;
						params.changed = true;
						new FolderArtTask(SettingsActivity.this).setFlags(0).execute(new FolderArtTask.FolderArtParams[]{params});
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				showDialog(dlg);
				dlg.show();
				return true;
			}
		});

		final Preference button = findPreference("buy_stub");

		// In the paid build both the upgrade and the site entries are removed, so no listener is
		// attached.
		if( Application.paid) {
			// Totally hide "Upgrade" and "Go to site" buttons for paid app
			getPreferenceScreen().removePreference(button);
			getPreferenceScreen().removePreference(findPreference("visit_site_top"));
		} else {
			button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public final boolean onPreferenceClick(final Preference preference) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(2131231017);
					builder.setMessage(2131231018);
					builder.setPositiveButton(2131230986, new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog, final int which) {
							final Intent i = new Intent(Intent.ACTION_VIEW);
							// The target URI is built at run time by Application.unscramble from
							// Application.UPGRADE_URI_DATA.
							i.setData(Uri.parse(new String(Application.unscramble(Application.UPGRADE_URI_DATA))));
							startActivity(i);
						}
					});
					builder.setNegativeButton(2131230913, null);
					final AlertDialog dlg = builder.create();
					showDialog(dlg);
					dlg.show();
					return true;
				}
			});
		}
		final Preference info = findPreference("license_status");

		// License info is shown only for the paid version
		if( Application.paid) {
			final SharedPreferences pref = Application.getInstance().getPrefs();
			// errStr and reason are read once here and captured by the click listener, so later
			// changes to lerr_s or lerr_m show only after the activity is recreated.
			final String errStr = pref.getString("lerr_s", "");
			if( !TextUtils.isEmpty(errStr)) {
				// invalid license info
				info.setTitle(errStr);
				final String reason = pref.getString("lerr_m", "");
				if( !TextUtils.isEmpty(reason)) {
					// on touch - show dialog window with error info
					info.setSummary(getString(2131231013));
					info.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public final boolean onPreferenceClick(final Preference preference) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
							builder.setTitle(2131231012);
							final View v = getLayoutInflater().inflate(2130903120, null);
							builder.setView(v);
							builder.setPositiveButton(2131230984, new DialogInterface.OnClickListener() {
								public final void onClick( final DialogInterface dialog, final int which) {
									final Intent i = new Intent(getApplicationContext(), SupportSendMessageActivity.class);
									i.putExtra("type", 2);
									startActivity(i);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(2131230983, null);

							final TextView tv = (TextView)v.findViewById(2131165351);
							// The dialog body is the error, a blank line, the reason and a
							// trailing newline, shown in the same layout that showTextDialog uses.
							tv.setText(errStr + "\n\n" + reason + "\n");

							final AlertDialog dlg = builder.create();
							showDialog(dlg);
							dlg.show();
							return false;
						}
					});
				}
			} else {
				// remove license info section as if valid license present
				getPreferenceScreen().removePreference(info);
			}
		} else {
			getPreferenceScreen().removePreference(info);
		}

		// Check if default locale is EN
		final Preference forceEnglish = findPreference("force_english");
		// When the default language is already English, the option is disabled because there is
		// nothing to switch to.
		if( Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
			forceEnglish.setEnabled(false);
		}

		// Handle forceEnglish checkbox click
		forceEnglish.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange( final Preference preference, final Object newValue) {
				((Application)getApplication()).updateLocale();
				// Returning true lets the checkbox store its new value.
				return true;
			}
		});

		// Only one of the two preferences receives this listener, chosen by
		// Application.hasLockScreen.
		findPreference(Application.hasLockScreen ? "enable_lock_screen" : "direct_unlock").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if( (Boolean)newValue) {
					// Captured so the positive button re-finds the same key that the listener was
					// attached to.
					final boolean lockScreen = Application.hasLockScreen;
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(lockScreen ? 2131231183 : 2131231194);
					builder.setMessage(2131231196);
					builder.setPositiveButton(2131230982, new DialogInterface.OnClickListener() {
						public final void onClick( final DialogInterface dialog, final int which) {
							final CheckBoxPreference pref = (CheckBoxPreference)findPreference(lockScreen ? "enable_lock_screen" : "direct_unlock");
							pref.setChecked(true);
						}
					});
					builder.setNegativeButton(2131230913, null);
					final AlertDialog dlg = builder.create();
					showDialog(dlg);
					dlg.show();
					// Enabling is vetoed here and applied only by the positive button; disabling
					// is stored directly.
					return false;
				}
				return true;
			}
		});

		findPreference("resume_on_bt").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if( (Boolean)newValue) {
					// An informational dialog with no actions; the change is stored whatever the
					// user does with it.
					showConfirmDialog(2131231151, getString(2131231153), null, null);
				}
				return true;
			}
		});

		findPreference("changelog").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick(final Preference preference) {
				showTextDialog(2131231417, getString(2131231467));
				return true;
			}
		});


		// One shared listener serves all three display options.
		findPreference("orientation").setOnPreferenceChangeListener(screenPrefListener);
		findPreference("hide_status_bar").setOnPreferenceChangeListener(screenPrefListener);
		findPreference("keep_screen_on").setOnPreferenceChangeListener(screenPrefListener);

		findPreference("get_support").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick(final Preference preference) {
				final Intent intent = new Intent(getApplicationContext(), SupportDialogActivity.class);
				startActivity(intent);
				return false;
			}
		});

		// Audio focus needs API level 8 (FROYO), so the category is disabled on older systems.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			findPreference("audio_focus_cat").setEnabled(false);
		}

		final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		// ACTION_TIME_TICK is sent once a minute, and only to receivers registered at run time.
		// The receiver is unregistered in updateSleepTimer when no timer is set and again in
		// onDestroy; both calls are wrapped because a second unregister throws.
		registerReceiver(timeTickReceiver, filter);

		findPreference("reset_eq_presets").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(2131231308);
				builder.setMessage(2131231309);
				builder.setPositiveButton(2131230982, new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						final Activity activity = SettingsActivity.this;
						// The client is acquired only to reach the local RestProvider instance and
						// its database; it is released at once, and the database handle is used
						// afterwards.
						final ContentProviderClient client = activity.getContentResolver().acquireContentProviderClient("com.lanvobex.audioplayer.data");
						final SQLiteDatabase db = ((RestProvider)client.getLocalContentProvider()).getHelper().getDatabase();
						client.release();

						RestConstants.EqSettings.resetPresets(db);

						ToastHelper.show(activity, 2131231327, 0, ToastHelper.DEFAULT);
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				showDialog(dlg);
				dlg.show();
				return false;
			}
		});

		findPreference("headset_hi_prio").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				// A click listener runs after the checkbox has toggled and stored its value, so
				// updateHeadsetPriority already sees the new setting.
				Application.getInstance().updateHeadsetPriority();
				return true;
			}
		});

		// Handle process cue sheets checkbox
		findPreference("process_cues").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				// Same ordering as headset_hi_prio: the new checkbox value is stored before this
				// rescan starts.
				ScanDispatcherService.rescan(SettingsActivity.this);
				return true;
			}
		});

		// Without crossfadeAnyBuffer, auto crossfade and fade mode 2 both require buffer_size 0,
		// so these listeners force the buffer to 0 and show a notice; the buffer_size listener
		// enforces the reverse direction.
		if( !Application.crossfadeAnyBuffer) {
			final Preference crossfade_auto_advance = findPreference("crossfade_auto_advance");
			crossfade_auto_advance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final int i = (Integer)newValue;
					// TypedPrefs holds the values loaded by the last TypedPrefs.load, which this
					// activity calls in onPause.
					if( i != 0 && TypedPrefs.buffer_size != 0) {
						((NumberListPreference)findPreference("buffer_size")).setIntValue(0);
						final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(2131231272);
						builder.setMessage(2131231287);
						builder.setPositiveButton(2131230982, null);
						final AlertDialog dlg = builder.create();
						showDialog(dlg);
						dlg.show();
					}
					return true;
				}
			});
			final Preference fade_manual_advance = findPreference("fade_manual_advance");
			fade_manual_advance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final int i = (Integer)newValue;
					// Only manual fade mode 2 conflicts with a non-zero buffer; other modes are
					// stored without a notice.
					if( i == 2 && TypedPrefs.buffer_size != 0) {
						// Warn user that she needs long buffer for manual fade
						((NumberListPreference)findPreference("buffer_size")).setIntValue(0);
						final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(2131231272);
						builder.setMessage(2131231287);
						builder.setPositiveButton(2131230982, null);
						final AlertDialog dlg = builder.create();
						showDialog(dlg);
						dlg.show();
					}
					return true;
				}
			});
		}

		findPreference("buffer_size").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Example: choosing buffer 3 while crossfade_auto_advance is 5 and
				// fade_manual_advance is 2 resets crossfade to 0 and the fade mode to 1, and the
				// buffer change is then stored.
				if( !Application.crossfadeAnyBuffer && (Integer)newValue != 0) {
					int i = TypedPrefs.crossfade_auto_advance;
					if( i != 0) {
						((NumberListPreference)findPreference("crossfade_auto_advance")).setIntValue(0);
					}

					i = TypedPrefs.fade_manual_advance;
					if( i == 2) {
						((NumberListPreference)findPreference("fade_manual_advance")).setIntValue(1);
					}

				}
				// The running player picks up the new buffer size without a restart; when the
				// activity is paused the controller is null and the reload is skipped.
				if( player != null) {
					player.reloadSettings();
				}
				return true;
			}
		});

		findPreference("pipeline_prio").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				if( player != null) {
					player.reloadSettings();
				}
				return true;
			}
		});


		final Preference dvc = findPreference("dvc_enabled");
		// Unsupported devices get an explanatory summary and a disabled entry instead of a
		// listener.
		if( DvcProcessor.supported) {
			dvc.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
					// The branch is chosen by the cached current state in TypedPrefs.dvc_enabled,
					// not by newValue: when it is currently on, turning it off applies at once;
					// when it is off, turning it on needs confirmation.
					if( TypedPrefs.dvc_enabled) {
						RestConstants.EqSettings.setDvcEnabled(SettingsActivity.this, false);
						final PlayerController player = SettingsActivity.this.player;
						if( player != null) {
							// The equalizer's current levels and flags are saved again before the
							// player reloads its settings.
							final EqualizerEffect eq = PlayerController.getEqualizer();
							if( eq != null) {
								eq.save(SettingsActivity.this, eq.getLevels(), eq.getFlags());
							}
							player.reloadSettings();
						}
						return true;
					} else {
						final Runnable action = new Runnable() {
							public final void run() {
								((CheckBoxPreference)findPreference("dvc_enabled")).setChecked(true);
								RestConstants.EqSettings.setDvcEnabled(SettingsActivity.this, true);
								final PlayerController player = SettingsActivity.this.player;
								if( player != null) {
									final EqualizerEffect eq = PlayerController.getEqualizer();
									if( eq != null) {
										eq.save(SettingsActivity.this, eq.getLevels(), eq.getFlags());
									}
									player.reloadSettings();
								}
							}
						};
						final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(getString(2131231249));
						builder.setMessage(getString(2131231252));
						builder.setPositiveButton(getString(2131231253), new DialogInterface.OnClickListener() {
							public final void onClick( final DialogInterface dialog, final int which) {
								action.run();
							}
						});
						builder.setNegativeButton(2131230913, null);
						final AlertDialog dlg = builder.create();
						showDialog(dlg);
						dlg.show();
						return false;
					}
				}
			});
		} else {
			dvc.setSummary(2131231251);
			dvc.setEnabled(false);
		}

		// Shared by the four replay gain options; each change only reloads the player's settings.
		final Preference.OnPreferenceChangeListener rgpc = new Preference.OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final PlayerController player = SettingsActivity.this.player;
				if( player != null) {
					player.reloadSettings();
				}
				return true;
			}
		};

		findPreference("rg_type").setOnPreferenceChangeListener(rgpc);
		findPreference("rg_source").setOnPreferenceChangeListener(rgpc);
		findPreference("rg_preamp_mb").setOnPreferenceChangeListener(rgpc);
		findPreference("rg_default_mb").setOnPreferenceChangeListener(rgpc);

		final Preference pl_filtered = findPreference("pl_filtered");
		((CheckBoxPreference)pl_filtered).setChecked(TypedPrefs.pl_filter_mode == 1);
		pl_filtered.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public final boolean onPreferenceChange( final Preference preference, final Object newValue) {
				final Application app = Application.getInstance();
				// Maps checked to 1 and unchecked to 2; the checkbox still stores its own boolean
				// as well because the listener returns true.
				app.getPrefs().edit().putInt("pl_filter_mode", ((Boolean)newValue).booleanValue() ? 1 : 2).commit();
				return true;
			}
		});

		findPreference("playlists_import").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				final Runnable action = new Runnable() {
					public final void run() {
						// The scan state is checked when the user confirms, not when the dialog
						// opens, and a toast is shown instead when a scan is running.
						if( !ScanDispatcherService.isScanning()) {
							new PlaylistImportTask(SettingsActivity.this).setFlags(0).execute(new PlaylistImportTask.Params[]{new PlaylistImportTask.Params()});
						} else {
							ToastHelper.show(SettingsActivity.this, 2131230772, 0, ToastHelper.DEFAULT);
						}
					}
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(2131231061));
				builder.setMessage(getString(2131231063));
				builder.setPositiveButton(getString(2131231064), new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						action.run();
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				showDialog(dlg);
				dlg.show();
				return true;
			}
		});

		findPreference("playlists_export").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				// Used only to show the destination in the message; the export task computes the
				// same folder itself.
				final File destDir = new File(Environment.getExternalStorageDirectory(), "Playlists");
				final Runnable action = new Runnable() {
					public final void run() {
						if( !ScanDispatcherService.isScanning()) {
							new PlaylistExportTask(SettingsActivity.this).setFlags(0).execute(new Void[0]);
						} else {
							ToastHelper.show(SettingsActivity.this, 2131230772, 0, ToastHelper.DEFAULT);
						}
					}
				};
				final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(2131231062));
				builder.setMessage(getString(2131231065, destDir.getAbsolutePath()));
				builder.setPositiveButton(getString(2131231066), new DialogInterface.OnClickListener() {
					public final void onClick( final DialogInterface dialog, final int which) {
						action.run();
					}
				});
				builder.setNegativeButton(2131230913, null);
				final AlertDialog dlg = builder.create();
				showDialog(dlg);
				dlg.show();
				return true;
			}
		});

		findPreference("prefer_folder_images").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public final boolean onPreferenceChange( final Preference preference, final Object newValue) {
					// Any change, in either direction, refreshes folder art with force=false, so
					// only changed entries are recalculated.
					final FolderArtTask.FolderArtParams params = new FolderArtTask.FolderArtParams();
					params.force = false;
					params.changed = true;
					new FolderArtTask(SettingsActivity.this).setFlags(0).execute(new FolderArtTask.FolderArtParams[]{params});
					return true;
				}
			});

		findPreference("sort_date_fs").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public final boolean onPreferenceChange( final Preference preference, final Object newValue) {
				// Enabling shows a notice only; the value is stored in both directions.
				if( (Boolean)newValue) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(2131231071);
					builder.setMessage(2131231073);
					builder.setPositiveButton(2131230982, null);
					final AlertDialog dlg = builder.create();
					showDialog(dlg);
					dlg.show();
				}
				return true;
			}
		});

		findPreference("auto_find_button").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public final boolean onPreferenceClick( final Preference preference) {
				final Intent intent = new Intent(SettingsActivity.this, AutoFindDialogActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Broadcast receiver to receive time ticks and update sleep timer remaining time.
	 */
	private BroadcastReceiver timeTickReceiver = new TimeTickReceiver(this);

	/**
	 * Shared change listener for the orientation, status bar and screen-on preferences.
	 */
	private Preference.OnPreferenceChangeListener screenPrefListener = new ScreenPrefChangeListener(this);

	/**
	 * Runs only while a player controller exists. Example: 150,400 ms left gives (150400+500)/1000
	 * = 150 s, which is 2 minutes for the first format; 40,000 ms gives 40 s and 0 minutes, so the
	 * second string is used; a time already passed clears the summary.
	 */
	protected final void updateSleepTimer() {
		if( player != null) {
			final PlayerService service = PlayerService.getInstance();
			// A missing service counts the same as no timer.
			final long when = service != null ? service.getSleepTimerEnd() : 0;
			if( when != 0) {
				final PreferenceScreen ps = (PreferenceScreen)findPreference("set_sleep_timer");

				// Adding 500 before the division rounds to the nearest second; the end time is
				// compared with uptimeMillis, so the service keeps it on that clock.
				final long delay = (long)(when - SystemClock.uptimeMillis() + 500) / 1000;
				final int minutes = (int)delay / 60;
				if( delay > 0) {
					if( minutes > 0) {
						ps.setSummary(getString(2131231000, getString(2131231001, minutes)));
					} else {
						ps.setSummary(getString(2131231000, getString(2131231005)));
					}
				} else {
					ps.setSummary("");
				}
			} else {
				// With no timer the whole category is removed and minute ticks stop, so the
				// summary is not refreshed again in this activity.
				final Preference sleep = findPreference("set_sleep_timer_cat");
				if( sleep != null) {
					getPreferenceScreen().removePreference(sleep);
				}
				try { unregisterReceiver(timeTickReceiver); } catch( final Exception e) { /**/ }
			}
		}
	}

	@Override protected void onStart() {
		super.onStart();

		final Intent intent = getIntent();
		final String open = intent.getStringExtra(OPEN_EXTRA);
		if( !TextUtils.isEmpty(open)) {
			// Removing the extra makes it fire once: when onStart runs again, for example after
			// returning from the folders screen, nothing reopens.
			intent.removeExtra(OPEN_EXTRA);

			// Delayed by 500 ms after onStart before opening the folders screen or the theme
			// picker.
			handler.postDelayed(new Runnable() {
				public final void run() {
					if( "folders".equals(open)) {
						startActivityForResult(new Intent(SettingsActivity.this, MusicFoldersActivity.class), 1);
					} else if( "theme".equals(open)) {
						((ThemePreference)findPreference("theme")).showPicker();
						// Set after the picker opens, so onBackPressed then brings StartupActivity
						// forward.
						returnToStartup = true;
					}
				}
			}, 500);
		}
	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request code 1 with RESULT_OK is handled; every other result is ignored.
		if( resultCode == RESULT_OK) {
			if( requestCode == 1) {
				// One of the folders has changed
				ScanDispatcherService.rescan(this);
			}
		}
	}

	private void createPlayer() {
		// The second argument is passed as null.
		player = new PlayerController(this, null);
	}

	@Override protected void onDestroy() {
		// Dialogs are torn down first, then the receiver, and finally the player, before the
		// superclass finishes destruction.
		dialogManager.destroy();

		// Throws when updateSleepTimer already unregistered the receiver, so the exception is
		// swallowed.
		try { unregisterReceiver(timeTickReceiver); } catch( final RuntimeException e1) { /**/ }

		if( player != null) {
			player.release();
			player = null;
		}

		super.onDestroy();
	}

	@Override protected void onPause() {
		// Reloads the cached TypedPrefs from the shared preferences, so the values changed on this
		// screen reach the code that reads TypedPrefs.
		TypedPrefs.load(Application.getInstance().getPrefs());
		
		if( player != null) {
			// The player is held only while in the foreground; onResume creates a new one.
			player.release();
			player = null;
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Skips the work when the activity is already finishing.
		if( !isFinishing()) {
			if( player == null) {
				createPlayer();
			}

			// Refreshes the summary at once instead of waiting up to a minute for the next tick.
			updateSleepTimer();
		}
	}

	/**
	 * Uses a layout with a text view so long texts can be shown; the dialog has only an OK button.
	 */
	private void showTextDialog(final int titleId, final CharSequence text) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		final View v = getLayoutInflater().inflate(2130903120, null);
		builder.setView(v);
		builder.setPositiveButton(2131230982, null);
		final TextView tv = (TextView)v.findViewById(2131165351);
		tv.setText(text);
		final AlertDialog dlg = builder.create();
		showDialog(dlg);
		dlg.show();
	}

	/**
	 * Null listeners simply dismiss the dialog when their button is pressed.
	 */
	public final void showConfirmDialog(final int titleId, final CharSequence message, final DialogInterface.OnClickListener okAction, final DialogInterface.OnClickListener cancelAction) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setMessage(message);
		builder.setPositiveButton(2131230982, okAction);
		builder.setNegativeButton(2131230913, cancelAction);
		final AlertDialog dlg = builder.create();
		showDialog(dlg);
		dlg.show();
	}

	/**
	 * Each line gets '\n' appended, so any line ending becomes '\n' and non-empty text always ends
	 * with one; an IOException yields an empty string.
	 */
	private static final CharSequence readRawText(final Activity activity, final int resId) {
		BufferedReader br = null;
		StringBuilder sb = null;
		try {
			// Reads through the activity's getResources override, so the text comes from the
			// application's resources.
			br = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(resId)));
			sb = new StringBuilder();
			while( true) {
				final String line = br.readLine();
				if( line == null) break;
				sb.append(line).append('\n');
			}
		} catch( final IOException e) {
			return "";
		} finally {
			try { br.close(); } catch( final IOException ignore) { /**/ }
		}
		return sb;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the dialog state that dialogManager.restore() picks up in the next instance's
		// onCreate.
		return dialogManager.retain();
	}

	@Override
	public final void addWrapperListener(final ListWrapperListener listener) {
		// Listener registration is kept by the dialog manager.
		dialogManager.addListener(listener);
	}

	@Override
	public final void removeWrapperListener(final ListWrapperListener listener) {
		dialogManager.removeListener(listener);
	}
	
	@Override
	public final void showDialog(final Dialog dlg) {
		// Only records the dialog; callers still call show() themselves.
		dialogManager.addDialog(dlg);
	}

	@Override
	public final void dismissDialog(final Dialog dlg) {
		// Only removes the dialog from the manager's tracking.
		dialogManager.removeDialog(dlg);
	}

	@Override public void onBackPressed() {
		if( returnToStartup) {
			final Intent intent = new Intent(this, StartupActivity.class);
			// Reuses an existing StartupActivity and moves it to the front rather than starting a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		// Still finishes this activity after StartupActivity has been started.
		super.onBackPressed();
	}

	/**
	 * Exports to files every playlist whose path is null. The file name is tried as "name.m3u8",
	 * then "name 1.m3u8" up to "name 99.m3u8"; when all 100 names exist, the playlist is logged
	 * and skipped.
	 */
	private static final class PlaylistExportTask extends ListWrapperTask {

		@Override protected final Object doInBackground(final Object[] params) {
			return exportPlaylists();
		}

		/**
		 * The task title is a localized string; -1 and the two nulls are passed to ListWrapperTask
		 * as they are.
		 */
		public PlaylistExportTask(final Activity activity) { super(activity, activity.getString(2131231067), -1, null, null); }

		private Void exportPlaylists() {
			final Context context = getContext();

			final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.lanvobex.audioplayer.data");
			// The provider instance and its database stay in use after the client is released.
			RestProvider db = (RestProvider)client.getLocalContentProvider();
			int exportedCount = 0;
			final SQLiteDatabase sdb = db.getHelper().getDatabase();
			client.release();

			final File destDir = new File(Environment.getExternalStorageDirectory(), "Playlists");
			// The result of mkdirs is ignored; the isDirectory check below decides whether
			// anything is exported.
			destDir.mkdirs();
			if( !destDir.isDirectory() || !destDir.exists()) {
				// nothing exported
			} else {
				boolean success;
				try {
					final PlaylistWriter writer = new PlaylistWriter(context, sdb);
					// Selects only playlists without a path.
					final Cursor cursor = db.query(RestConstants.FolderPlaylists.CONTENT_URI, new String[]{"folder_playlists._id", "folder_playlists.name"}, "path IS NULL", null, null);
					if( cursor != null) {
						while( cursor.moveToNext()) {
							final long id = cursor.getLong(0);
							final String name = cursor.getString(1);

							File destFile = new File(destDir, name + ".m3u8");
							int count = 0;
							// Example: when "Rock.m3u8" and "Rock 1.m3u8" exist, the loop stops at
							// "Rock 2.m3u8"; count is incremented before the comparison, so the
							// last candidate is "Rock 99".
							while( destFile.exists() && ++count < 100) {
								destFile = new File(destDir, name + " " + count + ".m3u8");
							}
							if( destFile.exists()) {
								Log.e("SettingsActivity", "failed to find filename for playlist=" + name);
								continue;
							}

							success = writer.write(id, destFile);
							if( success) {
								// Counts only playlists the writer reports as written.
								exportedCount++;
							}
						}
						cursor.close();
					}
				} catch( final Exception e) {
					// export stops on error; the count so far is reported
				}
			}

			final TypedArray a = context.obtainStyledAttributes(R.styleable.PlayerTheme);
			// Index 44 of the PlayerTheme styleable supplies the result icon, with 0 when the
			// theme does not define it.
			iconResId = a.getResourceId(44, 0);
			a.recycle();

			// The result message shows how many playlists were written, including 0 when the
			// folder could not be created.
			resultMessage = context.getString(2131231069, exportedCount);

			return null;
		}
	}

	/**
	 * Runs Utils.updateFolderArt in the background with the flags from a single FolderArtParams.
	 */
	private static final class FolderArtTask extends ListWrapperTask {

		static final class FolderArtParams {
			boolean force;		// Re-calculate existing images as well
			boolean changed;	// Preference value has changed
		}

		@Override protected final Object doInBackground(final Object[] params) {
			// Only the first element of the parameter array is used.
			final FolderArtParams p = ((FolderArtParams[])params)[0];
			Utils.updateFolderArt(p.force, p.changed);
			
			return null;
		}

		/**
		 * The progress title is a localized string; the remaining arguments are passed as they
		 * are, as in PlaylistExportTask.
		 */
		public FolderArtTask(final Activity activity) { super(activity, activity.getString(2131231400), -1, null, null); }
	}
}
