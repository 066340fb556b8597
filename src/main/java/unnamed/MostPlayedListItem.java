package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The page of the most played files, and of the recently played (RecentlyPlayedListItem): a plain files list of its entity's rows, in the entity's order.
 */
class MostPlayedListItem extends BaseMediaListItem.PlainListItem {

	MostPlayedListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
		super(env, entry, listener, ops);
	}

	private MostPlayedListItem(@NonNull MostPlayedListItem prev, int spanCount, boolean inferSpans) {
		super(prev, spanCount, inferSpans);
	}

	@Override
	public final ListSource derive(int spanCount, boolean inferSpans) {
		return new MostPlayedListItem(this, spanCount, inferSpans);
	}
}
