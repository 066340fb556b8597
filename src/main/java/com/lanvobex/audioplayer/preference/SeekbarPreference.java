/*
 * A settings row that shows a slider and stores its chosen integer, or a float when a value
 * multiplier is set. The slider position, kept in progress, maps to a value as min plus progress
 * times step. onBindView reads the stored value into progress and sets up the slider. Drag
 * callbacks update progress, the summary and the listener. The value is persisted only when the
 * touch ends and the change listener accepts it.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.TickSeekBar;

import org.eclipse.jdt.annotation.Nullable;

/**
 *  A Preference that display a SeekBar and allows you to adjust the progress e.g. in a preference fragment
 */
public class SeekbarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private int    max               = 100;
	private int    min               = 0;

	private int    progress;
	private int    step;

	/**
	 * Negative, the default of -1, shows the value as an integer; otherwise the summary shows
	 * value divided by scale, so 150 with scale 100 shows 1.5.
	 */
	private float           scale;
	private @Nullable	String title;
	private @Nullable String subtitle;
	/**
	 * Zero means the value is stored as an int; otherwise it is stored as value / valueMultiplier,
	 * so 75 with multiplier 100 is stored as 0.75.
	 */
	private float           valueMultiplier;

	/** The value to force on min..max slider progress (usually to force zero) */
	private float snapTo;
	private @Nullable Drawable tickMark;
	private @Nullable CharSequence extraSummary;
	public @Nullable OnValueChangeListener listener;

	/** True while the user is dragging the seekbar */
	private boolean        tracking;

	public static interface OnValueChangeListener {
		void onValueChanged(int value);
	}

	public SeekbarPreference(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public SeekbarPreference(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// Attributes are read by index; step defaults to 1, and snapTo defaults to
		// -Float.MAX_VALUE, which turns snapping off.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.as, defStyle, defStyleRes);
		final int layoutResId = a.getResourceId(0, R.layout.preference_seekbar);

		max = a.getInteger(3, max);
		min = a.getInteger(4, min);
		step = a.getInteger(5, 1);
		scale = a.getFloat(2, -1);
		snapTo = a.getFloat(1, -Float.MAX_VALUE);
		title = a.getString(7);
		subtitle = a.getString(8);

		tickMark = a.getDrawable(9);
		valueMultiplier = a.getFloat(10, 0);
		extraSummary = a.getText(11);
		a.recycle();
		setLayoutResource(layoutResId);
	}

	private int getCurrentValue() {
		return progressToValue(progress);
	}

	private int progressToValue(int progress) {
		// Maps a slider index to a value: with min -10 and step 5, progress 3 gives 5.
		return min + (progress * step);
	}

	private void updateSummary(ViewGroup viewParent) {
		CharSequence summary = super.getSummary();
		if (summary != null) {
			TextView summaryView = (TextView)viewParent.findViewById(android.R.id.summary);
			if (extraSummary != null) {
				// Each text is formatted with the current value on its own, and the two are joined
				// on separate lines.
				summaryView.setText(formatSummary(summary.toString(), getCurrentValue()) + "\n" + formatSummary(extraSummary.toString(), getCurrentValue()));
			} else {
				summaryView.setText(formatSummary(summary.toString(), getCurrentValue()));
			}
		}
	}

	private String formatSummary(String summary, int value) {
		return (scale < 0) ? (String.format(summary, value)) : (String.format(summary, ((float)value) / scale));
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TickSeekBar seek = (TickSeekBar) view.findViewById(R.id.seekbar_seek);
		seek.setOnSeekBarChangeListener(this);
		// The slider counts steps, not values: min 0, max 100 and step 5 give 20 positions.
		seek.setMax((max - min) / step);

		if (valueMultiplier != 0) {
			// Reads the stored float back as an integer value, so 0.75 with multiplier 100 becomes
			// 75 before it is turned into progress.
			valueToProgress(Math.round(getPersistedFloat(0) * valueMultiplier));
		} else {
			valueToProgress(getPersistedInt(0));
		}

		seek.setProgress(progress);
		seek.setEnabled(isEnabled());
		seek.setTickMark(tickMark);

		TextView titleView = (TextView) view.findViewById(R.id.title);
		if (titleView != null) {
			if (title != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}

		TextView subtitleView = (TextView)view.findViewById(R.id.subtitle);
		if (subtitleView != null) {
			if (subtitle != null) {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(subtitle);
			} else {
				subtitleView.setVisibility(View.GONE);
			}
		}


		updateSummary((ViewGroup)seek.getParent());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
        return ta.getInt(index, 0);
    }

	// SeekBar.OnSeekBarChangeListener <-

	@Override
	public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
		int value = progressToValue(newProgress);
		// A drag that lands within one step of snapTo is forced onto it: with snapTo 0 and step 5,
		// any value from -5 to 5 becomes 0.
		if (fromUser && snapTo != -Float.MAX_VALUE && value >= (int)snapTo - step && value <= (int)snapTo + step) {
			valueToProgress((int)snapTo);
		} else {
			progress = newProgress;
		}
		updateSummary((ViewGroup)seek.getParent());
		if (listener != null) {
			// Runs on every progress change, including ones set in code, not only when a drag
			// ends.
			listener.onValueChanged(getCurrentValue());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		tracking = false;
		int newVal = getCurrentValue();
		boolean notifyChanged;
		if (valueMultiplier != 0) {
			float newFloatValue = newVal/valueMultiplier;
			notifyChanged = callChangeListener(newFloatValue);
			if (notifyChanged) {
				persistFloat(newFloatValue);
			}
		} else {
			// The value is persisted and notifyChanged called only if the change listener accepts
			// it; otherwise the slider is set back to progress.
			notifyChanged = callChangeListener(newVal);
			if (notifyChanged) {
				persistInt(newVal);
			}
		}
		if (notifyChanged) {
			notifyChanged();
		} else {
			seek.setProgress(progress);
		}
	}

	// --> SeekBar.OnSeekBarChangeListener

	private void valueToProgress(int value) {
		// Integer division rounds toward zero, so with min 0 and step 5 a value of 7 gives
		// progress 1, which maps back to 5.
		progress = (value - min) / step;
	}
	
	public final void setValue(int value) {
		valueToProgress(value);
		if (valueMultiplier != 0) {
			persistFloat(value/valueMultiplier);
		} else {
			persistInt(value);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		try {
			if (restoreValue) {
				if (valueMultiplier != 0) {
					// When restoring, the current value serves as the fallback, converted to
					// stored form and back through the multiplier.
					setValue(Math.round(getPersistedFloat(getCurrentValue()/valueMultiplier)*valueMultiplier));
				} else {
					setValue(getPersistedInt(getCurrentValue()));
				}
			} else if (defaultValue instanceof Integer) {
				setValue((Integer) defaultValue);
			} else if (defaultValue instanceof Float && (valueMultiplier != 0)) {
				setValue(Math.round(((Float) defaultValue) * valueMultiplier));
			} else if (defaultValue instanceof String) {
				try {
					if (valueMultiplier != 0) {
						setValue(Math.round(Float.parseFloat((String) defaultValue) * valueMultiplier));
					} else {
						setValue(Integer.parseInt((String) defaultValue));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public CharSequence getSummary() {
		// Unlike updateSummary, this formats the stored value rather than the current slider
		// position.
		CharSequence summary = super.getSummary();
		if (summary != null) {
			if (valueMultiplier != 0) {
				return formatSummary(summary.toString(), Math.round(getPersistedFloat(0)*valueMultiplier));
			}
			return formatSummary(summary.toString(), getPersistedInt(0));
		}
		return null;
	}
}
