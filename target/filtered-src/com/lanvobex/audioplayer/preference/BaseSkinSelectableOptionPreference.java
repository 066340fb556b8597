package com.lanvobex.audioplayer.preference;

import _u5c5.FsPrefs;
import _u5c5.SkinMultiSwitchHelper;
import _u5c5.SkinMultiSwitchHost;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinSelectableSkinOptions;

/**
 * Preference that keeps its skin layout state in SkinMultiSwitchHelper; the setters below only
 * store values on the helper.
 */
public abstract class BaseSkinSelectableOptionPreference extends Preference implements SkinMultiSwitchHost {
	
	public final SkinMultiSwitchHelper skinHelper;
	
	public BaseSkinSelectableOptionPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_skin_simple);
		// setSingleLineTitle exists only from API 26, so older devices keep the default title
		// layout.
		if (Build.VERSION.SDK_INT >= 26) {
			setSingleLineTitle(false);
		}
		skinHelper = new SkinMultiSwitchHelper(this);
	}

	/**
	 * The helper attaches before the superclass handles the attach.
	 */
	@Override public final void onAttachedToActivity() {skinHelper.attach(); super.onAttachedToActivity();}

	@Override public final void onBindView(View view) {
		super.onBindView(view);
		skinHelper.bindView(view);
	}

	@Override public void setIndent(boolean indent) {
		skinHelper.indent = indent;
	}

	@Override public void setShowOwnDivider(boolean show) {
		skinHelper.showOwnDivider = show;
	}

	@Override
	public void setSkinOptions(FsPrefs fsPrefs, SkinInfo skinInfo, SkinSelectableSkinOptions options, int optionId) {
		skinHelper.setSkinOptions(fsPrefs, skinInfo, options, optionId);
	}
}
