package internal;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.widget.base.DialogBehavior;

/**
 * The licence dialog's retry button: the buttons wait and the dialog shows it is loading while the licence check
 * runs again; its answer comes to the application as cmd_app_version_info.
 */
public final class RetryClickListener implements View.OnClickListener {
	private final Activity activity;
	private final View[] buttons;

	public RetryClickListener(Activity activity, View button1, View button2, View button3) {
		this.activity = activity;
		this.buttons = new View[] {button1, button2, button3};
	}

	@Override public void onClick(View v) {
		for (View b : buttons) b.setEnabled(false);
		DialogBehavior.requireBehavior(activity).setLoading(true);
		((Application)activity.getApplication()).checkLicense(activity);
	}
}
