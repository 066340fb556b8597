package internal;

/**
 * The items of a multi-choice pseudo dialog (cmd_alert_dialog operation 20).
 */
public final class MultiChoiceParams {
	public final CharSequence[] items;
	public CharSequence[] hintItems;
	public int[] hintIcons;
	public boolean[] checkedItems;
	public int[] itemIds;
	/** The check mode the dialog's list gets. */
	public int listHeight;

	public MultiChoiceParams(CharSequence[] items) {
		this.items = items;
	}
}
