/*
 * Buy preference built on BaseBuyFvPref with HuaweiStore.restorer. It never reports a pending
 * purchase and its buy action is always visible. Whether it is hidden is tracked by bit 4 of
 * FeatureFlags.storeHideFlags.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.AnimSettings;
import _u5c5.FeatureFlags;
import _u5c5.HuaweiStore;
import common.StringUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public final class BuyHuaweiFvPref extends BaseBuyFvPref {
	public final int storeIconRes;

	public BuyHuaweiFvPref(Context context, AttributeSet attrs) {
		super(context, attrs, HuaweiStore.restorer);
		this.storeIconRes = R.drawable.huawei_ag_24dp;
	}

	@Override
	public final boolean isPurchasePending() {
		return false;
	}

	@Override
	public final boolean isBuyVisible() {
		return true;
	}

	@Override
	public boolean getHide_pref() {
		// BuyRustoreFvPref reads this same bit 4, so setting it through either class is seen by
		// both.
		return (FeatureFlags.storeHideFlags.value & 4) != 0;
	}

	@Override
	public void setHide_pref(boolean value) {
		AnimSettings hideFlags = FeatureFlags.storeHideFlags;
		// ORs in bit 4 and leaves the other store bits as they are; this method only ever adds the
		// bit.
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
