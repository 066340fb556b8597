package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.lanvobex.widget.app.PseudoAlertDialog;

import support.ActivityHost;

/** Builds and shows the app's alert dialog (PseudoAlertDialog) with a title, a message and two buttons. */
public final class DialogFactory {
	private DialogFactory() {
	}

	public static final class Builder {
		private final PseudoAlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new PseudoAlertDialog.Builder((ActivityHost)context);
		}

		public Builder setTitle(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public PseudoAlertDialog show() {
			return builder.show();
		}
	}
}
