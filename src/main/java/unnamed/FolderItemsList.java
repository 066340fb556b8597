package unnamed;

import android.database.Cursor;
import android.net.Uri;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The page of Folders (the flat folder list): a cursor list of the entity's rows, laid out by zoom as CursorList does.
 */
public final class FolderItemsList extends CursorList {

	public FolderItemsList(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener, 2, 2);
	}

	private FolderItemsList(@NonNull FolderItemsList prev, int zoom, boolean keepPosition) {
		super(prev, zoom, keepPosition);
	}

	@Override
	public final ListSource derive(int zoom, boolean keepPosition) {
		return new FolderItemsList(this, zoom, keepPosition);
	}

	@Override
	protected final CursorQueries.QueryArgs createCallback() {
		final String[] labels = buildLabels((LibraryEntity.UriBuilderOps) mUri.entity, 0);
		return new CursorList.UriEntry(labels, getUri(), env.getDefaultAZChars(), getSelectionMode(labels));
	}

	/** Folders build no item uris: a folder row opens that folder's files. */
	@Override
	public final @Nullable Uri getItemUri(int pos, boolean play) {
		final ItemAdapter adapter = (ItemAdapter) md;
		final Cursor cursor = adapter.getCursor();
		if (pos < 0 || pos >= adapter.count || cursor == null || !cursor.moveToPosition(pos)) {
			return null;
		}
		return ((LibraryEntity.UriBuilderOps) mUri.entity).buildFilesUri(cursor.getLong(0), 0, pos).build();
	}

	public static final class Factory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new FolderItemsList(env, uriEntity, listener);
		}
	}
}
