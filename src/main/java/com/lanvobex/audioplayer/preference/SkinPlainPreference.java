package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanvobex.audioplayer.R;

import unnamed.PreferenceRecycler;

/**
 * A title + summary + Switch preference
 * @see SkinRadioPreference
 */
public class SkinPlainPreference extends SkinRadioPreference implements CompoundButton.OnCheckedChangeListener {

	public SkinPlainPreference(Context context) {
		super(context, null);
		initPreference();
	}
	public SkinPlainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference();
	}
	
	/**
	 * Empty and final, so this switch row ignores any radio group it is offered, and subclasses
	 * cannot bring grouping back.
	 */
	@Override
	public final void addGroup(PreferenceGroup group) {
	}
	
	/**
	 * Init preference params
	 */
	private void initPreference() {
		setLayoutResource(R.layout.skin_plain_row);
		uncheckable = false;
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	@Override
	protected void onBindView(View view) {
		Switch sw = (Switch)view.findViewById(R.id.sw);
		if(sw != null) {
			// Listeners are detached before setChecked so that restoring the bound state on a
			// recycled view does not fire onCheckedChanged or onClick.
			sw.setOnClickListener(null);
			sw.setOnCheckedChangeListener(null);
			
			sw.setChecked(checked);
			
			sw.setOnClickListener(this);
			sw.setOnCheckedChangeListener(this);
		}
		super.onBindView(view);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		// A rejected value flips the switch back; the switch does not report that flip while it
		// is still calling this method.
		if(!callChangeListener(isChecked)) {
			cb.setChecked(!isChecked);
			return;
		}
		
		setChecked(isChecked);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.sw) {
			// The toggle has already been handled by onCheckedChanged.
			return;
		} else{
			super.onClick(v);
		}
	}
}
