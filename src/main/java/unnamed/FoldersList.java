package unnamed;

import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The folder tree's page (FolderHierarchyTable and its FolderHierarchyFiles): the folders of the
 * uri first and, inside a folder (folders_hier/#/files), that folder's files after them, merged
 * by MergedCursorAdapter. A folder row opens that folder's page.
 */
public final class FoldersList extends ListLayoutBase {

	public FoldersList(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener);
	}

	private FoldersList(@NonNull FoldersList prev, int zoom, boolean keepPosition) {
		super(prev, zoom, keepPosition);
	}

	@Override
	public final ListSource derive(int zoom, boolean keepPosition) {
		return new FoldersList(this, zoom, keepPosition);
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	protected final @NonNull BaseListAdapter createViewCache() {
		return new MergedCursorAdapter(ctx, env.getViewCache(), mArtProvider, 0, new int[0], 0, mUri, mUri.entity.getMinDepth());
	}

	/** The folders' query, then the files' query on the same executor, then the page takes both. */
	@Override
	protected final @NonNull Operation createLoadTask(@NonNull final CursorQueries api, @NonNull ExecutorProvider executors) {
		final CursorQueries.ListForUriOperation files = api.createChain();
		final Operation filesStep = new Operation() {
			@Override
			public final boolean process(@Nullable Object arg) {
				final FoldersLoader loader = (FoldersLoader) arg;
				return loader != null && (loader.subLoader == null || files.runQuery(loader.subLoader));
			}
		}.setExecutor(api.executor.getExecutor());
		return api.createChain().chain(filesStep).chain(new LoadCallback()).setExecutor(executors.mainExecutor);
	}

	@Override
	protected final @NonNull CursorQueries.QueryArgs createCallback() {
		final FolderHierarchyTable table = appState.folderHierarchyTable;
		final Uri uri = getUri();
		final String[] folderLabels = buildLabels(table, 0);
		if (mUri.entity instanceof FolderHierarchyTable.FolderHierarchyFiles && uri.getPathSegments().size() > 1) {
			final FoldersLoader loader = new FoldersLoader(folderLabels, table.buildSubfoldersUri(Long.parseLong(uri.getPathSegments().get(1))).build());
			// The files' columns as a files list has them, up to the constant slot 5.
			loader.subLoader = new CursorQueries.QueryArgs(Arrays.copyOf(BaseMediaListItem.buildLabels((RestFilesBase) mUri.entity), 6), uri, true, null, -1);
			return loader;
		}
		return new FoldersLoader(folderLabels, uri);
	}

	@Override
	public final @Nullable Uri getItemUri(int pos, boolean play) {
		final MergedCursorAdapter adapter = (MergedCursorAdapter) md;
		final Cursor cursor = adapter.getCursor();
		if (pos < 0 || pos >= adapter.primaryCount || cursor == null || !cursor.moveToPosition(pos)) {
			return null;
		}
		return appState.folderHierarchyTable.getContentUri().buildUpon().appendEncodedPath(Long.toString(cursor.getLong(0))).appendEncodedPath("files").build();
	}

	/** The folders' query; subLoader, when set, is the files' query. */
	public static final class FoldersLoader extends CursorQueries.QueryArgs {
		@Nullable public CursorQueries.QueryArgs subLoader;

		FoldersLoader(@NonNull String[] labels, @NonNull Uri uri) {
			super(labels, uri, true, null, -1);
		}

		@Override
		public final void close() {
			super.close();
			if (subLoader != null) {
				subLoader.close();
			}
		}
	}

	public static final class Factory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new FoldersList(env, uriEntity, listener);
		}
	}
}
