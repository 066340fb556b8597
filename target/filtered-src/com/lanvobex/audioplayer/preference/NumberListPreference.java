package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;

import unnamed.AlertDialogWrapper;
import unnamed.UiUtils;

public class NumberListPreference extends PseudoAlertDialogPreference{
	public CharSequence[] entries;
	public int[] entryValues;
	public int value;
	private String userSummary;
	private int disableValue;
	private CharSequence[] summaryFormats;

	public NumberListPreference(Context context){
		this(context, null);
	}
	
	public NumberListPreference(Context context, AttributeSet attrs){
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberListPreference, 0, 0);
		entries = a.getTextArray(0);
		int entryValuesResId = a.getResourceId(1, 0);
		// Without an entryValues resource the array is empty, and the value is then used directly
		// as the entry index.
		entryValues = entryValuesResId != 0 ? a.getResources().getIntArray(entryValuesResId) : UiUtils.EMPTY_INTS;
		userSummary = a.getString(2);
		
		int summaryFormatsResId = a.getResourceId(3, 0);
		summaryFormats = summaryFormatsResId != 0 ? a.getResources().getTextArray(summaryFormatsResId) : null;
		
		// Defaults to 0, so a value of 0 disables dependents unless this attribute is set.
		disableValue = a.getInt(4, 0);
		a.recycle();
	}

	/**
	 * Sets the value to the given int.
	 * 
	 * @param value The value to set.
	 */
	public final void setValue(int value){
		// Acts only on change: since the field starts at 0, setValue(0) at startup persists and
		// notifies nothing.
		if(this.value != value){
			this.value = value;
			persistInt(value);
			// Dependents are updated before the change notification.
			notifyDependencyChange(shouldDisableDependents());
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary(){
		if(entries != null){
			int index = findIndexOfValue(value);
			if(index >= 0 && index < entries.length){
				CharSequence entry = entries[index];
				try{
					// A per-entry format takes precedence over the user summary; the entry is the
					// only argument, e.g. "%s dB" with "3" gives "3 dB".
					if(summaryFormats != null && entry != null && index < summaryFormats.length && summaryFormats[index] != null){
						return String.format(summaryFormats[index].toString(), entry);
					}
					if(userSummary != null && entry != null){
						return String.format(userSummary, entry);
					}
				}catch(Throwable t){
					Log.e("NumberListPreference", "", t);
					return "BAD TRANSLATION";
				}
			}
		}
		return super.getSummary();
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
	 * Returns the index of the given value (in the entry values array).
	 * 
	 * @param value The value whose index should be returned.
	 * @return The index of the value, 0 if not found, or the value itself if there are no entry values.
	 */
	private int findIndexOfValue(int value){
		// An unlisted value maps to index 0, so the first entry is shown; getSummary bounds-checks
		// the result.
		if(entryValues.length != 0){
			for(int i = 0; i < entryValues.length; i++){
				if(entryValues[i] == value){
					return i;
				}
			}
			return 0;
		}
		return value;
	}

	int clickedIndex;

	@Override
	protected final void onPrepareDialogBuilder(AlertDialogWrapper.Builder builder){
		if(entries == null){
			throw new IllegalStateException("NumberListPreference requires an entries array and an entryValues array.");
		}
		builder.setSingleChoiceItems(entries, findIndexOfValue(value), new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				clickedIndex = which;
				NumberListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);	// emulate, so onDialogClosed(true) will be called
				dialog.dismiss();
			}
		});
		// Selecting an item closes the dialog, so no positive button is needed
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);

		// With no entryValues the clicked position itself becomes the value.
		if(positiveResult && clickedIndex >= 0 && (clickedIndex < entryValues.length || entryValues.length == 0)){
			int value = entryValues.length == 0 ? clickedIndex : entryValues[clickedIndex];
			if(callChangeListener(value)){
				setValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index){
		return a.getInt(index, 0);
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue){
		try{
			if(restoreValue){
				// A missing persisted value falls back to the current field.
				setValue(getPersistedInt(value));
			}else if(defaultValue instanceof Integer){
				setValue(((Integer)defaultValue).intValue());
			}else if(defaultValue instanceof String){
				// A String default is parsed; a non-numeric one is logged and the value stays
				// unchanged.
				try{
					setValue(Integer.parseInt(((String)defaultValue)));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(ClassCastException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean shouldDisableDependents(){
		// Dependents are disabled when the value equals disableValue, or whenever the base class
		// says so.
		boolean shouldDisable = disableValue == value;
		return shouldDisable || super.shouldDisableDependents();
	}
}
