package com.lanvobex.audioplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The app's plain dialogs. */
public final class Dialogs {
	private Dialogs() {
	}

	/** A question with a confirm button that runs listener and a cancel button; show() shows it. */
	public static AlertDialog.Builder confirm(Context context, String title, String message, String confirm, String cancel,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(confirm, listener).setNegativeButton(cancel, null);
	}
}
