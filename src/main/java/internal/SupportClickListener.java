package internal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvobex.audioplayer.dialogs.SupportSendMessageActivity;

/**
 * The licence dialog's "get support" button: opens the support form on its licence topic (type 2) and closes the
 * dialog. [error] is the check's error the dialog shows.
 */
public final class SupportClickListener implements View.OnClickListener {
	private final Activity activity;
	private final int kind;
	public final String error;

	public SupportClickListener(Activity activity, int kind, String error) {
		this.activity = activity;
		this.kind = kind;
		this.error = error;
	}

	@Override public void onClick(View v) {
		activity.startActivity(new Intent(activity, SupportSendMessageActivity.class).putExtra("type", 2));
		activity.finish();
	}
}
