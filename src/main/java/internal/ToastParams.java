package internal;

/**
 * A pseudo dialog turned into a toast (cmd_alert_dialog operation 8).
 */
public final class ToastParams {
	public int icon;
	public CharSequence title;
	public CharSequence message;
	/** How long it shows, in ms. */
	public int duration;
}
