package com.lanvobex.audioplayer.widget.listwrappers.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A background task that shows a progress dialog with its message over the activity while it runs.
 */
public abstract class ProgressTask extends AsyncTask<Object, Object, Object> {
	protected final Activity activity;
	private final String message;
	private final int titleId;
	private final DialogInterface.OnCancelListener onCancel;
	/** ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL (1) */
	protected int progressStyle = ProgressDialog.STYLE_HORIZONTAL;
	private ProgressDialog dialog;

	/**
	 * @param titleId the dialog's title, 0 for none
	 * @param onCancel called when the dialog is cancelled; null keeps it from being cancelled
	 * @param tag not read here
	 */
	public ProgressTask(Activity activity, String message, int titleId, DialogInterface.OnCancelListener onCancel, Object tag) {
		this.activity = activity;
		this.message = message;
		this.titleId = titleId;
		this.onCancel = onCancel;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(progressStyle);
		if (titleId != 0) dialog.setTitle(titleId);
		dialog.setMessage(message);
		dialog.setCancelable(onCancel != null);
		dialog.setOnCancelListener(onCancel);
		dialog.show();
	}

	@Override
	protected void onPostExecute(Object result) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (RuntimeException e) { // the activity has gone meanwhile
				Log.w("ProgressTask", "", e);
			}
			dialog = null;
		}
	}
}
