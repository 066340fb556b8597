/*
 * Progress preference that runs a Restorer for as long as it is attached: attach sets restoring
 * and starts it, and detach clears queued handler work and stops it. updateState derives the
 * enabled and progress state from restorer.inProgress, BehaviorUtils.busy and the licenseStatus
 * threshold. Update bus messages re-run updateRunnable on a main-looper Handler with a 100 ms
 * debounce. Subclasses supply the Restorer through the constructor.
 */
package com.lanvobex.audioplayer.preference;

import _u5c5.BehaviorUtils;
import _u5c5.PrefClickListener;
import _u5c5.PrefRunnable;
import _u5c5.Restorer;
import common.AppConfig;
import common.StringUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;

public abstract class BaseRestoreFvPurchasePref extends ProgressPreference implements MsgBusSubscriber {
	public static final int FLAG_NONE = 0;

	public final Restorer restorer;
	public final Handler handler;
	
	/**
	 * Guards onDetached so that restorer.stop() runs only after onAttached has started it, and at
	 * most once per attach.
	 */
	public boolean restoring;

	public final PrefRunnable updateRunnable;

	public BaseRestoreFvPurchasePref(Context context, AttributeSet attrs, Restorer restorer) {
		super(context, attrs, true);
		this.restorer = restorer;
		handler = new Handler(Looper.getMainLooper());
		updateRunnable = new PrefRunnable(10, this);
		setPersistent(false);
		setOnPreferenceClickListener(new PrefClickListener(this, 0, context));

	}

	public boolean isLegacyOs() {
		// True only when licenseStatus is below 229; only in that case does updateState re-enable
		// the preference.
		return AppConfig.licenseStatus.value >= 229 ? false : true;
	}
	
	@Override
	public void onAttached() {
		super.onAttached();

		restoring = true;
		restorer.start();

		updateState();
	}

	@Override
	public final void onDetached() {
		// A null token removes every pending callback and message on this handler, updateRunnable
		// included.
		handler.removeCallbacksAndMessages(null);
		
		if (restoring) {
			restoring = false;
			restorer.stop();
		}
		super.onDetached();
	}

	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object object) {
		switch (what) {
			case R.id.msg_settings_fp_update:
				handler.removeCallbacks(updateRunnable);
				handler.postDelayed(updateRunnable, 100);
				break;
		}
	}

	public final void updateState() {
		boolean inProgress = restorer.inProgress;
		// Example: with inProgress false and busy true the preference is disabled and its progress
		// state is left as it was; with inProgress true it is disabled and progress is shown.
		if (inProgress || BehaviorUtils.busy) {
			setEnabled(false);
			if (inProgress) setProgress(true);
		} else {
			setProgress(false);
			setEnabled(isLegacyOs() ? true : false);
		}

		// notifyChanged makes the bound view pick up the new enabled and progress values.
		notifyChanged();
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
