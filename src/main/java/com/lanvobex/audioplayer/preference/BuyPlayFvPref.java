/*
 * Buy preference built on BaseBuyFvPref that uses PlayStore.restorer by default, or a Restorer
 * given to the three-argument constructor. A pending purchase mirrors isLoading. Hiding is tracked
 * by bit 2 of FeatureFlags.storeHideFlags.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.AnimSettings;
import _u5c5.ClickHelper;
import _u5c5.FeatureFlags;
import _u5c5.PlayStore;
import _u5c5.Restorer;
import common.StringUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public class BuyPlayFvPref extends BaseBuyFvPref {
	public final int storeIconRes;

	public BuyPlayFvPref(Context context, AttributeSet attrs, Restorer restorer) {
		super(context, attrs, restorer);
		this.storeIconRes = R.drawable.gplay_icon_24dp;
	}

	public BuyPlayFvPref(Context context, AttributeSet attrs) {
		this(context, attrs, PlayStore.restorer);
	}

	@Override
	public final boolean isPurchasePending() {
		return isLoading;
	}

	@Override
	public final boolean isBuyVisible() {
		// Visible when the base class reports visible, or in compact mode when the store is
		// installed; because of short-circuiting, isStoreInstalled is called only in compact mode.
		return super.isBuyVisible()
				|| (compactMode && ClickHelper.isStoreInstalled(getContext()));
	}

	@Override
	public boolean getHide_pref() {
		return (FeatureFlags.storeHideFlags.value & 2) != 0;
	}

	@Override
	public void setHide_pref(boolean value) {
		AnimSettings hideFlags = FeatureFlags.storeHideFlags;
		// ORs in bit 2 and keeps any bits that other store preferences have set.
		hideFlags.setValue(hideFlags.value | 2);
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
