package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import unnamed.AlertDialogWrapper;

/**
 * A {@link android.preference.Preference} that displays a list of entries as a dialog and allows the user to select one.<br>
 * <br>
 * Here, we use {@link PseudoAlertDialogPreference} as base
 */
public class ListPreference extends PseudoAlertDialogPreference{
	/**
	 * Labels shown in the dialog; entryValues holds the matching stored strings at the same
	 * positions.
	 */
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private String value;
	private String userSummary;
	private boolean valueSet;

	public ListPreference(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, 0, 0);
		entries = a.getTextArray(0);
		entryValues = a.getTextArray(2);
		userSummary = a.getString(1);
		a.recycle();
	}

	/**
	 * Sets the value to the given String.
	 * 
	 * @param value The value to set.
	 */
	public final void setValue(String value){
		// The first call persists even when the value is unchanged, so the initial value always
		// gets written; listeners are notified only on a real change.
		boolean changed = !TextUtils.equals(this.value, value);
		if(changed || !valueSet){
			this.value = value;
			valueSet = true;
			persistString(value);
			if(changed){
				notifyChanged();
			}
		}
	}

	@Override
	public CharSequence getSummary(){
		// Shows the label of the current value, or an empty string when the value is null or not
		// in entryValues.
		int index = findIndexOfValue();
		CharSequence entry = null;
		if(index >= 0 && entries != null){
			entry = entries[index];
		}
		return entry == null ? "" : entry;
	}

	@Override
	public void setSummary(final CharSequence summary){
		super.setSummary(summary);
		if (summary == null && userSummary != null) {
			userSummary = null;
		} else if (summary != null && !summary.equals(userSummary)) {
			userSummary = summary.toString();
		}
	}

	/**
	 * Returns the index of the current value (in the entry values array).
	 * 
	 * @return The index of the value, or -1 if not found.
	 */
	private int findIndexOfValue(){
		String value = this.value;
		if(value != null && entryValues != null){
			// Scans from the end, so with duplicate values the last match wins, e.g. {"a","b","a"}
			// with "a" gives 2.
			for(int i = entryValues.length - 1; i >= 0; i--){
				if(entryValues[i].equals(value)){
					return i;
				}
			}
		}
		return -1;
	}

	int clickedIndex;

	@Override
	protected final void onPrepareDialogBuilder(AlertDialogWrapper.Builder builder){
		if(entries == null || entryValues == null){
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
		}

		// -1 when the value isn't listed: no item is preselected and onDialogClosed ignores the
		// result.
		clickedIndex = findIndexOfValue();
		builder.setSingleChoiceItems(entries, clickedIndex, new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				clickedIndex = which;
				ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);	// emulate, so onDialogClosed(true) will be called
				dialog.dismiss();
			}
		});
		// Selecting an item closes the dialog, so no positive button is needed
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);

		// Only an item pick reports a positive result; closing any other way leaves the value as
		// is.
		if(positiveResult && clickedIndex >= 0 && entryValues != null){
			String value = entryValues[clickedIndex].toString();
			// The change listener can veto the new value.
			if(callChangeListener(value)){
				setValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
		// A missing persisted value falls back to the current field, which is null before the
		// first setValue.
		setValue(restoreValue ? getPersistedString(value) : (String)defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState(){
		final Parcelable superState = super.onSaveInstanceState();
		if(isPersistent()){
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = value;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state){
		// Exact class match, so a subclass's saved state is handed to super untouched.
		if(state == null || !state.getClass().equals(SavedState.class)){
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Goes through setValue, so the restored value is persisted and notified like a user
		// change.
		setValue(myState.value);
	}

	/**
	 * Holds the value only when the preference is not persistent; fields are read in the same
	 * order they are written.
	 */
	static class SavedState extends Preference.BaseSavedState{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>(){
			@Override
			public final SavedState createFromParcel(Parcel source){
				return new SavedState(source);
			}

			@Override
			public final SavedState[] newArray(int size){
				return new SavedState[size];
			}
		};

		String value;

		public SavedState(Parcel source){
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags){
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState){
			super(superState);
		}
	}
}
