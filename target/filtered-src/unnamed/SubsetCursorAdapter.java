package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Passes the caller's valueMap through. getFlagsFor reads valueMap[position - 1] for positions 1
 * through its length.
 */
public final class SubsetCursorAdapter extends BaseItemAdapter {
	
	
	public SubsetCursorAdapter(final @NonNull Context context,
			final @NonNull ViewRecycler viewRecycler,
			final @NonNull Arena arena,
			final int viewType,
			final @NonNull int[] valueMap,
			final int flags,
			final int itemTitleRes,
			final int itemTitle2Res,
			final int itemCountRes,
			final @NonNull UriEntity uriEntity,
			final String headerText,
			final int titleSourceFlag) {
		super(context, viewRecycler, arena,
				viewType,
				0,
				valueMap,
				flags,
				itemTitleRes,
				itemTitle2Res,
				itemCountRes,
				2130968686,
				uriEntity, headerText, titleSourceFlag, false);
	}

}
