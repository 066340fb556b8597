package unnamed;

import android.net.Uri;

import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The library's top level (RestLibrary's uri): one row for each list of EntityTable whose bit is
 * set in the "library_lists" setting, in the table's order. PresetAdapter shows the rows; a row
 * opens its list's uri.
 */
public final class LibraryList extends ListLayoutBase {

	public LibraryList(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
		super(env, uriEntity, listener);
	}

	private LibraryList(@NonNull LibraryList prev, int zoom, boolean keepPosition) {
		super(prev, zoom, keepPosition);
	}

	@Override
	public final ListSource derive(int zoom, boolean keepPosition) {
		return new LibraryList(this, zoom, keepPosition);
	}

	@Override
	public final int getCount() {
		return 0;
	}

	@Override
	protected final @NonNull BaseListAdapter createViewCache() {
		return new PresetAdapter(ctx, env.getViewCache(), mArtProvider, mUri.entity.getMinDepth(), mUri);
	}

	@Override
	protected final @NonNull Operation createLoadTask(@NonNull CursorQueries api, @NonNull ExecutorProvider executors) {
		// The rows come from the library's own tables, so no query runs.
		return new LoadCallback().setExecutor(executors.mainExecutor);
	}

	@Override
	protected final @NonNull CursorQueries.QueryArgs createCallback() {
		final LibraryLoader loader = new LibraryLoader(mUri.uri);
		for (EntityTable.IndexedEntry e : appState.entityTable.entries) {
			if ((TypedPrefs.library_lists & e.code) != 0) {
				loader.items.add(new LibraryEntry(e.idx, e.code, e.entity.getTitleRes(), UiUtils.resolveContextResourceId(ctx, e.entity.getIconAttr()), e.entity));
			}
		}
		return loader;
	}

	/** The root has no uri of a database list of its own. */
	@Override
	public final @Nullable Uri getDefaultUri() {
		return null;
	}

	@Override
	public final @Nullable Uri getItemUri(int pos, boolean play) {
		final LibraryLoader loader = (LibraryLoader) currentEntry;
		if (loader == null || pos < 0 || pos >= loader.items.size) {
			return null;
		}
		return ((LibraryEntry) loader.items.items[pos]).entity.getContentUri();
	}

	/** The rows take no selection: RestLibrary builds no uri for a selection's commands. */
	@Override
	public final int getLayoutRes() {
		return -1;
	}

	/** One row: position is its EntityTable idx, textRes its code (the stable id), layoutRes its title and labelRes its icon. */
	public static final class LibraryEntry {
		public final int position;
		public final int textRes;
		public final int layoutRes;
		public final int labelRes;
		@NonNull public final LibraryEntity.Positioned entity;

		LibraryEntry(int position, int textRes, int layoutRes, int labelRes, @NonNull LibraryEntity.Positioned entity) {
			this.position = position;
			this.textRes = textRes;
			this.layoutRes = layoutRes;
			this.labelRes = labelRes;
			this.entity = entity;
		}
	}

	/** The loaded rows; its count is theirs, as it has no cursor. */
	public static final class LibraryLoader extends CursorQueries.QueryArgs {
		@NonNull public final ObjectList items = new ObjectList(false, 16, LibraryEntry.class);

		LibraryLoader(@NonNull Uri uri) {
			super(null, uri, false, null, -1);
		}

		@Override
		public final int getCount() {
			return items.size;
		}
	}

	public static final class Factory implements ListSource.Factory {
		@Override
		public final ListSource create(@NonNull ListSource.Environment2 env, @NonNull UriEntity uriEntity, @NonNull ListSource.Listener listener) {
			return new LibraryList(env, uriEntity, listener);
		}
	}
}
