/*
 * Static fields hold one preference value each. save passes the class to TypedPrefsManager, which
 * writes the fields to the given SharedPreferences and commits them. The static initializer throws
 * unless InitGuard.markInitialized has already run, so the guard must be marked before the first
 * use that initializes TypedPrefs. The class is annotated to keep its members under ProGuard.
 */
package com.lanvobex.audioplayer.preference;

import android.content.SharedPreferences;

import proguard.annotation.KeepClassMembers;

import unnamed.TypedPrefsManager;

/**
 * Typed static holders for preference values
 */
@KeepClassMembers
public class TypedPrefs {
	private static final String TAG = "TypedPrefs";
	private static final boolean LOG = false;

	/**
	 * Nothing in this class assigns these fields, so each starts at its Java default (null, 0, 0f
	 * or false).
	 */
	public static String lang;
	public static int orientation;

	public static boolean initial_scan;

	public static String folders;
	public static String lerr_s;
	public static String output_plugin;
	public static String search_string;
	public static String theme_pak;
	public static int theme_id;
	
	public static boolean fade_play_pause;
	public static boolean fade_seek;
	public static int fade_seek_ms;
	public static int crossfade_length_ms;
	public static int crossfade_auto_advance;
	public static int fade_manual_advance;
	public static int fade_short_ms;
	public static int fade_short_xfade_ms;
	public static boolean scrobble_to_last_fm;
	public static boolean scrobble_to_simple_last_fm;
	
	public static float vol_bt;
	public static float vol_headset;
	public static float vol_speaker;
	public static float vol_usb;
	public static float vol_other;
	
	public static boolean queue_force_start;
	public static boolean no_android_long_press;

	public static boolean restore_pos;
	public static int restore_pos_min_dur;
	public static boolean previous_resets;
	public static boolean prefer_downloaded_aa;
	public static boolean aa_mobile_agent;
	public static boolean download_aa_wifi_only;
	public static boolean send_old_api_aa;
	public static boolean aa_hi_res_for_apis;
	public static boolean aa_8888;
	public static boolean aa_anim;

	public static boolean download_album_art;
	public static boolean aa_download_hd;
	/** The image search address the album art search asks; unset, each search source's own */
	public static String aa_search_url;
	public static boolean download_artist_art;
	public static boolean download_if_no_tags;
	public static boolean expand_menus;
	public static boolean status_lib;
	public static boolean list_action_resets;
	public static int settings_theme;
	public static boolean az_scroll;
	public static boolean volume_popup;
	public static int volume_levels;
	
	public static boolean send_metachanged;
	public static int send_metachanged_cm;
	public static int notification_colors;

	public static int notification_type;
	public static boolean notify_colorize;
	public static boolean notify_prefer_nav;
	public static int notify_prio;
	
	public static boolean keep_notification;
	public static boolean keep_notification_always;
	public static boolean pause_on_headset;
	public static boolean pause_in_call;
	public static boolean resume_after_call;
	public static boolean resume_on_bt;
	public static boolean resume_on_headset;
	public static boolean headset_beep;

	public static boolean keep_screen_on;
	public static boolean auto_scan;
	public static boolean check_for_skin_reload;
	public static boolean keep_service;
	public static boolean use_wakelock;
	public static boolean hide_status_bar;
	public static int rg_source;
	public static int rg_type;
	public static boolean drg_enabled;

	public static int rg_preamp_mb;
	public static int rg_default_mb;
	public static boolean dsp_border_gain;
	public static boolean dvc_enabled;

	
	public static boolean allow_platform_fx;
	public static boolean hide_unknown_album;
	
	public static boolean af_permanent;
	public static boolean af_short;
	public static boolean af_short_duck;
	public static boolean title_filename;
	public static int scan_min_track_duration;
	public static boolean scan_post_system;
	public static boolean scan_post_usb_mount;
	public static boolean scan_post_fm;
	public static boolean aa_force_default;
	public static int library_home;
	public static int library_lists;
	public static boolean aa_always;
	public static int avrcp_controls;
	public static boolean enable_headset_controls;
	public static int headset_controls;
	
	public static boolean direct_unlock;
	public static boolean ls_force_timeout;

	public static boolean process_cues;
	public static boolean gl_failed;
	public static boolean ls_enable;
	public static boolean ls_enable_land;
	public static boolean ls_default_aa;
	public static boolean ls_aa_blur;
	public static int list_item_action;
	public static int htc_41_beats_state;
	public static boolean ics_ls_aa;
	public static boolean send_errors;
	public static int queue_end;
	public static boolean resume_on_start;
	/** How a track's lyrics open: 0 asks (LyricsChooserDialogActivity), 1 to 3 a lookup mode chosen for good */
	public static int lyrics_type;
	
	static {
		// The guard must be marked before this class gets initialized
		synchronized(InitGuard.class) {
			// Reading the flag under the InitGuard class lock pairs with the static synchronized
			// markInitialized, so a flag set on another thread is seen here.
			if(!InitGuard.initialized) {
				// An Error thrown from a static initializer propagates as is, and the class is
				// then left unusable: any later access throws NoClassDefFoundError.
				throw new AssertionError();
			}
		}
	}

	/** Writes every field to the given preferences, as the app's preference manager commits them */
	public static void save(SharedPreferences prefs) {
		// Only the class is handed over, not an instance, since every field here is static.
		final TypedPrefsManager manager = new TypedPrefsManager(prefs);
		manager.register(TypedPrefs.class);
		manager.commit();
	}

	/**
	 * As a separate nested class, InitGuard can be used through markInitialized without starting
	 * TypedPrefs' own initialization, which is what lets the flag be set first.
	 */
	public static class InitGuard {
		/**
		 * Package-private; in this class it is written only by markInitialized and read only by
		 * TypedPrefs' static block.
		 */
		static boolean initialized;

		public static synchronized void markInitialized() {
			initialized = true;
		}
	}
}
