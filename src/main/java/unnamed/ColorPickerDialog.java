package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for a color as #AARRGGBB hex. OK hands a valid color to the listener; every close reports
 * the dismissal.
 */
public class ColorPickerDialog {
	public interface Listener {
		void onColorSelected(int color);

		void onColorDialogDismissed();
	}

	public final Dialog dialog;
	private final EditText input;

	public ColorPickerDialog(Context context, final Listener listener) {
		input = new EditText(context);
		dialog = new AlertDialog.Builder(context)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface d, int which) {
						try {
							listener.onColorSelected((int) Long.parseLong(input.getText().toString().replace("#", ""), 16));
						} catch (NumberFormatException e) {
							// not a color: nothing picked
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) {
				listener.onColorDialogDismissed();
			}
		});
	}

	public void setColor(int color) {
		input.setText(String.format("#%08X", color));
	}
}
