/*
 * Shows a skin option as a preference that opens a single-choice dialog listing every option's
 * name, with the current one preselected. onClick reads the stored int through the shared
 * skinHelper and uses it to find the preselected row, and a DialogClickListener takes the user's
 * pick. setSkinOptions fills the helper through the base class and then builds the summary through
 * updateSummary, which puts the chosen option's description into the skin's summary format.
 */
package com.lanvobex.audioplayer.preference;

import common.DialogClickListener;
import common.SkinMultiSwitchHelper;
import common.FsPrefs;
import common.ActivityUtils;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.audioplayer.plugin.SkinSelectableSkinOptions;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.app.PseudoAlertDialog;

import java.util.List;

public class SkinSelectablePopupOptionPreference extends BaseSkinSelectableOptionPreference {
	public static final int DEFAULT_INDEX = 0;

	public SkinSelectablePopupOptionPreference(Context context) {
		super(context);
	}

	@Override public final void onClick() {
		final SkinMultiSwitchHelper skinHelper = this.skinHelper;
		// With no preference store there is no current value to read, so the dialog is not shown
		// at all.
		if (skinHelper.prefs == null) return;
		final SkinSelectableSkinOptions skinOptions = skinHelper.skinOptions;
		final List<SkinOption> optionList = skinOptions.optionList;

		final int count = optionList.size();
		final CharSequence[] names = new CharSequence[count];
		final Context context = getContext();
		final int value = skinHelper.prefs.getInt(skinOptions.key, skinOptions.defaultValue);

		int selected = DEFAULT_INDEX;
		for (int i = 0; i < count; i++) {
			final SkinOption option = (SkinOption)optionList.get(i);
			names[i] = option.getName(context);
			// No break here, so if several options match the stored value, the last one is
			// preselected; if none match, row 0 stays selected.
			if (option.matches(value)) selected = i;
		}

		PseudoAlertDialog.Builder d = new PseudoAlertDialog.Builder((SettingsActivity)
				AUtils.getActivity(context));

		CharSequence title = skinOptions.getTitle(context);
		// A missing title becomes an empty string so that toString() below has an object to call.
		if (title == null) title = "";

		d.setTitle(title.toString())
				.setNegativeButton(R.string.cancel, null)
				.setSingleChoiceItems(names, selected, new DialogClickListener(18, this))
				.show();
	}

	@Override public void setSkinOptions(FsPrefs prefs, SkinInfo skinInfo,
										 SkinSelectableSkinOptions skinOptions,
										 int defaultValue) {
		super.setSkinOptions(prefs, skinInfo, skinOptions, defaultValue);

		final List<SkinOption> optionList = skinOptions.optionList;

		SkinOption option = null;

		// The summary is built only when the skin gives a format; otherwise any summary is
		// cleared.
		if (TUtils.hasText(skinOptions.summaryFormat)) {
			final int count = optionList.size();
			for (int i = 0; i < count; i++) {
				SkinOption skinOption = (SkinOption)optionList.get(i);
				// The match is against the defaultValue argument, not the stored value; if nothing
				// matches, option stays null and the description becomes empty.
				if (skinOption.matches(defaultValue)) {
					option = skinOption;
					break;
				}
			}

			updateSummary(skinOptions, option);
		} else {
			setSummary(null);
		}
	}

	public final void updateSummary(SkinSelectableSkinOptions skinOptions, SkinOption option) {
		String desc = option != null ? option.description : "";
		if (desc == null) desc = "";
		final Context context = this.getContext();
		String summary = skinOptions.summaryFormat;
		// An empty format shows the bare description; a format with "%s" is replaced by the
		// formatted result; any other format is kept as it is.
		if (TUtils.isEmpty(summary)) {
			summary = desc;
		} else if (summary.contains("%s")) {
			summary = AUtils.formatWithArg(desc, summary);
		}

		// The reference comparison is true only when summary was replaced above, so replaced text,
		// or text containing '<', goes through formatHtml; an unchanged plain format is set as is.
		setSummary(skinOptions.summaryFormat != summary || summary.indexOf('<') != -1
						   ? ActivityUtils.formatHtml(context, summary, 63, null, null)
						   : summary);
	}
}
