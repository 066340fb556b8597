/*
 * Base for the settings screens: the static factory picks a subclass for a preference XML
 * resource, and each instance loads that XML into its host, subscribes to three message buses and
 * connects to the player. After construction the factory calls initFromArgs, which lets the
 * subclass fill in its rows and then follows the activity's path to click or scroll to one row.
 * The ready-made listeners and runnables turn preference changes into bus messages, dialogs or
 * cache resets, and most delayed work goes through mainHandler so onDestroy can drop it in one
 * call.
 */
package com.lanvobex.audioplayer.preference;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvobex.audioplayer.BaseActivity;

import com.lanvobex.audioplayer.R;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlbumArtSettingsHelper;
import unnamed.AlertDialogWrapper;
import unnamed.AppUtils;
import unnamed.AudioOutputDeviceSettings;
import unnamed.AudioOutputPluginsSettings;
import unnamed.AudioOutputSettingsHelper;
import unnamed.OutputPluginSettingsHelper;
import unnamed.BlurSettingsHelper;
import unnamed.BuySettings;
import unnamed.BuySettingsHelper;
import unnamed.DisplaySettingsHelper;
import unnamed.Dialogs;
import unnamed.EqualizerSettings;
import unnamed.FadeSettings;
import unnamed.HeadersSettingsHelper;
import unnamed.LandscapePrefs;
import unnamed.RestLibrary;
import unnamed.LibraryOptsPrefs;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;
import unnamed.MessageBus;
import unnamed.MessageBus.MessageBusHelper;
import unnamed.MessageBus.BusMessageListener;
import unnamed.NullChecks;
import unnamed.NotificationSettingsHelper;
import unnamed.PlayerConnection;
import unnamed.PlayerConnection.ContextConnection;
import unnamed.QueueSettingsHelper;
import unnamed.ReplayGainSettingsHelper;
import unnamed.ResamplerSettingsHelper;
import unnamed.RestoreDefaultsSettingsHelper;
import unnamed.SettingsHelperEmpty;
import unnamed.SettingsHelperFoldersLibrary;
import unnamed.SettingsHelperGeneral;
import unnamed.SettingsHelperHeadset;
import unnamed.ThemeListSettingsHelper;
import unnamed.ThemeManager;
import unnamed.ThemeOptionsDetailHelper;
import unnamed.ThemeOptionsSettingsHelper;
import unnamed.TagsSettingsHelper;
import unnamed.TranslationSettingsHelper;
import unnamed.TypedPrefsManager;
import unnamed.VisualizerSettingsHelper;
import unnamed.WakelockPrefs;

/**
 * Listens on three buses at once, so onDestroy must run to unsubscribe from each of them.
 */
public abstract class SettingsHelperBase implements BusMessageListener {
	/**
	 * The calls the helper makes on whatever shows its preferences; scrollToPreference further
	 * expects it to be either a Fragment or a SettingsActivity.
	 */
	public interface PreferenceHost {
		Bundle getArguments();
		void addPreferencesFromResource(int resId);
		PreferenceScreen getPreferenceScreen();
		void startActivityForResult(Intent intent, int requestCode);
		void setPreferenceScreen(PreferenceScreen prefs);
		Preference findPreference(CharSequence key);
	}

	public static class PreferenceWrap extends Preference {
		protected PreferenceWrap() {
			super(null);
		}
	}

	/**
	 * Subscribed in the constructor and unsubscribed in onDestroy; stateMsgBus comes from the
	 * player state bus rather than from MessageBusHelper.
	 */
	@NonNull
	protected final MessageBus settingsBus, otherBus, stateMsgBus;
	@NonNull
	public final MessageBus msgSender;
	@NonNull
	public final RestLibrary cacheHelper;
	/**
	 * Both hold the same activity passed to the constructor.
	 */
	@NonNull
	public final SettingsActivity owner, settingsActivity;
	@NonNull
	public final PreferenceHost host;
	public final int prefsResId;
	@NonNull
	protected final PlayerConnection connection;
	@NonNull
	public final StateBus stateManager;
	/**
	 * Stored as given, possibly null; nothing in this class reads it again.
	 */
	@Nullable
	protected Bundle savedArgs;
	/**
	 * Bound to the main looper so delayed clicks, scrolls, highlights and exits run on the UI
	 * thread; onDestroy clears everything still queued on it.
	 */
	@NonNull
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced each time addPreferences gets a non-null screen from the host, so it tracks the
	 * most recently loaded XML.
	 */
	@NonNull
	public PreferenceScreen preferenceScreen;

	/**
	 * Posts the same player-command message as restartPromptListener, for callers that need a
	 * Runnable instead of a listener.
	 */
	public final Runnable restartPromptRunnable = new Runnable() {
		@Override
		public final void run() {
			final MessageBus bus = MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd);
			bus.postAsync(2131558614, 0, 0, null);
		}
		
	};

	/**
	 * Returning true from each listener here lets the preference save the new value; the value
	 * itself is ignored.
	 */
	public final OnPreferenceChangeListener restartPromptListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(final Preference p, final Object v) {
			final MessageBus bus = MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd);
			bus.postAsync(2131558614, 0, 0, null);

			return true;
		}
	};

	/**
	 * Runnable and listener forms of showRestartNotice.
	 */
	public final Runnable noticeRunnable = new Runnable() {
		@Override
		public final void run() {
			showRestartNotice();
		}	
	};

	public final OnPreferenceChangeListener noticeListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(final Preference p, final Object v) {
			showRestartNotice();

			return true;
		}
		
	};

	/**
	 * Runnable and listener forms of one player-command post; both send the same message with zero
	 * arguments.
	 */
	public final Runnable exitRunnable = new Runnable() {
		@Override
		public final void run() {
			final MessageBus bus = MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd);
			bus.postAsync(2131558615, 0, 0, null);
		}	
	};

	public final OnPreferenceChangeListener exitListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(final Preference p, final Object v) {
			final MessageBus bus = MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd);
			bus.postAsync(2131558615, 0, 0, null);

			return true;
		}
		
	};


	public OnPreferenceChangeListener openSettingsListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(Preference p, Object v) {
			openSettingsScreen();

			return true;
		}
		
	};

	public OnPreferenceChangeListener clearCacheListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(Preference p, Object v) {
			clearCache();

			return true;
		}
	};
	
	public OnPreferenceChangeListener clearCacheRefreshListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(Preference p, Object v) {
			// The post runs after the listener has returned true, so the preference has saved its
			// new value before the cache is cleared.
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					clearCacheAndRefresh();
				}
			});

			return true;
		}
	};

	/**
	 * Ignores the new value and always calls setFlag(false), so arg1 is 0 whichever way the
	 * preference is switched.
	 */
	public OnPreferenceChangeListener disableFlagListener = new OnPreferenceChangeListener() {

		@Override
		public final boolean onPreferenceChange(Preference p, Object v) {
			setFlag(false);

			return true;
		}
	};

	/**
	 * Maps a preference XML resource to its helper subclass. initFromArgs is called here, after
	 * the constructor has returned, so subclass fields are already set when populatePreferences
	 * runs.
	 */
	@Nullable
	public static SettingsHelperBase create(@NonNull SettingsActivity owner, @NonNull PreferenceHost host, int prefsResId, @Nullable Bundle savedArgs) {
		final SettingsHelperBase helper;

		switch (prefsResId) {
			case 2131099648:
			case com.lanvobex.audioplayer.R.xml.buy_methods: // the newer screens SettingsActivity opens by name; their rows wire themselves
			case com.lanvobex.audioplayer.R.xml.already_purchased:
				helper = new SettingsHelperEmpty(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.general:
				helper = new SettingsHelperGeneral(owner, host, prefsResId, savedArgs);
				break;
			case 2131099650:
				helper = new BuySettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case 2131099651:
				helper = new RestoreDefaultsSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.local_res_for_tags_settings:
				helper = new TagsSettingsHelper(owner, host, prefsResId, savedArgs);
				break;

			case 2131099653:
				helper = new BuySettings(owner, host, prefsResId, savedArgs);
				break;

			case R.xml.settings_folders_library:
				helper = new SettingsHelperFoldersLibrary(owner, host, prefsResId, savedArgs);
				break;

			case R.xml.library_lists:
				helper = new LibraryOptsPrefs(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.ui:
				helper = new DisplaySettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.ui_notify:
				helper = new NotificationSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.vis:
				helper = new VisualizerSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case 2131099659:
				helper = new WakelockPrefs(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.singlepane:
				helper = new HeadersSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.translations:
				helper = new TranslationSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.aa:
				helper = new AlbumArtSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.aa_bg:
				helper = new BlurSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.audio:
				helper = new AudioOutputSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case 2131099666:
				helper = new AudioOutputPluginsSettings(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.audio_resampler:
				helper = new ResamplerSettingsHelper(owner, host, prefsResId, savedArgs);
				break;

			case R.xml.audio_equ:
				helper = new EqualizerSettings(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.fade:
				helper = new FadeSettings(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.rg:
				helper = new ReplayGainSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.headset:
				helper = new SettingsHelperHeadset(owner, host, prefsResId, savedArgs);
				break;
			
			case R.xml.audio_output_device_opts:
				helper = new AudioOutputDeviceSettings(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.audio_output:
				helper = new OutputPluginSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.library_queue:
				helper = new QueueSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.lockscreen:
				helper = new LandscapePrefs(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.ui_theme:
				helper = new ThemeListSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			case R.xml.ui_theme_opts:
				helper = new ThemeOptionsDetailHelper(owner, host, prefsResId, savedArgs);
				break;
			case 2131099685:
				helper = new ThemeOptionsSettingsHelper(owner, host, prefsResId, savedArgs);
				break;
			// Unlisted resources get no helper, so callers must handle null.
			default:
				return null;
		}
		
		helper.initFromArgs();
		
		return helper;
	}
	
	/**
	 * Buses are subscribed and the player connection started before the XML is loaded; the screen
	 * must exist before its title can be read.
	 */
	public SettingsHelperBase(@NonNull SettingsActivity owner, @NonNull PreferenceHost host, int prefsResId, @Nullable Bundle savedArgs) {
		settingsActivity = owner;
		this.owner = owner;
		this.host = host;
		this.prefsResId = prefsResId;
		this.savedArgs = savedArgs;
		
		this.cacheHelper = RestLibrary.get(settingsActivity);
		this.settingsBus = MessageBusHelper.getBus(settingsActivity, R.id.bus_app);
		this.settingsBus.subscribe(this);
		this.otherBus = MessageBusHelper.getBus(settingsActivity, 2131558748);
		this.otherBus.subscribe(this);

		// Each time the connection reports it is connected, the owner's media controller is synced
		// with the player.
		this.connection = new ContextConnection(settingsActivity) {
			@Override
			public final void onConnected() {
				BaseActivity.syncMediaController(owner);
			}
		};

		stateManager = StateBusLookup.requireBus(settingsActivity, R.id.bus_player);
		stateMsgBus = stateManager.getStateMsgBus();
		stateMsgBus.subscribe(this);
		msgSender = MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd);

		connection.connect();

		// The constructor relies on the host yielding a screen; the result passes through
		// NullChecks.assertNonNull before its title is read.
		preferenceScreen = NullChecks.assertNonNull(addPreferences(prefsResId));
		int titleRes = preferenceScreen.getTitleRes();
		// getTitleRes gives 0 when the XML sets no title resource, and then the current title is
		// kept.
		if (titleRes != 0) {
			setTitle2(titleRes);
		}
		
	}

	/**
	 * Inflation errors are logged and swallowed, so the return value, not an exception, tells
	 * whether loading worked; a null result leaves preferenceScreen on the earlier screen.
	 */
	@Nullable
	protected final PreferenceScreen addPreferences(int prefsResId) {
		try {
			host.addPreferencesFromResource(prefsResId);
		} catch (Throwable th) {
			Log.e("SettingsHelperBase", "", th);
		}
		
		final PreferenceScreen ps = host.getPreferenceScreen();
		if (ps != null) {
			preferenceScreen = ps;
		}
		
		return ps;
	}
	
	/**
	 * Run by create after construction and again by confirmAndRefresh after each reload, so the
	 * path's click and scroll are replayed on every refresh.
	 */
	protected final void initFromArgs() {
		populatePreferences();

		// The path may name a preference key after the first "/", which is then clicked
		final String path = settingsActivity.getPath();
		// Example: path "audio/rg" splits into "audio" and "rg", so the row keyed "rg" is clicked
		// 350 ms later; "audio#rg" stays one part, so nothing is clicked, but '#' sits at index 5
		// and the row "rg" is scrolled to.
		if (path != null && path.length() > 0) {
			final String[] split = path.split("/");
			if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
				final String key = split[1].trim();
				if (!TextUtils.isEmpty(key)) {
					// findPreference searches nested groups too, so a key inside a sub-screen or
					// category is found.
					Preference preference = preferenceScreen.findPreference(key);
					
					if (preference != null) {
						mainHandler.postDelayed(new PerformClickRunnable(this, preference), 350);
					}
				}
			}
			// "name#key" (a search hit, an info link) scrolls to the option and highlights it.
			final int hash = path.indexOf('#');
			final Preference shown = hash >= 0 ? preferenceScreen.findPreference(path.substring(hash + 1).trim()) : null;
			if (shown != null) {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						scrollToPreference(shown);
					}
				}, 350);
			}
		}
	}
	
	/**
	 * Subclasses add or wire their rows here; it runs before any path key is looked up.
	 */
	protected abstract void populatePreferences();
	
	public final Preference findPreference2(String key) {
		return preferenceScreen.findPreference(key);
	}

	/**
	 * Hook called after confirmAndRefresh reloads and re-initialises the screen; empty by default.
	 */
	public void onPreferencesRefreshed() {
	}

	/**
	 * Commits the typed preferences, posts a player command with this helper as sender, shows a
	 * titled dialog and calls System.exit 1000 ms later, unless onDestroy has cleared mainHandler
	 * first.
	 */
	public final void resetAndRestart() {
		((TypedPrefsManager) settingsActivity.getApplicationContext().getSystemService("TypedPrefsManager")).commit();

		msgSender.postNow(this, 2131558604, 0, 0, null);

		Dialogs.showTitled(settingsActivity, 2131231205);

		mainHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				System.exit(0);
			}
		}, 1000);
	}
	
	public final String getString2(int res) {
		return settingsActivity.getString(res);
	}
	
	public final void showRestartNotice() {
		MessageBus.MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd).postAsync(R.id.msg_device_selected, 1, 0, null);
	}
	
	/**
	 * Asks for confirmation, showing titleId as the message. On the positive button the host's
	 * screen is cleared and preferencesRes loaded fresh; with no screen the activity finishes,
	 * otherwise the path is replayed, the hooks run and the message is swapped 51 ms later.
	 * beforeRestartRunnable must not be null; afterRestartRunnable may be. The negative button
	 * does nothing.
	 */
	public final void confirmAndRefresh(int preferencesRes, int titleId, final Runnable beforeRestartRunnable, final Runnable afterRestartRunnable) {
		AlertDialogWrapper.Builder db = new AlertDialogWrapper.Builder(settingsActivity);
		db.setTitle(2131231290);
		db.setMessage(titleId);
		db.setDismissOnPositive();
		final int resId = preferencesRes;
		db.setPositiveButton(2131230901, new OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				beforeRestartRunnable.run();
				
				// Clearing first makes addPreferencesFromResource build a new screen rather than
				// add rows to the old one.
				host.setPreferenceScreen(null);
				
				if (addPreferences(resId) == null) {
					Log.e("SettingsHelperBase", "failed addOrRefreshPreferences", new Exception());
					
					owner.finish();
					return;
				}
				
				initFromArgs();
				onPreferencesRefreshed();
				
				if (afterRestartRunnable != null) {
					afterRestartRunnable.run();
				}

				// The cast assumes the dialog handed to the listener is the AlertDialogWrapper.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						((AlertDialogWrapper)dialog).setMessage(getString2(2131231519));
					}
				}, 51);
			}
		});
		db.setNegativeButton(2131230853, null);
		
		final AlertDialogWrapper dlg = db.create();
		dlg.show();
	}
	
	/**
	 * Confirms, then removes every persistent key under the current screen, writes the XML's
	 * defaults back and runs r if given; onDoneRunnable becomes the after-refresh step.
	 */
	public final void resetToDefaults(int preferencesResId, @Nullable final Runnable r, final Runnable onDoneRunnable) {
		final int resId = preferencesResId;
		confirmAndRefresh(preferencesResId, 2131231291, new Runnable() {
			@Override
			public final void run() {
				SharedPreferences prefs = preferenceScreen.getSharedPreferences();
				Editor edit = prefs.edit();
				removePersistentPrefs(preferenceScreen, edit);
				edit.commit();

				// readAgain is true, so defaults are applied even if this XML was read before; the
				// keys just removed are absent, so each of them gets its default value.
				PreferenceManager.setDefaultValues(settingsActivity.getApplicationContext(), TypedPrefsManager.getPrefsName(settingsActivity), 0, resId, true);

				if (r != null) {
					r.run();
				}
			}
		}, onDoneRunnable);
	}
	
	/**
	 * Walks the tree depth first: a group's own key is removed when it is persistent, then its
	 * children are visited. Rows that are not persistent keep their stored values.
	 */
	protected final void removePersistentPrefs(@NonNull PreferenceGroup root, final Editor edit) {
		int count = root.getPreferenceCount();
		for (int i = 0; i < count; i++) {
			Preference pref = root.getPreference(i);
			if (pref.isPersistent()) {
				edit.remove(pref.getKey());
			}

			if (pref instanceof PreferenceGroup) {
				removePersistentPrefs((PreferenceGroup)pref, edit);
			}
		}
	}
	
	/**
	 * Without an action bar the title goes on the activity window instead.
	 */
	public final void setTitle2(final int titleId) {
		ActionBar bar = settingsActivity.getActionBar();
		if (bar != null) {
			bar.setTitle(titleId);
		} else {
			owner.setTitle(titleId);
		}
	}
	
	public void onResume() {
		connection.connect();
	}
	
	public void onPause() {
		connection.onDisconnected();
	}
	
	/**
	 * Must be called to undo the constructor's three subscriptions.
	 */
	public void onDestroy() {
		settingsBus.unsubscribe(this);
		otherBus.unsubscribe(this);
		stateMsgBus.unsubscribe(this);

		// Drops every pending post on mainHandler, including delayed clicks, highlights and the
		// 1000 ms exits.
		mainHandler.removeCallbacksAndMessages(null);
		
		connection.onDisconnected();
	}

	/**
	 * Resyncs the media controller once the player service starts and makes the owner exit on
	 * message 2131559151; anything else is ignored.
	 */
	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch (msg) {
			case R.id.msg_player_service_started:
				BaseActivity.syncMediaController(settingsActivity);
				break;
			case 2131559151:
				owner.exit();
				break;
			default:
				break;
		}
	}

	/**
	 * Only tells the theme manager the theme changed; clearCacheAndRefresh calls its onStop first.
	 */
	public final void clearCache() {
		ThemeManager.from(settingsActivity).onThemeChanged();
	}

	public final void openSettingsScreen() {
		MessageBusHelper.getBus(settingsActivity, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, "settings");
	}

	public final void clearCacheAndRefresh() {
		ThemeManager.from(settingsActivity).onStop();
		
		clearCache();
	}

	/**
	 * enabled is sent as arg1, 1 or 0.
	 */
	public final void setFlag(boolean enabled) {
		MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd).postAsync(2131558624, enabled ? 1 : 0, 0, null);
	}
	
	/**
	 * When newMsg is given, the dialog is set to dismiss on positive and its message is replaced
	 * with newMsg 51 ms after the click; onPositive may be null, and the negative button does
	 * nothing.
	 */
	public final void showDialog(String title, CharSequence msg, @Nullable final String newMsg, String positiveButton, @Nullable final Runnable onPositive) {
		AlertDialogWrapper.Builder db = new AlertDialogWrapper.Builder(settingsActivity);

		db.setTitle(title);
		db.setMessage(msg);
		if (newMsg != null) {
			db.setDismissOnPositive();
		}
		db.setPositiveButton(positiveButton, new OnClickListener() {

			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				if (onPositive != null) {
					onPositive.run();
				}

				if (newMsg != null) {
					mainHandler.postDelayed(new Runnable() {
						@Override
						public final void run() {
							((AlertDialogWrapper)dialog).setMessage(newMsg);
						}
					}, 51);
				}
			}
		});
		db.setNegativeButton(2131230853, null);
		
		final AlertDialogWrapper dlg = db.create();
		dlg.show();
	}
	

	public final void showInfoDialog() {
		AlertDialogWrapper.Builder db = new AlertDialogWrapper.Builder(settingsActivity);
		db.setTitle(2131231001);
		db.setMessage(2131231003);
		db.setPositiveButton(2131230901, null);
		final AlertDialogWrapper dlg = db.create();
		dlg.show();
	}

	public final void showMessageDialog(String title, String message) {
		AlertDialogWrapper.Builder db = new AlertDialogWrapper.Builder(settingsActivity);
		db.setTitle(title);
		db.setMessage(message);
		db.setPositiveButton(2131230901, null);
		
		final AlertDialogWrapper dlg = db.create();
		dlg.show();
	}

	public final void showAbout() {
		AppUtils.requestForegroundProtector(settingsActivity);
	}

	/**
	 * Finds the row by identity in the list adapter, selects it and, 500 ms later, flashes its
	 * background. The list comes from the fragment's view or, for any other host, from
	 * SettingsActivity.getListView, so a host that is neither fails the cast. Nothing happens when
	 * the list, its adapter or the row is missing.
	 */
	public final void scrollToPreference(Preference preference) {
		ListView listView;
		if (host instanceof Fragment) {
			final View view = ((Fragment)host).getView();
			listView = view != null ? (ListView) view.findViewById(android.R.id.list) : null;
		} else {
			listView = ((SettingsActivity)host).getListView();
		}
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					Object item = adapter.getItem(i);
					if (preference == item) {
						listView.setSelection(i);
						final int position = i;
						final ListView listView2 = listView;

						// Briefly highlights the selected row
						mainHandler.postDelayed(new Runnable() {

							@Override
							public final void run() {
									listView2.getSelector();
									int first = listView2.getFirstVisiblePosition();
									int last = first + listView2.getChildCount() - 1;

								if (position < first && position > last) {
									return;
								}

								// Rows map to child views by offset from the first visible row:
								// position 12 with first visible 8 gives child 4.
								int index = position - first;

								final View child = listView2.getChildAt(index);
								if (child != null) {
									Drawable bg = child.getBackground();
									// A row with no background fades from a transparent colour.
									if (bg == null) {
											bg = new ColorDrawable();
									}
									try {
										TypedArray a = settingsActivity.obtainStyledAttributes(new int[] {
												android.R.attr.colorControlHighlight
										});
										int highlightColor = a.getColor(0, 0);
										// getColor falls back to 0, so a theme without
										// colorControlHighlight gets no flash.
										if (highlightColor != 0) {
												final TransitionDrawable ts = new TransitionDrawable(new Drawable[] {bg,  new ColorDrawable(a.getColor(0, 0))});
												child.setBackground(ts);
												ts.startTransition(250);

												// Fades in over 250 ms and starts fading back 350 ms
												// later, leaving the TransitionDrawable as the row
												// background.
												mainHandler.postDelayed(new Runnable() {
												@Override
												public final void run() {
														ts.reverseTransition(250);
												}
											}, 350);
										}

										a.recycle();
									} catch (Throwable th) {
											Log.e("SettingsHelperBase", "", th);
									}
								}
							}
						}, 500);

						break;
					}
				}
			}
		}
	}

	/**
	 * Like resetAndRestart but with an async post and a toast, and without committing preferences;
	 * the exit again waits 1000 ms on mainHandler.
	 */
	public final void exitApp() {
		MessageBusHelper.getBus(settingsActivity, R.id.bus_player_cmd).postAsync(2131558629, 0, 0, null);
		Toast.makeText(owner, 2131231205, Toast.LENGTH_LONG).show();
		mainHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				System.exit(0);
			}
		}, 1000);
	}
	
	public final void removeAllAndFinish() {
		preferenceScreen.removeAll();
		owner.finish();
	}
}
