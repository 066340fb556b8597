package internal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvobex.audioplayer.preference.SettingsActivity;

/**
 * The licence dialog's buy and "already purchased?" buttons: kind 1 opens the settings' buy screen, kinds 0 and 2
 * the already-purchased screen; the dialog closes.
 */
public final class ExpiredClickListener implements View.OnClickListener {
	private final Activity activity;
	private final int kind;

	public ExpiredClickListener(Activity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override public void onClick(View v) {
		activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra("open", kind == 1 ? "buy" : "already_purchased"));
		activity.finish();
	}
}
