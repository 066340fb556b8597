package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lanvobex.widget.app.PseudoAlertDialog;

import support.ActivityHost;

/**
 * The app's alert dialog (PseudoAlertDialog) built from its parameters (params), which the callers
 * may set directly: a title, a message or a view or a single-choice list, and the buttons.
 */
public final class AlertDialogs {
	private AlertDialogs() {
	}

	/** What the dialog shows. */
	public static final class Params {
		public final Context context;
		public CharSequence title;
		public CharSequence message;
		public View view;
		public int viewLayoutResId;
		public boolean viewSpacingSpecified;
		public CharSequence[] items;
		public DialogInterface.OnClickListener onClickListener;
		public int checkedItem = -1;
		public boolean isSingleChoice;
		public CharSequence positiveButtonText;
		public DialogInterface.OnClickListener positiveButtonListener;
		public CharSequence negativeButtonText;
		public DialogInterface.OnClickListener negativeButtonListener;

		Params(Context context) {
			this.context = context;
		}
	}

	public static final class Builder {
		public final Params params;

		public Builder(Context context) {
			params = new Params(context);
		}

		public Builder setTitle(int titleId) {
			params.title = params.context.getText(titleId);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			params.positiveButtonText = params.context.getText(textId);
			params.positiveButtonListener = listener;
			return this;
		}

		public PseudoAlertDialog show() {
			final Params p = params;
			PseudoAlertDialog.Builder b = new PseudoAlertDialog.Builder((ActivityHost)p.context).setTitle(p.title);
			if (p.message != null) b.setMessage(p.message);
			if (p.view != null) b.setView(p.view);
			else if (p.viewLayoutResId != 0) b.setView(p.viewLayoutResId);
			if (p.items != null) {
				if (p.isSingleChoice) b.setSingleChoiceItems(p.items, p.checkedItem, p.onClickListener);
				else b.setItems(p.items, p.onClickListener);
			}
			if (p.positiveButtonText != null) b.setPositiveButton(p.positiveButtonText, p.positiveButtonListener);
			if (p.negativeButtonText != null) b.setNegativeButton(p.negativeButtonText, p.negativeButtonListener);
			return b.show();
		}
	}
}
