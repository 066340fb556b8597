package internal;

import android.widget.TextView;

/** Holds a text view's helper (a UsbFormatUtils) as its delegate. */
public final class ViewHelper {
	public final Object delegate;

	public ViewHelper(TextView view, boolean enabled) {
		delegate = new UsbFormatUtils(view, enabled);
	}
}
