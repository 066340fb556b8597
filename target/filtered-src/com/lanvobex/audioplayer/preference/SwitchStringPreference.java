package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import unnamed.PreferenceRecycler;

/**
 * A SwitchPreference which can persist a string value instead of a boolean.
 */
public class SwitchStringPreference extends SwitchPreference {

	/**
	 * Switch On value, stored under the preference key. Off is null.
	 */
	public String booleanStringValue;

	public SwitchStringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchStringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchStringPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchStringPreference(Context context) {
		super(context);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		// On stores booleanStringValue. Off writes null only while the stored string equals it;
		// otherwise false is returned and the stored value stays.
		if(booleanStringValue != null) {
			return value ? super.persistString(booleanStringValue) :
				(TextUtils.equals(booleanStringValue, getPersistedString(null))? super.persistString(null) : false);
		}
		return super.persistBoolean(value);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(booleanStringValue != null) {
			Log.e("SwitchStringPreference", "onSetInitialValue has mBooleanStringValue");
			// Any non-null persisted string reads as checked, even one that differs from
			// booleanStringValue.
			setChecked(restoreValue ? getPersistedString(null) != null : (Boolean)defaultValue);
		} else{
			setChecked(restoreValue ? getPersistedBoolean(isChecked()) : (Boolean)defaultValue);
		}
	}
}
