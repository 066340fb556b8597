package com.lanvobex.audioplayer.preference;

import common.SkinMultiSwitchHelper;
import common.SkinMultiSwitchHost;
import common.FsPrefs;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.audioplayer.plugin.SkinSelectableSkinOptions;

import java.util.ArrayList;

/**
 * Seekbar preference whose positions map one to one onto the skin's option list.
 */
public class SkinSelectableSeekbarOptionPreference extends SeekbarPreference
		implements SkinMultiSwitchHost {
	public SkinSelectableSeekbarOptionPreference(Context context) {
		super(context);
	}

	/**
	 * The skin option state lives in this delegate. The preference reads and writes through it.
	 */
	public final SkinMultiSwitchHelper skinOptionsDelegate = new SkinMultiSwitchHelper(this);

	// SkinMultiSwitchHost impl

	@Override public void setShowOwnDivider(boolean showOwnDivider) {
		skinOptionsDelegate.showOwnDivider = showOwnDivider;
	}

	@Override public void setIndent(boolean indent) {
		skinOptionsDelegate.indent = indent;
	}

	@Override public final int getPersistedInt(int defaultReturnValue) {
		final SkinMultiSwitchHelper skinOptionsDelegate = this.skinOptionsDelegate;
		// A final field is still null while the superclass constructor runs, because field
		// initializers run after super() returns. Any call made during construction gets the
		// default back.
		return skinOptionsDelegate == null ? defaultReturnValue
					   : skinOptionsDelegate.resolveInt(defaultReturnValue);
	}

	@Override public final String formatValueMessage(int progress, String valueMessage) {
		// progress indexes the option list directly, so it must be in 0..max. The option's
		// description fills the message's format slot.
		return String.format(valueMessage, ((SkinOption)skinOptionsDelegate.skinOptions.optionList.get(progress)).description);
	}

	@Override public void setSkinOptions(FsPrefs skinPreferences, SkinInfo skinInfo, SkinSelectableSkinOptions skinOptions, int value) {
		skinOptionsDelegate.setSkinOptions(skinPreferences, skinInfo, skinOptions, value);
		setSummary(skinOptions.summaryFormat);
		setSummary2(skinOptions.summary2);
		centerLabel = skinOptions.centerLabel;
		leftLabel = skinOptions.leftLabel;
		rightLabel = skinOptions.rightLabel;
		final Context context = getContext();
		tickMark = context.getDrawable(R.drawable.pref_seekbar_tickmark);

		// Always starts at the first option. Example: 4 options give positions 0..3. An empty list
		// gives max -1.
		progress = 0;
		// Max is skin options array size -1
		max = skinOptions.optionList.size() -1;
	}

	@Override public final void onAttachedToActivity() {
		// The delegate attaches before the base class runs its own attach logic.
		skinOptionsDelegate.attachToActivity();
		super.onAttachedToActivity();
	}

	@Override public final boolean persistInt(int valueInt) {
		final SkinMultiSwitchHelper skinHelper = skinOptionsDelegate;
		final SkinSelectableSkinOptions skinOptions = skinHelper.skinOptions;
		// Nothing is persisted until options are set.
		if (skinOptions == null || skinOptions.optionList == null) return false;
		final ArrayList<SkinOption> optionList = skinOptions.optionList;

		// valueInt must be a valid index. ArrayList.get throws IndexOutOfBoundsException
		// otherwise.
		final SkinOption option = (SkinOption)optionList.get(valueInt);
		skinHelper.persistOption(option);
		return true;
	}
}
