package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * TitledListAdapter's grid: a VerticalGridEdgeEffect whose cells are gridSpacing apart and which
 * keeps the count header item (position -103) among its children, the previous layout's item
 * when there was one.
 */
final class GridLayoutState extends VerticalGridEdgeEffect {

	GridLayoutState(int spanCount, @Nullable PowerListCallback section, int itemSize, int itemGap, float density, int gridSpacing, @Nullable ListItem countHeader) {
		super(spanCount, section, itemSize, itemGap, density);
		setCellSpacing(gridSpacing);
		final @NonNull ListItem header = countHeader != null ? countHeader : new ListItem(true);
		header.position = -103;
		children.add(header);
	}
}
