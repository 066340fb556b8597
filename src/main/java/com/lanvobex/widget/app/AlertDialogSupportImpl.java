package com.lanvobex.widget.app;

import support.AlertDialogSupport;

import android.app.Activity;
import android.util.SparseArray;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

/**
 * The dialog support of one activity: the builders of the pseudo dialogs it shows, by serial, and the application
 * bus on which the dialog activities take their cmd_alert_dialog changes.
 */
public class AlertDialogSupportImpl implements AlertDialogSupport {
	public final Activity activity;
	public final MsgBus msgBus;
	public final SparseArray<Object> builders = new SparseArray<>();

	public AlertDialogSupportImpl(Activity activity) {
		this.activity = activity;
		this.msgBus = MsgBusHelper.fromContextOrThrow(activity.getApplication(), R.id.bus_app);
	}
}
