package internal;

/**
 * The icon and text of a pseudo dialog's progress button (cmd_alert_dialog operation 17).
 */
public final class ProgressButtonParams {
	public final int icon;
	public final int textRes;

	public ProgressButtonParams(int iconId, int textId) {
		this.icon = iconId;
		this.textRes = textId;
	}
}
