package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The page of GenreTable (the genres), and of ComposerHandler (CacheFolderHeaderList): a cursor list of the entity's rows, laid out by zoom as CursorList does.
 */
public final class FolderTreeList extends CursorList {

	public FolderTreeList(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener, 2, 2);
	}

	private FolderTreeList(@NonNull FolderTreeList prev, int zoom, boolean keepPosition) {
		super(prev, zoom, keepPosition);
	}

	@Override
	public final ListSource derive(int zoom, boolean keepPosition) {
		return new FolderTreeList(this, zoom, keepPosition);
	}

	@Override
	protected final CursorQueries.QueryArgs createCallback() {
		final String[] labels = buildLabels((LibraryEntity.UriBuilderOps) mUri.entity, 0);
		return new CursorList.UriEntry(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
	}

	public static class Factory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new FolderTreeList(env, uriEntity, listener);
		}
	}
}
