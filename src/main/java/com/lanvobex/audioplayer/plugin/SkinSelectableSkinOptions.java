package com.lanvobex.audioplayer.plugin;

import common.ActivityUtils;

import android.content.Context;

import java.util.ArrayList;

/**
 * A skin's radio, popup, seekbar or multi-switch select: one key, the child options to pick from.
 */
public class SkinSelectableSkinOptions extends SkinOption {
	/** 0 - radio, 1 - popup, 2 - seekbar, 3 - multiSwitch */
	public final int selectType;
	public final ArrayList<SkinOption> optionList = new ArrayList<SkinOption>();
	public String summaryFormat, summary2, leftLabel, centerLabel, rightLabel;
	public boolean allowMulti;
	public int style;
	public int defaultValue;
	public int minSdk, maxSdk = Integer.MAX_VALUE;

	public SkinSelectableSkinOptions(int selectType) {
		this.selectType = selectType;
	}

	public final CharSequence getSummary(Context c) {
		return summaryFormat != null && summaryFormat.indexOf('<') != -1 ? ActivityUtils.formatHtml(c, summaryFormat, 63, null, null) : summaryFormat;
	}

	@Override
	public String toString() {
		return super.toString() + " selectType=" + selectType + " options=" + optionList;
	}
}
