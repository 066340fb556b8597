package unnamed;

import android.view.View;
import android.view.ViewGroup;

/** A list view that a quick menu works on: its rows, columns, headers and selection. */
public interface QuickMenuWidget {
	default void jasi2169teamuret() {}
	void resetState();
	void onContentChanged();
	float getScrollSpeedRowsPerSec();
	int getHeaderViewsCountWithDummies();
	ViewGroup getHeaderParent();
	int getNumColumns();
	View findViewForPosition(int position);
	void setCheckedInternal(View view, int position);
	void clearSelection();
	void setQuickWrapper(QuickWrapper wrapper);
}
