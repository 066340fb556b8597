package com.lanvobex.audioplayer.preference;

import shared.PrefClickListener;
import shared.MessageFormatter;
import shared.DialogHost;
import shared.ButtonClickListener;
import shared.PrefHelper;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.widget.app.PseudoAlertDialog;

import java.util.Map;

/**
 * Base for "restore buttons" preferences. A click asks for confirmation; subclasses supply the
 * dialog texts and decide which button sets to reset.
 */
public abstract class EditableButtonsRestorePrefBase extends RawTextPreference {

	public static final int CLASS_TAG_UNUSED_NAME = 0;

	public EditableButtonsRestorePrefBase( Context context, AttributeSet attrs ) {
		super(context, attrs, true);

		PrefHelper.setRawText(this, true);

		setOnPreferenceClickListener(new PrefClickListener(1));
	}

	@Override public int getDp( int dp ) {
		return MessageFormatter.getDp(this, dp);
	}

	@Override public void onActivityStart() {}
	@Override public void onActivityStop() {}
	@Override public void onActivityResume() {}

	@Override public final void onClick() {
		if( appState.isBusy() ) return;

		// The dialog needs a DialogHost. If the last started non-temporary activity is not one,
		// the click is silently ignored.
		Activity activity = BaseActivity.getLastStartedNonTempActivity();

		if( activity instanceof DialogHost ) {
			// Restore does not dismiss the dialog automatically. Cancel has no listener.
			new PseudoAlertDialog.Builder((DialogHost)activity)
			.setTitle(getDialogTitleRes())
			.setMessage(getDialogMsgRes())
			.setDismissOnPositive(false)
			.setPositiveButton(R.string.restore, new ButtonClickListener(2, this)).setNegativeButton(R.string.cancel, null).show();
		}
	}

	public abstract int getDialogMsgRes();
	public abstract int getDialogTitleRes();

	/**
	 * Implementations reset only the entries of buttonsMap they know by key.
	 */
	public abstract void restore( Map buttonsMap );
}
