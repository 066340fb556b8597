package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public abstract class FixedTwoStatePreference extends Preference {
  private CharSequence uncheckedSummary;
  private CharSequence checkedSummary;

  private boolean disableWhenChecked;
  protected boolean checked;
  protected boolean hasValue;

  public FixedTwoStatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /* All Value getters/setters **********************************************/

  @Override
  protected void onClick() {
    super.onClick();

    // A click toggles the value. The change listener can veto it.
    final boolean newValue = !this.checked;
    if(callChangeListener(newValue)) {
      setChecked(newValue);
    }
  }

  public final void setChecked(boolean b) {
    boolean changed = this.checked != b;
    // The first call persists the value even when it equals the initial false. Dependents and the
    // view are notified only on an actual change.
    if(changed || !this.hasValue) {
      this.checked = b;
      this.hasValue = true;
      persistBoolean(b);
      if(changed) {
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
      }
    }
  }

  public final boolean isChecked() {
    return checked;
  }

  @Override
  public boolean shouldDisableDependents() {
    // With disableWhenChecked set, dependents are disabled while checked. Otherwise they are
    // disabled while unchecked.
    boolean shouldDisable = disableWhenChecked ? checked : !checked;
    return shouldDisable || super.shouldDisableDependents();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getBoolean(index, false);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // A missing persisted value falls back to the current checked state.
    setChecked(restorePersistedValue ? getPersistedBoolean(checked) : (Boolean)defaultValue);
  }

  /**
   * The summary shown is the one for the current state, else the general summary. If both are
   * empty, the view is hidden.
   */
  final void updateSummary(View v) {
    TextView summaryView = (TextView)v.findViewById(android.R.id.summary);
    if(summaryView == null) return;
    boolean updateVisibility = true;
    if(checked) {
      if(!TextUtils.isEmpty(checkedSummary)) {
        summaryView.setText(checkedSummary);
        updateVisibility = false;
      }
    } else if(!TextUtils.isEmpty(uncheckedSummary)) {
      summaryView.setText(uncheckedSummary);
      updateVisibility = false;
    }
    if(updateVisibility) {
      CharSequence summary = getSummary();
      if(TextUtils.isEmpty(summary)) {
        updateVisibility = true;
      } else {
        summaryView.setText(summary);
        updateVisibility = false;
      }
    }
    int visibility = updateVisibility ? View.GONE : View.VISIBLE;
    if(visibility != summaryView.getVisibility()) {
      summaryView.setVisibility(visibility);
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    // Persistent preferences restore from storage, so only non-persistent ones save the checked
    // state here.
    if(isPersistent()) {
      return superState;
    }
    SavedState newSavedState = new SavedState(superState);
    newSavedState.checked = checked;
    return newSavedState;
  }
  
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Any state that is not exactly a SavedState goes to super unchanged.
    if(state == null || !state.getClass().equals(SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState savedState = (SavedState)state;
    super.onRestoreInstanceState(savedState.getSuperState());
    setChecked(savedState.checked);
  }

  static class SavedState extends BaseSavedState {
    boolean checked;

    public SavedState(Parcel source) {
      super(source);
      // Reads the value as 1 or 0 and must stay in the same order as writeToParcel.
      checked = source.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(checked ? 1 : 0);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      @Override
      public Object createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public Object[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
