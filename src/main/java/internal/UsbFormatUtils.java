package internal;

import android.text.InputFilter;
import android.widget.TextView;

/**
 * Keeps a text view's all-caps setting in its input filters too, so text typed or set through the
 * filters is capitalised like the text shown.
 */
public final class UsbFormatUtils {
	private final TextView view;
	private final boolean enabled;
	private boolean allCaps;
	private final InputFilter.AllCaps capsFilter = new InputFilter.AllCaps();

	public UsbFormatUtils(TextView view, boolean enabled) {
		this.view = view;
		this.enabled = enabled;
	}

	public void applyAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
		view.setFilters(view.getFilters());
	}

	/** filters without this helper's caps filter, plus it while all caps is on */
	public InputFilter[] applyFilters(InputFilter[] filters) {
		int n = 0;
		for (InputFilter f : filters) if (f != capsFilter) n++;
		final boolean add = enabled && allCaps;
		final InputFilter[] out = new InputFilter[add ? n + 1 : n];
		int i = 0;
		for (InputFilter f : filters) if (f != capsFilter) out[i++] = f;
		if (add) out[i] = capsFilter;
		return out;
	}

	/** Takes the all-caps setting the view's style gave it. */
	public void refresh() {
		applyAllCaps(view.isAllCaps());
	}
}
