package unnamed;

import android.view.View;

import com.lanvobex.app.base.BaseApplication;

/** Shows a short message over the app for the screen of view (the app bus's message). */
public final class MessageToaster {
	private MessageToaster() {
	}

	public static void show(View view, CharSequence text) {
		Dialogs.showMessage(BaseApplication.getInstance(), 0, text, null, 2000);
	}
}
