/*
 * Text preference with a progress bar in its widget area, shown or removed according to a loading
 * flag that is applied on each bind.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvobex.audioplayer.R;

/**
 * {@link Preference} that can show a progress bar (on the right side)
 */
public class ProgressPreference extends RawTextPreference{
	private boolean loading;

	public ProgressPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		setWidgetLayoutResource(R.layout.powerampier_settings_progressbar);
	}
	
	public ProgressPreference(Context context, AttributeSet attrs, boolean persistent){
		super(context, attrs, persistent);
		setWidgetLayoutResource(R.layout.powerampier_settings_progressbar);
	}

	public final void setProgress(boolean loading){
		setLoading(loading);
	}

	public final void setLoading(boolean loading){
		// Only a real change calls notifyChanged, which makes the list rebind the row and so
		// update the bar.
		if(this.loading != loading){
			this.loading = loading;
			notifyChanged();
		}
	}

	@Override
	public void onBindView(View view){
		super.onBindView(view);

		ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.loading);
		// GONE rather than INVISIBLE, so the idle bar takes no space.
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
