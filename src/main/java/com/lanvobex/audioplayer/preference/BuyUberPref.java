/*
 * Shows the upgrade-purchase row and its status. The constructor picks the RuStore or Google Play
 * purchase object once, and every later call reads that same object. Attaching the row refreshes
 * the purchase object and rebuilds the summary. A settings-update bus message schedules the
 * constructor's runnable on the main-thread handler 100 ms later, and detaching drops anything
 * still queued. The summary shows either a pending notice with a disabled row and progress, or the
 * store name followed by the slot description.
 */
package com.lanvobex.audioplayer.preference;

import common.Iap;
import common.ListSlots;
import common.PlayIap;
import common.Preconditions;
import common.PrefClickListener;
import common.PrefUtils;
import common.RustoreIap;
import common.SummaryBuilder;
import common.TaskRunnable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

public final class BuyUberPref extends ProgressPreference implements MsgBus.MsgBusSubscriber {
	public static final int NONE = 0;
	public final TaskRunnable refreshRunnable;
	public final Iap iap;
	public final Handler handler;

	public BuyUberPref(Context context, AttributeSet attrs) {
		super(context, attrs, true);

		iap = Preconditions.prefersRustore(context) ? RustoreIap.instance : PlayIap.instance;
		handler = new Handler(Looper.getMainLooper());
		refreshRunnable = new TaskRunnable(13, this);

		setOnPreferenceClickListener(new PrefClickListener(context, this));
	}

	@Override
	public final void onDetached() {
		// A null token removes every queued callback, including a delayed refresh from onBusMsg,
		// so nothing runs after the row leaves the screen.
		handler.removeCallbacksAndMessages(null);
		super.onDetached();
	}

	@Override
	public final void onAttached() {
		super.onAttached();
		// Refresh comes first so that update reads the purchase object's pending and store fields
		// after the request.
		getIap().refresh();
		update();
	}

	public final void update() {
		final Iap iap = getIap();
		// While a purchase is pending, the row is disabled and shows progress instead of store
		// details.
		if (iap.pending) {
			setEnabled(false);
			setProgress(true);
			setSummary(getContext().getString(R.string.purchase_is_pending) + "\n" + getContext().getString(R.string.try_restore_purchase));
		} else {
			setEnabled(true);
			setProgress(false);

			SummaryBuilder sb = new SummaryBuilder(getContext().getString(R.string.summary_buy_uber1));
			sb.append("\n");
			final Context context = getContext();
			final String storeName;
			// Codes 1 and 9 both map to Google Play. Any other unlisted code leaves storeName
			// null, and that null goes unchanged to appendValue.
			switch (iap.store) {
				case 1:
				case 9:
					storeName = context.getString(R.string.google_play);
					break;
				case 2:
					storeName = context.getString(R.string.poweramp_site);
					break;
				case 7:
					storeName = context.getString(R.string.hms_app_gallery);
					break;
				case 8:
					storeName = context.getString(R.string.rustore);
					break;
				default:
					storeName = null;
					break;
			}
			sb.appendValue(storeName, ListSlots.describe(getContext()));
			setSummary(sb);
		}
	}

	public final Iap getIap() {
		return iap;
	}

	@Override
	public int getDp(int unit) {
		return PrefUtils.getDp(this, unit);
	}

	@Override
	public void onBusMsg(MsgBus bus, int msg, int a1, int a2, Object obj) {
		if (msg == R.id.msg_settings_fp_update) {
			// Removing before posting collapses bursts into one run. For example, three messages
			// 30 ms apart give a single run 100 ms after the last one.
			handler.removeCallbacks(refreshRunnable);
			handler.postDelayed(refreshRunnable, 100);
		}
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
}
