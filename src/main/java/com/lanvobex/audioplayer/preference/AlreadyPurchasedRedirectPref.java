/*
 * Redirect preference that takes itself out of its parent group instead of attaching normally when
 * its first styleable attribute is true and AppConfig.appVersion is at least 229. onAttached
 * checks this condition before and again after the superclass attach, and onDetached cancels any
 * queued refresh. msg_settings_fp_update bus messages schedule refreshRunnable on the main-thread
 * executor 100 ms later.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.AppConfig;
import _u5c5.DelayedExecutor;
import _u5c5.MainThreadExecutor;
import _u5c5.PrefRunnable;
import common.StringUtils;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;

/**
 * Redirect preference that removes itself when already purchased.
 */
public final class AlreadyPurchasedRedirectPref extends RedirectPreference implements MsgBusSubscriber {
	public static final int FLAG_NONE = 0;

	/**
	 * onBusMsg and onDetached share this executor, so onDetached can cancel the refreshRunnable
	 * that onBusMsg queued.
	 */
	public final DelayedExecutor delayedRunner = MainThreadExecutor.INSTANCE;

	public final boolean hideWhenPurchased;

	public AlreadyPurchasedRedirectPref(Context context, AttributeSet attrs) {
		super(context, attrs, true);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.REDIRECT_PREF_ATTRS, 0, 0);
		// Reads index 0 of REDIRECT_PREF_ATTRS and defaults to false when the attribute is absent;
		// with false, removeIfPurchased never removes anything.
		hideWhenPurchased = a.getBoolean(0, false);
		a.recycle();
		
		setShouldDisableView(true);
	}

	@Override
	public final void onAttached() {
		if (!removeIfPurchased()) {
			super.onAttached();
			
			// Reads the condition again after super.onAttached() has run; a true result here
			// removes a preference that has already attached.
			if (removeIfPurchased()) { // Check again
				setEnabled(AppConfig.appVersion.value >= 229 ? false : true);
			}
		}
	}
	
	@Override
	public final void onDetached() {
		// Drops any queued refresh so it cannot run after the preference has left its screen.
		delayedRunner.removeCallbacks(refreshRunnable);
		
		super.onDetached();
	}
	
	/**
	 * Returns true whenever the condition holds, even when there is no parent group to remove
	 * from; false leaves the preference where it is.
	 */
	public final boolean removeIfPurchased() {
		if (hideWhenPurchased && AppConfig.appVersion.value >= 229) {
			PreferenceGroup parentGroup = getParentGroup();
			if (parentGroup != null) {
				parentGroup.removePreference(this);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object object) {
		switch (what) {
			case R.id.msg_settings_fp_update:
				// Removing the pending runnable before posting collapses a burst of update
				// messages into one refresh, run 100 ms after the last message.
				delayedRunner.removeCallbacks(refreshRunnable);
				delayedRunner.postDelayed(refreshRunnable, 100);
				break;
		}
	}
	
	public final PrefRunnable refreshRunnable = new PrefRunnable(7, this);

	@Override
	public void onActivityResume() {}

	@Override
	public void onActivityStart() {}

	@Override
	public void onActivityStop() {}

	@Override
	public int getDp(int dp) {return StringUtils.resolveDp(this, dp);}
}
