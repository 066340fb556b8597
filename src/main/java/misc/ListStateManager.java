package misc;

/** The item count and the check selection of a dialog's choice list. */
public final class ListStateManager {
	public final ChoiceList list;

	public ListStateManager(ChoiceList list) {
		this.list = list;
	}

	public int count() {
		return list.items.size();
	}

	/** The list whose checks make the selection */
	public ChoiceList getSelection() {
		return list;
	}
}
