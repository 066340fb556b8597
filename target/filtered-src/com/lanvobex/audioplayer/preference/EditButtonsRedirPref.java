package com.lanvobex.audioplayer.preference;

import shared.MainHandler;
import shared.MessageFormatter;
import shared.PrefClickListener;
import shared.RedirectTask;
import shared.Attrs;
import shared.ConfigHelper;
import shared.PrefHelper;
import shared.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBusHelper;

/**
 * Closes the settings and starts the intent of this preference, then runs a delayed task
 */
public final class EditButtonsRedirPref extends RawTextPreference {
	/**
	 * Resource id read from the first styled attribute; R.id.sub_aa_buttons when the attribute is
	 * absent.
	 */
	public final int resId;
	public int lastVersion = -1;
	
	public static final int CLASS_TAG_UNUSED_NAME = 0;

	public EditButtonsRedirPref( Context context, AttributeSet attrs ) {
		super(context, attrs, true);

		final TypedArray a = context.obtainStyledAttributes(attrs, Attrs.styleable, 0, 0);

		resId = a.getResourceId(0, R.id.sub_aa_buttons);

		a.recycle();

		PrefHelper.setRawText(this, true);

		setOnPreferenceClickListener(new PrefClickListener(0));

		// Config version at construction time, compared on click to choose the delay of the
		// redirect task.
		lastVersion = ((AppConfig)ConfigHelper.get(context)).version;
	}

	@Override public int getDp( int dp ) {
		return MessageFormatter.getDp(this, dp);
	}

	@Override public void onActivityStart() {}
	@Override public void onActivityResume() {}
	@Override public void onActivityStop() {}

	@Override public final void onClick() {
		// While the app is busy a click does nothing: settings stay open and no activity starts.
		if( appState.isBusy() ) return;

		Context context = getContext();

		MsgBusHelper.fromContextOrThrow(context, R.id.bus_app_cmd).sendCommand(this, R.id.cmd_app_close_settings, 0, 0, null);

		Intent intent = getIntent();
		// Restricts the intent to this app's own package, so no other app can resolve it.
		intent.setPackage(context.getPackageName());

		context.startActivity(intent);

		// Longer delay if the config version changed since this preference was created
		MainHandler.INSTANCE.executeDelayed(new RedirectTask(21, this), lastVersion == ((AppConfig)ConfigHelper.get(getContext())).version ? 150 : 500);
	}
}
