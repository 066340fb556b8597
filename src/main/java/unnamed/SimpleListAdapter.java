/*
 * Cursor-backed list source for artist-style entities. createCallback builds the label array and a
 * UriEntry, with getSelectionMode choosing the A–Z column, and derive copies the source for a new
 * mode. The factory always creates this adapter.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

public final class SimpleListAdapter extends CursorList {

	public SimpleListAdapter(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(environment2, uriEntity, listener, 2, 2);
	}

	private SimpleListAdapter(@NonNull SimpleListAdapter src, int mode, boolean reLayout) {
		super(src, mode, reLayout);
	}

	@Override
	public final ListSource derive(int mode, boolean reLayout) {
		return new SimpleListAdapter(this, mode, reLayout);
	}

	@Override
	protected final CursorQueries.QueryArgs createCallback() {
		// getSelectionMode() may write labels[4], so it runs on the same array that is passed to
		// the entry.
		final String[] labels = buildLabels((LibraryEntity.UriBuilderOps) mUri.entity, RestLibrary.LibraryConstants.no_sort_field ? 0 : 1);
		return new CursorList.UriEntry(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
	}

	@Override
	protected final int getSelectionMode(@NonNull String[] labels) {
		int selId;
		final ArtistsSource entity = (ArtistsSource) this.mUri.entity;
		// The entity must be an ArtistsSource, or this cast throws. A nonzero sort order gives -1.
		// Sort order 0 gives 1 when no_sort_field is set; otherwise labels[4] receives the
		// entity's A–Z column and the result is 4.
		if (entity.getSortOrder() == 0) {
			if (RestLibrary.LibraryConstants.no_sort_field) {
				selId = 1;
			} else {
				labels[4] = entity.getSortAzColumn();
				selId = 4;
			}
		} else {
			selId = -1;
		}
		return selId;
	}

	public static final class SimpleListAdapterFactory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 environment2, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new SimpleListAdapter(environment2, uriEntity, listener);
		}
	}
}
