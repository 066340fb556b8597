package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The page of ComposerHandler (the composers): a cursor list of the entity's rows, laid out by zoom as CursorList does.
 */
public final class CacheFolderHeaderList extends CursorList {

	public CacheFolderHeaderList(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener, 2, 2);
	}

	private CacheFolderHeaderList(@NonNull CacheFolderHeaderList prev, int zoom, boolean keepPosition) {
		super(prev, zoom, keepPosition);
	}

	@Override
	public final ListSource derive(int zoom, boolean keepPosition) {
		return new CacheFolderHeaderList(this, zoom, keepPosition);
	}

	@Override
	protected final CursorQueries.QueryArgs createCallback() {
		final String[] labels = buildLabels((LibraryEntity.UriBuilderOps) mUri.entity, 0);
		return new CursorList.UriEntry(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
	}

	public static final class Factory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new CacheFolderHeaderList(env, uriEntity, listener);
		}
	}
}
