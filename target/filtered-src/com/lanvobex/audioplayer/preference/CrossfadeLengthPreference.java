package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

/**
 * Seekbar preference dialog for 'cross-fade length' setting
 */
public class CrossfadeLengthPreference
		extends DialogPreference
		implements SeekBar.OnSeekBarChangeListener {
	private static final int MIN_CROSSFADE_MS = 1000; // 1 sec.
	private static final int MAX_CROSSFADE_MS = 15000; // 15 sec.

	// Crossfade value changes in 100ms steps
	private static final int CROSSFADE_STEP_MS = 100;

	private int mProgress;

	public CrossfadeLengthPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossfadeLengthPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		setDialogLayoutResource(R.layout.dialog_seekbar_length);
		View v = super.onCreateDialogView();

		SeekBar seekbar = (SeekBar) v.findViewById(R.id.seekbar);
		// Each tick is one 100 ms step, so (15000 - 1000) / 100 gives 140 ticks.
		seekbar.setMax( (MAX_CROSSFADE_MS - MIN_CROSSFADE_MS) / CROSSFADE_STEP_MS );

		// The stored ms are turned into ticks, truncated to the step below; for example, 5000 ms
		// becomes tick 40.
		mProgress = (TypedPrefs.crossfade_length_ms - MIN_CROSSFADE_MS) / CROSSFADE_STEP_MS;
		seekbar.setProgress(mProgress);

		seekbar.setOnSeekBarChangeListener(this);
		return v;
	}
 
	@Override
	protected void showDialog(Bundle state) {
		// The label is set after super.showDialog because getDialog() has no dialog to search
		// before that.
		super.showDialog(state);
		// Set label
		updateLabel();
	}

	private int getLengthMs() {
		// Inverse of the tick conversion: tick 40 gives 1000 + 100 * 40 = 5000 ms.
		return MIN_CROSSFADE_MS + CROSSFADE_STEP_MS * mProgress;
	}

	private void updateLabel() {
		// Update label
		int length_ms = getLengthMs();

		String text = getContext().getResources().getString(R.string.d_ms, length_ms);

		TextView label = (TextView) getDialog().findViewById(R.id.label);
		label.setText(text);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean touched) {
		mProgress = progress;
		updateLabel();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0 /* force 0 */);
	}

	@Override
	protected void onSetInitialValue (boolean restoreValue, Object defaultValue) {
		// An Integer default is written even when restoreValue is true, replacing any stored
		// value.
		if(defaultValue instanceof Integer) {
			persistInt((Integer) defaultValue);
		} else {
			super.onSetInitialValue(restoreValue, defaultValue);
		}
	}

	@Override
	protected void onDialogClosed(boolean ok) {
		super.onDialogClosed(ok);

		if(ok) {
			// Persist current value
			persistInt(getLengthMs());
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		CharSequence summ = super.getSummary();
		if(summ == null) return null;

		// The persisted value is the millisecond length written by onDialogClosed.
		int seconds = getPersistedInt(0);
		return String.format(summ.toString(), seconds);
	}	
}
