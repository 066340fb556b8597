package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanvobex.audioplayer.R;

import unnamed.PreferenceRecycler;
import unnamed.UiUtils;

/**
 * A switch row with an extra config button. Clicking the row or the button opens fragmentClass,
 * and the switch alone toggles the value. The value can be stored as a string instead of a
 * boolean.
 */
public class SwitchConfigPreference extends SwitchPreference implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Fragment class name to open
	 */
	public String fragmentClass;
	public String booleanStringValue;

	public SwitchConfigPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchConfigPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchConfigPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	public SwitchConfigPreference(Context context) {
		super(context);
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup v = (ViewGroup)super.onCreateView(parent);
		// Blocking descendant focus keeps focus on the row rather than on the switch or the
		// inflated button.
		v.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.switch_config_prefs_btn_ext, v);

		v.findViewById(R.id.configBtn).setOnClickListener(this);

		return v;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ViewGroup v = (ViewGroup)view;

		// The switch is made clickable so it toggles directly, because clicks on the row open the
		// fragment instead.
		View sw = UiUtils.findDescendant(v, Switch.class);
		if(sw != null) {
			((Switch)sw).setOnCheckedChangeListener(this);
			((Switch)sw).setClickable(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		// A rejected value flips the switch back, which calls this method again with the old
		// value.
		if(!callChangeListener(isChecked)) {
			cb.setChecked(!isChecked);
			return;
		}
		// Apply the new state after the listener call has returned
		cb.postDelayed(new Runnable() {

			@Override
			public void run() {
				SwitchConfigPreference.this.setChecked(isChecked);
			}
		}, 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.configBtn: {
				openFragment();
			}
			break;
		}
	}

	@Override
	protected void onClick() {
		openFragment();
	}

	private void openFragment() {
		Context c = getContext();
		if(fragmentClass != null) {
			// Only a context implementing the start-fragment callback can open the fragment;
			// otherwise the click does nothing.
			if(c instanceof PreferenceFragment.OnPreferenceStartFragmentCallback) {
				// The fragment is set only for the duration of this call, so the preference
				// carries no fragment outside it.
				setFragment(fragmentClass);
				((PreferenceFragment.OnPreferenceStartFragmentCallback)c).onPreferenceStartFragment(null, this);
				setFragment(null);
			}
		}
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		// With booleanStringValue set, on stores that string. Off removes the value only if the
		// stored string still equals booleanStringValue; otherwise false is returned and the other
		// value is left as it is.
		if(booleanStringValue != null) {
			return value ? super.persistString(booleanStringValue) :
				(TextUtils.equals(booleanStringValue, getPersistedString(null)) ? super.persistString(null) : false);
		}
		return super.persistBoolean(value);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(booleanStringValue != null) {
			// In string mode any persisted string reads as checked, not only booleanStringValue.
			setChecked(restoreValue ? getPersistedString(null) != null : (Boolean)defaultValue);
		} else{
			setChecked(restoreValue ? getPersistedBoolean(isChecked()) : (Boolean)defaultValue);
		}
	}
}
