package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base implementation for RestLibrary entity
 */
public abstract class BaseRestLibraryEntity extends LibrarySource implements LibraryEntity, LibraryEntity.QueryBuilderHook, LibraryEntity.Category {

	public BaseRestLibraryEntity(@NonNull RestLibrary library) {
		super(library);
    }

	/**
     * {@inheritDoc}
     * @return the class of this entity
     */
	@Override
	public Class getEntityClass() {
		return getClass();
	}

	@SuppressWarnings("null")
	@NonNull
	protected abstract String getTableName();

	@Override
	public int getMinDepth() {
		return 0;
	}

	@NonNull
	public String getShuffleOrderName() {
		return getTableName() + ".shuffle_order";
	}

	/**
	 * Assigns random order to all table records and sets this item shuffle_order to MIN_VALUE so that will be at the top of the shuffled entity
	 * @param db
	 * @param uri
	 * @param id
	 */
	public void resetShuffleOrder(@NonNull SQLiteDatabase db, Uri uri, long id) {
		// Both updates run in one transaction, so a failure in either rolls back the whole
		// reshuffle.
		db.beginTransactionNonExclusive();
		try {
			String tableName = getTableName();
			// SQLite RANDOM() can return -9223372036854775808. Clamping to one above that leaves
			// Long.MIN_VALUE to the row set next, so that row alone sorts first ascending.
			db.execSQL("UPDATE " + tableName + " SET shuffle_order=MAX(-9223372036854775807,RANDOM())");
			db.execSQL("UPDATE " + tableName + " SET shuffle_order=-9223372036854775808 WHERE _id=?", new String[] {Long.toString(id)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Assigns random order to uri provided table records and sets this item shuffle_order to MIN_VALUE so that will be at the top of the shuffled entity
	 * @param library
	 * @param db
	 * @param uri
	 * @param id
	 */
	protected static void resetShuffleOrderForQuery(@NonNull BaseRestLibraryEntity library, @NonNull SQLiteDatabase db, @NonNull Uri uri, long id) {
		StringBuilder uriSelection = new StringBuilder();
		String tableName = library.getTableName();
		uriSelection.append("UPDATE ").append(tableName).append(" SET shuffle_order=MAX(-9223372036854775807,RANDOM()) WHERE ");
		// The entity must also implement PathLookup or this cast throws. A null result
		// means the uri yields no selection, and nothing is updated.
		String[] selectionArgs = ((LibraryEntity.PathLookup) library).lookupPaths(uri, uriSelection);
		if(selectionArgs == null) {
			return;
		}
		db.beginTransactionNonExclusive();
		try {
			db.execSQL(uriSelection.toString(), selectionArgs);
			// The builder is reused for the second statement, so the first SQL text is cleared
			// before appending.
			uriSelection.setLength(0);
			uriSelection.append("UPDATE ").append(tableName).append(" SET shuffle_order=-9223372036854775808 WHERE _id=?");
			String[] args = new String[] {Long.toString(id)};
			db.execSQL(uriSelection.toString(), args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
 
	// --------------------------------------------------------- LibraryEntity "paths" support.

	@Nullable
	@Override
	@SuppressWarnings("null")
	public Uri getParentUri(@NonNull Uri uri) {
		Uri.Builder builder = RestLibrary.getParentUri(uri, getPathSegment());
		if(builder != null) {
			return builder.build();
		}
		return null;
	}

	@Nullable
	@Override
	public Uri getRootUri(@NonNull Uri uri) {
		Uri rootUri = null;

		String path = uri.getEncodedPath();
		int i = path.lastIndexOf('/');
		// No slash, or only a leading one as in "/albums", has no root, so this returns null. For
		// "/albums/5" the root path is "/albums".
		if(i == -1 || i == 0) {
			return null;
		}

		String clippedPath = path.substring(0, i);

		Uri.Builder builder = uri.buildUpon();

		builder.encodedPath(clippedPath);

		// clear any query and fragment

		builder.clearQuery();
		builder.encodedFragment(null);

		rootUri = builder.build();

		return rootUri;
	}

	@Override
	@Nullable
	public final SQLiteQueryBuilder appendIdSelection(@NonNull SQLiteQueryBuilder builder, @NonNull Uri uri, int selector, ArrayList selectionOut) {
		if(!isValidSelector(selector)) {
			return null;
		}
		String path = uri.getEncodedPath();
		long id = RestLibrary.parseTrailingId(path);
		// An id of 0 means no usable trailing id. The builder is returned as null without tables
		// or where clauses added.
		if(id == 0) {
			return null;
		}
		applyTables(builder);
		builder.appendWhere(getIdColumn());
		builder.appendWhere("=?");
		// The bound argument is the raw last path segment text, not the parsed id.
		selectionOut.add(RestLibrary.getLastPathSegment(uri));
		return builder;
	}

	/**
	 * @param selector entity root selector (RestLibrary.SELECTOR_XXX or ID)
	 * @return true if selector is valid for this entity
	 */
	protected abstract boolean isValidSelector(int selector);

	public abstract boolean applyTables(@NonNull SQLiteQueryBuilder builder);

	@Nullable
	public abstract String[] buildQueryArgs(@NonNull Uri uri, @NonNull SQLiteQueryBuilder builder, @NonNull ArrayList<String> selectionArgs, @NonNull String[] projection);

	@Override
	public final String queryName(SQLiteDatabase db, long id, String nameField) {
		String sql = "SELECT " + nameField + " FROM " + getTableName() + " WHERE _id=?";
		return RestLibrary.queryStringById(db, sql, id);
	}

	public final void markAaStatusPending(@NonNull SQLiteDatabase db, long id) {
		// Sets bit 0x2 of aa_status and keeps the other bits; for example, 5 becomes 7. Errors are
		// logged, not thrown.
		String sql = "UPDATE " + getTableName() + " SET aa_status=(aa_status&~2)|2" +
					 " WHERE _id=" + id;
		try {
			SQLiteStatement stat = db.compileStatement(sql);
			try {
				stat.executeUpdateDelete();
			} finally {
				stat.close();
			}
		} catch (Exception e) {
			Log.e(BaseRestLibraryEntity.class.getSimpleName(), "", e);
		}
	}

}
