/*
 * Redirect preference that, when its first styleable attribute is true and AppConfig.appVersion is
 * at least 229, removes itself from its parent group on attach instead of attaching normally.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.AppConfig;
import common.StringUtils;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class BuyMethodsRedirectPref extends RedirectPreference {
	public final boolean hideWhenPurchased;

	public BuyMethodsRedirectPref(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.REDIRECT_PREF_ATTRS, 0, 0);
		hideWhenPurchased = a.getBoolean(0, false);
		a.recycle();
	}

	@Override
	public final void onAttached() {
		// In the removal branch super.onAttached() is skipped, so the superclass attach work does
		// not run.
		if (hideWhenPurchased && AppConfig.appVersion.value >= 229) {
			PreferenceGroup parentGroup = getParentGroup();
			// With no parent group nothing is removed and the preference is also not attached
			// through the superclass.
			if (parentGroup != null) {
				parentGroup.removePreference(this);
			}
		} else {
			super.onAttached();
		}
	}

	@Override
	public void onActivityResume() {}

	@Override
	public void onActivityStart() {}

	@Override
	public void onActivityStop() {}

	@Override
	public int getDp(int dp) {return StringUtils.resolveDp(this, dp);}
}
