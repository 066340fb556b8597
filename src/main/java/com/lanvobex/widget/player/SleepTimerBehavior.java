/*
 * Backs a sleep-timer popup: a seek bar picks an index into a fixed minutes table, a label shows
 * the choice, and a checkbox sets play-to-end. Start posts the timer in seconds with the
 * play-to-end flag to the player command bus and saves both controls to UITypedPrefs.
 * Cancel-counting posts a zero timer, and cancel just closes. All three dismiss the popup when the
 * parent is a BasePopupLayout. The constructor restores the saved values and sets the label once.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BasePopupLayout;
import com.lanvobex.widget.Behavior;
import com.lanvobex.widget.FastCheckBox;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ClickActions;
import unnamed.MessageBus;
import unnamed.UiUtils;

public class SleepTimerBehavior implements View.OnAttachStateChangeListener, SeekBar.OnSeekBarChangeListener, Behavior, ClickActions {

	@NonNull private final SeekBar mSeekbar;
	@NonNull private final FastTextView mSleepInLabel;
	@NonNull private final FastCheckBox mPlayToEnd;
	@NonNull private final ViewGroup mParent;

	/**
	 * Index 0 means no timer. The seek bar max is set to length - 1 (8), so every progress value
	 * maps to an entry.
	 */
	private final int[] MINUTES = new int[] {0, 5, 10, 15, 20, 30, 45, 60, 120};

	public SleepTimerBehavior(Context context, AttributeSet attrs, @NonNull View view) {
		mParent = (ViewGroup)view;
		// Both attach callbacks are empty; registration has no other effect here.
		mParent.addOnAttachStateChangeListener(this);

		if (view instanceof ClickActions.ItemClickListener) {
			((ClickActions.ItemClickListener)view).setClickHandler(this);
		}

		mSeekbar = (SeekBar)UiUtils.assertNonNull(view.findViewById(R.id.rsb));
		mSleepInLabel = (FastTextView)UiUtils.assertNonNull(view.findViewById(R.id.sleep_in_label));
		mPlayToEnd = (FastCheckBox)UiUtils.assertNonNull(view.findViewById(R.id.play_to_ned_checkbox));		
		mSeekbar.setMax(MINUTES.length - 1);		
		mSeekbar.setOnSeekBarChangeListener(this);
		// Restores the last index saved by save(), which only the start button calls.
		mSeekbar.setProgress(UITypedPrefs.sleep_seekbar);
		mPlayToEnd.setChecked(UITypedPrefs.sleep_play_to_end);
		setLabels();
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}

	private void setLabels() {
		Context context = mParent.getContext();
		int sleepFor = mSeekbar.getProgress();
		// For example, progress 3 shows MINUTES[3] = 15 through sleep_value_label, and 0 shows
		// sleep_none. A value at or above the table length leaves the label unchanged.
		if (sleepFor > 0 && sleepFor < MINUTES.length) {
			mSleepInLabel.setText(context.getString(R.string.sleep_in_label, context.getString(R.string.sleep_value_label, MINUTES[sleepFor])));
		} else if (sleepFor <= 0) {
			mSleepInLabel.setText(context.getString(R.string.sleep_in_label, context.getString(R.string.sleep_none)));
		}
	}	

	@Override
	public boolean onChildViewClicked(View v) {
		boolean handled = false;
		int childID = v.getId();
		switch (childID) {
		case R.id.start_counting:
			int sleepFor = mSeekbar.getProgress();
			boolean playToEnd = mPlayToEnd.isChecked();
			if (sleepFor > 0 && sleepFor < MINUTES.length) {
				// Minutes become seconds: index 6 gives 45 × 60 = 2700 as arg1, with arg2 1 when
				// play-to-end is checked.
				sleepFor = MINUTES[sleepFor] * 60;
			} else {
				sleepFor = 0;
			}
			MessageBus.MessageBusHelper.getBus(mParent.getContext(), R.id.bus_player_cmd).postNow(this, R.id.cmd_player_set_sleep_timer, sleepFor, playToEnd ? 1 : 0, null);
			// Only start persists the choices; both cancel buttons leave the saved prefs
			// untouched.
			save();
			closePopup();
			handled = true;		
			break;
		case R.id.cancel:
			closePopup();
			handled = true;
			break;
		case R.id.cancel_counting:
			// A plain cancel: 0 with play-to-end would arm the end-of-track timer
			MessageBus.MessageBusHelper.getBus(mParent.getContext(), R.id.bus_player_cmd).postNow(this, R.id.cmd_player_set_sleep_timer, 0, 0, null);
			closePopup();
			handled = true;
			break;
		}
		return handled;
	}	

	private void save() {
		UITypedPrefs.sleep_play_to_end = mPlayToEnd.isChecked();
		UITypedPrefs.sleep_seekbar = mSeekbar.getProgress();
	}

	private void closePopup() {
		if (mParent instanceof BasePopupLayout) {
			((BasePopupLayout)mParent).dismissPopup();			
		}
	}

	@Override
	public boolean onChildViewLongClicked(View v) {
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setLabels();		
		// The open popup's scene drops layout requests: the label measures its new text in place
		UiUtils.relayoutInPlace(mSleepInLabel);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
