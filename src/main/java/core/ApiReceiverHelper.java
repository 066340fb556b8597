package core;

import android.content.ComponentName;
import android.content.Context;

import com.lanvobex.audioplayer.player.PowerampAPIReceiver;

/** The public API receiver's component, for the API activity's data requests. Built once and kept in PowerampAPIReceiver.component. */
public final class ApiReceiverHelper {
	private ApiReceiverHelper() {
	}

	public static ComponentName receiverComponent(Context context) {
		ComponentName name = PowerampAPIReceiver.Companion.getComponent();
		if (name == null) {
			name = new ComponentName(context.getPackageName(), PowerampAPIReceiver.class.getName());
			PowerampAPIReceiver.Companion.setComponent(name);
		}
		return name;
	}
}
