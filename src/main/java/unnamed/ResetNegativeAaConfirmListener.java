/*
 * When the positive button is clicked, posts a message on the data command bus. It then sets a
 * completion message on the same dialog that was clicked.
 */
package unnamed;

import android.content.DialogInterface;

final class ResetNegativeAaConfirmListener implements DialogInterface.OnClickListener {
	final ResetNegativeAaListener listener;

	ResetNegativeAaConfirmListener(ResetNegativeAaListener s) {
		this.listener = s;
	}

	@Override
	public final void onClick(DialogInterface di, int which) {
		MessageBus.MessageBusHelper.getBus(this.listener.helper.settingsActivity, R.id.bus_data_cmd).postAsync(2131558500, 0, 0, null);
		AlertDialogWrapper dialog = (AlertDialogWrapper)di;
		dialog.setMessage(this.listener.helper.getString2(2131231519));
	}
}
