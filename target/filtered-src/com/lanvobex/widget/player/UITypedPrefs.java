package com.lanvobex.widget.player;

import proguard.annotation.KeepClassMembers;

/**
 * Typed UI prefs.
 */
@KeepClassMembers
public final class UITypedPrefs {
	
	/**
	 * These are plain static fields with no synchronization. Writers and readers are expected to
	 * share one thread.
	 */
	public static int rating_type;
	
	public static int track_meta;
	
	public static int dsp_meta;
	
	/** Sleep time seekbar */
	public static int sleep_seekbar;
	
	public static int eq_tab;
	public static boolean static_navbar;
	
	public static boolean sleep_play_to_end;
	
	public static boolean milk_hd;
	
	/** Milk 30fps */
	public static boolean milk_30_fps;
	
	/** Milk crop aspect ratio */
	public static boolean milk_crop_aspect;
	
	public static int milk_extra_latency;
	
	/** Holds activated help once flags */
	public static int help_once_flags;
	
	public static int vis_temp_ui_ms;
	
	public static boolean vis_frs_equ;
	
	public static int vis_mode;
	
	/** Preset change time in seconds */
	public static int vis_preset_change_sec;
	
	public static boolean vis_aa_visible;

	/**
	 * The list fade is a float, while the panel and controls fades are ints, so the values cannot
	 * be copied between them unchanged.
	 */
	public static float vis_list_faded_alpha;
	public static int vis_panel_faded_alpha;
	public static int vis_controls_faded_alpha;
	
	public static boolean vis_use_compact_bars;
	
	public static boolean milk_strict;
	
	public static boolean show_counter;
	
	/** Start at library */
	public static boolean start_at_lib;
	
	public static int aa_blur;
	public static int aa_blur_scale;
	public static int aa_blur_saturation;
	public static int aa_blur_intensity;
	
	public static boolean aa_blur_enabled;

	/**
	 * Holds static fields only and is never instantiated.
	 */
	private UITypedPrefs() {}
}
