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
 * Dialog preference with a seek bar, working with integer values only.
 */
@Deprecated
public class SeekbarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
  
  /** The current seek bar progress */
  private int progress;
  private int max;
  private int min;
  private int step;
  private String summaryFormat;
  
  /** Scale used by summary format % */
  private float scale;
  
  /** Snap value, -Float.MAX_VALUE if none */
  private float snapThreshold;
  
  /** Saves the current value. */
  private void setAndPersistValue(final int value) {
    setProgressFromValue(value);
    persistInt(value);
  }
  
  private int getCurrentValue() {
    return progressToValue(progress);
  }
  
  /** Translates progress to value using step */
  private int progressToValue(final int progress) {
    // Value is min plus whole steps, e.g. min 10, step 5, progress 3 gives 25.
    return min + step * progress;
  }
  
  private String formatSummary(final String summary, final int value) {
    // A negative scale (default -1) formats the int as it is. Otherwise the value is divided as a
    // float, e.g. 250 with scale 100 gives 2.5, so the format needs a float conversion.
    return scale < 0f ? String.format(summary, value) : String.format(summary, value / scale);
  }

  public SeekbarDialogPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }
  
  public SeekbarDialogPreference(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }
  
  private void readAttributes(final Context context, final AttributeSet attrs) {
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekbarDialogPreference, 0, 0);
    
    // Defaults are max 100, min 0 and step 1. Scale -1 means none and snap -Float.MAX_VALUE means
    // no snapping.
    max = a.getInteger(3, 100);
    min = a.getInteger(4, 0);
    step = a.getInteger(5, 1);
    summaryFormat = a.getString(6);
    scale = a.getFloat(2, -1f);
    snapThreshold = a.getFloat(1, -Float.MAX_VALUE);
    
    a.recycle();
  }
  
  private void updateValueText() {
    // With no summary format the value text is never set.
    if(summaryFormat != null) {
      ((TextView)getDialog().findViewById(R.id.prefSeekValue)).setText(formatSummary(summaryFormat, getCurrentValue()));
    }
  }
  
  private void setProgressFromValue(final int value) {
    // Inverse of progressToValue. Integer division drops values between steps to the step below,
    // e.g. min 10, step 5, value 27 gives progress 3, which maps back to 25.
    progress = (value - min) / step;
  }
  
  @Override
  public CharSequence getSummary() {
    final CharSequence summary = super.getSummary();
    if(summary != null) {
      // An unpersisted preference formats as 0 here, not as min.
      return formatSummary(summary.toString(), getPersistedInt(0));
    }
    return null;
  }
  
  public void jasi2169teamuret() {}

  @Override
  protected View onCreateDialogView() {
    // Set before super, which inflates this layout. The layout must hold prefSeekBar and
    // prefSeekValue, which showDialog and updateValueText look up.
    setDialogLayoutResource(2130968665);
    return super.onCreateDialogView();
  }
  
  @Override
  public void onStartTrackingTouch(final SeekBar seekBar) {}
  
  @Override
  public void onStopTrackingTouch(final SeekBar seekBar) {}

  @Override
  public void onProgressChanged(final SeekBar seek, final int progress, final boolean fromTouch) {
    final int value = progressToValue(progress);
    
    // Only touch changes snap, and only within one step either side of the threshold. Just the
    // stored progress moves; the thumb keeps its position.
    if(fromTouch && (snapThreshold != -Float.MAX_VALUE) && (value >= (int)snapThreshold - step) && (value <= (int)snapThreshold + step)) {
      // Snap value
      setProgressFromValue((int)snapThreshold);
    } else {
      this.progress = progress;
    }
    
    updateValueText();
  }
  
  @Override
  protected Object onGetDefaultValue(final TypedArray a, final int index) {
    return(a.getInt(index, 0));
  }
  
  @Override
  protected void onSetInitialValue(final boolean restorePersistedValue, final Object defaultValueObj) {
    try {
      if(restorePersistedValue) {
        // With nothing persisted yet this falls back to the current value, which is min while
        // progress is still 0.
        setAndPersistValue(getPersistedInt(getCurrentValue()));
      } else if(defaultValueObj instanceof Integer) {
        setAndPersistValue(((Integer)defaultValueObj).intValue());
      } else if(defaultValueObj instanceof String) {
        try {
          setAndPersistValue(Integer.parseInt((String)defaultValueObj));
        } catch(final Exception ex) {
          ex.printStackTrace();
        }
      }
    } catch(final ClassCastException ex) {
      ex.printStackTrace();
    }
  }
  
  @Override
  protected void onDialogClosed(final boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if(positiveResult) {
      final int value = getCurrentValue();
      // The value is stored only if the change listener accepts it.
      if(callChangeListener(Integer.valueOf(value))) {
        persistInt(value);
        notifyChanged();
      }
    } else {
      // Cancel discards the drag by reloading progress from the persisted value.
      setProgressFromValue(getPersistedInt(0));
    }
  }

  @Override
  protected void showDialog(final Bundle state) {
    super.showDialog(state);
    
    final SeekBar seekBar = (SeekBar)getDialog().findViewById(R.id.prefSeekBar);

    // The range is counted in steps, e.g. min 0, max 100, step 5 gives 20.
    seekBar.setMax((max - min) / step);
    setProgressFromValue(getPersistedInt(0));
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(this);
    
    updateValueText();
  }
}
