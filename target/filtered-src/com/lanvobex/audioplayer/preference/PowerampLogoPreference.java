package com.lanvobex.audioplayer.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import unnamed.PreferenceRecycler;

public class PowerampLogoPreference extends Preference implements PreferenceMilkViewWrapper.OnWrapperAttachedListener{
	/**
	 * Bound to the main looper, so posted work runs on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public PowerampLogoPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		initLayout();
	}

	public PowerampLogoPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initLayout();
	}

	private void initLayout(){
		setLayoutResource(R.layout.powerampier_preference);
		// This row's view may be reused by PreferenceRecycler.
		PreferenceRecycler.setRecycleEnabled(this, true);
	}

	@Override
	protected View onCreateView(ViewGroup parent){
		View v = super.onCreateView(parent);
		// The layout must contain a PreferenceMilkViewWrapper with id milk_wrapper; anything else
		// fails here.
		final PreferenceMilkViewWrapper wrapper = (PreferenceMilkViewWrapper)((ViewGroup)v).findViewById(R.id.milk_wrapper);
		wrapper.setOnWrapperAttachedListener(this);
		return v;
	}

	/**
	 * Title, summary and icon are not bound; the row shows its layout exactly as inflated.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	public void onBindView(View view){ // Intentionally skips Preference's default binding
	}
}
