/*
 * Buy preference built on BaseBuyFvPref with RuStore.restorer that never reports a pending
 * purchase. Hiding is tracked by bit 4 of FeatureFlags.storeHideFlags, which BuyHuaweiFvPref also
 * reads and sets. A set bit therefore reports hidden through getHide_pref in both classes.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.AnimSettings;
import _u5c5.ClickHelper;
import _u5c5.FeatureFlags;
import _u5c5.RuStore;
import common.StringUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public final class BuyRustoreFvPref extends BaseBuyFvPref {
	public final int storeIconRes;

	public BuyRustoreFvPref(Context context, AttributeSet attrs) {
		super(context, attrs, RuStore.restorer);
		this.storeIconRes = R.drawable.rustore_icon_24dp;
	}

	@Override
	public final boolean isPurchasePending() {
		return false;
	}

	@Override
	public final boolean isBuyVisible() {
		// Visible whenever the store app is not installed; when it is installed, the result comes
		// from super.isBuyVisible().
		return !ClickHelper.isStoreInstalled(getContext())
				|| super.isBuyVisible()
				|| !ClickHelper.isStoreInstalled(getContext());
	}

	@Override
	public boolean getHide_pref() {
		return (FeatureFlags.storeHideFlags.value & 4) != 0;
	}

	@Override
	public void setHide_pref(boolean value) {
		AnimSettings hideFlags = FeatureFlags.storeHideFlags;
		// ORs in bit 4 and keeps the other store bits; this method only adds the bit, never clears
		// it.
		hideFlags.setValue(hideFlags.value | 4);
	}

	@Override
	public int getStoreIconRes() {return storeIconRes;}

	@Override
	public void onActivityResume() {}

	@Override
	public void onActivityStart() {}

	@Override
	public void onActivityStop() {}

	@Override
	public int getDp(int dp) {return StringUtils.resolveDp(this, dp);}
}
