package com.lanvobex.audioplayer.preference;

import common.DpHelper;
import common.Features;
import common.WebsiteIap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.BusActionButton;
import com.lanvobex.widget.base.FastLayout;

public final class BuyWebsiteFvPref extends BaseBuyFvPref {
	public final int storeIconRes;

	public BuyWebsiteFvPref (Context context, AttributeSet attrs) {
		super(context, attrs, WebsiteIap.instance);

		storeIconRes = R.mipmap.app_icon;
	}

	@Override
	public final boolean shouldRemove() {
		// Removal follows only the base rule.
		if (super.shouldRemove()) {
			return true;
		}

		return false;
	}

	@Override
	public final boolean hasPurchase() {
		return false;
	}

	@Override
	public final void bindButtons(FastLayout widget, int id, TextView title, TextView summary, BusActionButton purchase, BusActionButton restore, BusActionButton launch, TextView purchaseUnsupported) {
		super.bindButtons(widget, id, title, summary, purchase, restore, launch, purchaseUnsupported);

		// Restore is turned off after super.bindButtons, so this setting overrides whatever the
		// base binding left.
		restore.actionBehavior.enabled = false;
	}

	@Override
	public boolean getHide_pref() {
		// Uses bit 8 of Features.hiddenBuyPrefs. setHide_pref only sets it and never clears it.
		return (Features.hiddenBuyPrefs.value & 8) != 0;
	}

	@Override
	public void setHide_pref(boolean v) {
		Features.hiddenBuyPrefs.set(Features.hiddenBuyPrefs.value | 8);
	}

	@Override
	public int getStoreIconRes() {
		return storeIconRes;
	}

	@Override
	public void onActivityStart() {
		// noop
	}

	@Override
	public void onActivityResume() {
		// noop
	}

	@Override
	public void onActivityStop() {
		// noop
	}

	@Override
	public int getDp(int unit) {
		return DpHelper.getDp(this, unit);
	}
}
