package internal;

/**
 * The icon and text of a pseudo dialog's progress button (cmd_alert_dialog operation 17).
 */
public final class ProgressButtonParams {
	public final int iconId;
	public final int textId;

	public ProgressButtonParams(int iconId, int textId) {
		this.iconId = iconId;
		this.textId = textId;
	}
}
