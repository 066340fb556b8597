package misc;

import android.view.View;

/** Scrolls a choice list to its checked item on the list's first layout, then goes. */
public final class InitialCheckedListener implements View.OnLayoutChangeListener {
	public final ChoiceList list;
	public final int checkedItem;

	public InitialCheckedListener(ChoiceList list, int checkedItem) {
		this.list = list;
		this.checkedItem = checkedItem;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		list.removeOnLayoutChangeListener(this);
		if(checkedItem >= 0 && checkedItem < list.items.size()) list.setSelection(checkedItem);
	}
}
