package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.DialogInterface;

import com.lanvobex.widget.app.PseudoAlertDialog;

import support.ActivityHost;

/** The app's plain dialogs (PseudoAlertDialog). */
public final class Dialogs {
	private Dialogs() {
	}

	/** A question with a confirm button that runs listener and a cancel button; show() shows it. */
	public static PseudoAlertDialog.Builder confirm(Context context, String title, String message, String confirm, String cancel,
			DialogInterface.OnClickListener listener) {
		return new PseudoAlertDialog.Builder((ActivityHost)context).setTitle(title).setMessage(message)
				.setPositiveButton(confirm, listener).setNegativeButton(cancel, null);
	}
}
