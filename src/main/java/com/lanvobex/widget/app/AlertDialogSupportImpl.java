package com.lanvobex.widget.app;

import support.AlertDialogSupport;
import misc.ItemClickResult;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

/**
 * The dialog support of one activity: the builders of the pseudo dialogs it shows, by serial, and the application
 * bus on which the dialog activities take their cmd_alert_dialog changes and give their msg_alert_dialog answers.
 */
public class AlertDialogSupportImpl implements AlertDialogSupport, MsgBus.MsgBusSubscriber {
	public final Activity activity;
	public final MsgBus msgBus;
	public final SparseArray<Object> builders = new SparseArray<>();

	public AlertDialogSupportImpl(Activity activity) {
		this.activity = activity;
		this.msgBus = MsgBusHelper.fromContextOrThrow(activity.getApplication(), R.id.bus_app);
		msgBus.subscribe(this);
	}

	/**
	 * An answer (arg1: a button -1..-5, 4 an item, 9 the check box, 15 shown, 1 cancelled, 2 closed) goes to the
	 * listener of the builder shown under its serial (arg2); a cancelled or closed dialog is forgotten.
	 */
	@Override public void onBusMsg(MsgBus bus, int msgId, int arg1, int serial, Object obj) {
		if (activity.isDestroyed()) {
			msgBus.unsubscribe(this);
			return;
		}
		final PseudoAlertDialog.Builder b = msgId == R.id.msg_alert_dialog ? (PseudoAlertDialog.Builder) builders.get(serial) : null;
		if (b == null) return;
		switch (arg1) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
			case -4:
			case -5: {
				final DialogInterface.OnClickListener[] buttons = {b.positiveListener, b.negativeListener, b.neutralListener, b.toastListener, b.progressListener};
				if (buttons[-1 - arg1] != null) buttons[-1 - arg1].onClick(b.dialog, arg1);
				break;
			}
			case 4: {
				final ItemClickResult r = (ItemClickResult) obj;
				if (b.multiChoiceListener != null) b.multiChoiceListener.onClick(b.dialog, r.position, r.checked);
				else if (b.itemsListener != null) b.itemsListener.onClick(b.dialog, r.position);
				break;
			}
			case 9:
				if (b.checkboxListener != null) b.checkboxListener.onClick(b.dialog, 0, obj == Boolean.TRUE);
				break;
			case 15:
				if (b.showListener != null) b.showListener.onShow(b.dialog);
				break;
			case 1:
				if (b.cancelListener != null) b.cancelListener.onCancel(b.dialog);
				// fall through: a cancelled dialog is closed too
			case 2:
				builders.remove(serial);
				if (b.dismissListener != null) b.dismissListener.onDismiss(b.dialog);
				b.dialog = null;
				break;
		}
	}
}
