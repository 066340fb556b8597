/*
 * Cursor-backed list adapter that adds two per-position lookups to its base: a section index read
 * from the bound query data, and a flag value read from an int array fixed at construction.
 */
package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class BaseItemAdapter extends IndexedCursorAdapter implements ItemProvider.ViewCreatedListener
{
	@NonNull
	private final int[] valueMap;
	

	public BaseItemAdapter(final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final int viewType,
			final int type,
			final @NonNull int[] valueMap,
			final int flags,
			final int itemTitleRes,
			final int itemTitle2Res,
			final int itemCountRes,
			final int itemRes,
			final @NonNull UriEntity uriEntity,
			final @Nullable String headerText,
			final int titleSourceFlag,
			final boolean isQueue) {
		super(context, viewRecycler, arena,
				viewType,
				type,
				flags,
				itemTitleRes,
				itemTitle2Res,
				itemCountRes,
				itemRes,
				uriEntity, headerText, isQueue); 
		
		// These run after the base constructor, so they replace what it set; the flags field ends
		// up holding titleSourceFlag, not the flags argument passed up.
		displayMode = 0;
		
		this.flags = titleSourceFlag;
		this.valueMap = valueMap;
	}


	public final void setHeaderText(final String label) {
		this.labelText = label;
	}

	public final void useCountRes() {
		countRes = 2130968684;
	}

	@Override
	public final int getSectionFor(final int position) {
		final CursorQueries.QueryArgs cursor = currentItem;
		// Gives -1 when nothing is bound, the data has no section array, or position is past its
		// end.
		if (cursor != null && cursor.azPoses != null && cursor.azPoses.length > position) {
			return cursor.azPoses[position];
		}
		return -1;
	}

	@Override
	protected final int getFlagsFor(final int position) {
		// valueMap is indexed from position 1: with {4, 7}, position 1 gives 4, position 2 gives
		// 7, and positions 0 or 3 give 0.
		return position > 0 && position <= valueMap.length ? (valueMap[position - 1]) : 0;
	}

}
