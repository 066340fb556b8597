package com.lanvobex.audioplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Clock view that needs timeDisplay and ampm_label children in its inflated layout. It updates on
 * minute ticks, time and time zone changes, and any system settings change.
 */
public class DigitalClock extends RelativeLayout {
	private boolean trackTime = true;
	private AmPmView amPm;
	private TextView timeView;
	
	private String format;
	
	private Calendar calendar;
	
	public DigitalClock(Context context) {
		this(context, null);
	}
	
	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		timeView = (TextView) findViewById(R.id.timeDisplay);
		try {
			// If the font asset fails, the default typeface is used. amPm is still created so
			// updateTime can rely on it.
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/AndroidClock_Highlight.ttf");
			timeView.setTypeface(font, Typeface.BOLD);
			amPm = new AmPmView(this, font);
		} catch (Exception e) {
			Log.e("DigitalClock", "failed to read font files", e);
			amPm = new AmPmView(this, Typeface.DEFAULT);
		}
		calendar = Calendar.getInstance();
		// This runs after amPm exists, so the AM/PM label visibility is applied right away.
		updateFormat();
	}

	private boolean attached = false;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The flag keeps the receiver and observer registered once and makes unregistration match
		// registration.
		if ( !attached ) {
			attached = true;
			
			if ( trackTime ) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				
				getContext().registerReceiver(timeReceiver, filter);
			}
			settingsObserver = new SettingsObserver();
			// All system settings are observed, so toggling 12/24-hour format reformats the clock.
			getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
			updateTime();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if ( attached ) {
			attached = false;
			
			if ( trackTime ) {
				getContext().unregisterReceiver(timeReceiver);
			}
			getContext().getContentResolver().unregisterContentObserver(settingsObserver);
		}
	}

	private final Handler handler = new Handler();
	private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if ( trackTime ) {
				// A fresh Calendar picks up the new default time zone.
				if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					calendar = Calendar.getInstance();
				}
			}
			
			// Updates are posted to the handler created with the view, so text changes run on that
			// thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					updateTime();
				}
			});
		}
	};
	
	private ContentObserver settingsObserver;
	private final class SettingsObserver extends ContentObserver {
		public SettingsObserver() {
			super(new Handler());
		}

		@Override
		public final void onChange(boolean selfChange) {
			updateFormat();
			updateTime();
		}
	}
	
	private void updateTime() {
		if ( trackTime ) {
			calendar.setTimeInMillis(System.currentTimeMillis());
		}
		
		// In 12-hour format 13:05 shows as "1:05", and the label below shows PM.
		CharSequence s = DateFormat.format(format, calendar);
		timeView.setText(s);
		amPm.setAmPmSelected(calendar.get(Calendar.AM_PM) == Calendar.AM);
	}
	
	private void updateFormat() {
		boolean is24 = DateFormat.is24HourFormat(getContext());
		format = is24 ? "kk:mm" : "h:mm";
		
		// The AM/PM label is shown only for the 12-hour format.
		if (amPm != null) amPm.setAmPmVisible(format.equals("h:mm"));
	}
	
	/*package*/ final static class AmPmView {
		private TextView amPmText;
		private String amString;
		private String pmString;
		
		AmPmView(View v, Typeface font) {
			amPmText = (TextView) v.findViewById(R.id.ampm_label);
			if (font != null) {
				amPmText.setTypeface(font);
			}
			// AM/PM strings are read once from the default locale when the view is built.
			String[] strings = new DateFormatSymbols(Locale.getDefault()).getAmPmStrings();
			amString = strings[0];
			pmString = strings[1];
		}
		
		final void setAmPmVisible(boolean visible) {
			amPmText.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		final void setAmPmSelected(boolean am) {
			amPmText.setText(am ? amString : pmString);
		}
	}
}
