package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.lanvobex.audioplayer.gui.R;

public class RescanPreference extends Preference {
	private boolean scanning;


	public RescanPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWidgetLayoutResource(2130903140);
	}

	public RescanPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(2130903140);
	}

	public final void setScanning(boolean scanning) {
		// notifyChanged rebinds the view, so onBindView shows or hides the progress bar. It is
		// skipped when nothing changed.
		if(this.scanning != scanning) {
			this.scanning = scanning;
			notifyChanged();
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// The widget layout must hold a ProgressBar with id progress, or this throws.
		ProgressBar vProgress = (ProgressBar) view.findViewById(R.id.progress);
		vProgress.setVisibility(scanning? View.VISIBLE : View.GONE);
	}
}
