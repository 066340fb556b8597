package com.lanvobex.audioplayer.plugin;

import common.StringUtils;

public class SkinSeekbarOption extends SkinOption {
	public int labelRes;
	public String unitLabel;
	public String minLabel, maxLabel;
	/**
	 * -1 is the default when no default value is set.
	 */
	public float defaultValue = -1.0F;
	
	public float scale;

	// should we see number next to seekbar
	public boolean showValue;
	
	public int precision;
	public int valueRes;
	/**
	 * Default seek range is 0..100, moving in steps of 1.
	 */
	public int max = 100;

	@Override
	public final String toString() {
		return StringUtils.appendTo( new StringBuilder(), super.toString(), " "  );
	}
	public String suffix;
	/**
	 * integer seek step - increment seekbar by this value 
	 */
	public int step = 1;

	public int noValue = Integer.MIN_VALUE;
}
