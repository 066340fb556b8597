/*
 * Serves the library's content URIs by resolving each one through the REST library into a match
 * type and a handler. It then reads or writes the shared SQLite database that the application
 * exposes as a system service. Both services are fetched once in onCreate, and each database
 * operation checks that the database exists, logging and returning null or 0 when it does not. A
 * URI with no match is passed on to milkProvider when one is attached. Queries are assembled in
 * buildCursor from the handler's clauses plus the "flt", "lim" and "shs" parameters. Writes go to
 * the handler's own operation or to a table picked by the exact match type, and batches and
 * deletes run inside a non-exclusive transaction.
 */
package com.lanvobex.audioplayer.rest;

import android.content.ContentProvider;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import com.lanvobex.audioplayer.data.Utils;

import unnamed.BaseRestLibraryEntity;
import unnamed.DatabaseProvider;
import unnamed.FolderHierarchyTable;
import unnamed.Folders;
import unnamed.LibrarySource;
import unnamed.LibraryEntity;
import unnamed.Playlists;
import unnamed.RestFilesBase;
import unnamed.RestLibrary;
import unnamed.StorageProvider;
import unnamed.UiUtils;
import unnamed.UriHandler;

public class RestProvider extends ContentProvider implements DatabaseProvider {

	/**
	 * Set in onCreate; query, update, delete and insert call it without a null check, so they rely
	 * on onCreate having run.
	 */
	public RestLibrary restLibrary;

	/** Returns null while the db api isn't available */
	@Override
	public final SQLiteDatabase getReadableDatabase() {
		return dbApi != null ? dbApi.getReadableDatabase() : null;
	}

	@Override
	public final SQLiteDatabase getWritableDatabase() {
		// Same null rule as the readable getter; callers log and give up, except applyBatch, which
		// throws.
		return dbApi != null ? dbApi.getWritableDatabase() : null;
	}

	@Override
	public boolean onCreate() {
		// The services live on the application, which a host may not hand in as the provider's context.
		Context context = getContext().getApplicationContext();
		// The cast accepts a null service, which leaves dbApi null and makes both getters return
		// null.
		dbApi = (DatabaseProvider)context.getSystemService("__DbAPI");
		restLibrary = (RestLibrary)context.getSystemService("RestLibrary");
		// Returns true whether or not either service was found.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the same single-item MIME type, whatever it matches.
		return "vnd.android.cursor.item/vnd.lanvobex.row";
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList operations) throws OperationApplicationException {
		SQLiteDatabase db = getWritableDatabase();
		// Throws instead of logging because no operation in the batch could run without a
		// database.
		if(db == null) {
			Log.e("RestProvider", "no db", new Exception());
			throw new OperationApplicationException("no db");
		}
		// One transaction around the base batch makes its operations commit together; delete sees
		// this open transaction and joins it instead of starting its own.
		db.beginTransactionNonExclusive();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			// Reached only when every operation returned normally; an exception skips it, so
			// endTransaction rolls the batch back.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Read only through the two getters; null when the application offers no database service.
	 */
	private @Nullable DatabaseProvider dbApi;
	/** The visualizer presets' provider, joined to this one once by the application. */
	public @Nullable ContentProvider milkProvider;

	@Override@SuppressWarnings("null")
	public Cursor query(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		uri = UiUtils.assertNonNull(uri);
		Cursor cursor = null;
		// A null result means no REST entity claims the URI.
		RestLibrary.UriResult uriResult = restLibrary.findResult(UiUtils.assertNonNull(uri));
		if(uriResult == null) {
			// Unmatched URIs go to milkProvider; without it the query logs and returns null.
			if(milkProvider != null) {
				cursor = milkProvider.query(uri, projection, selection, selectionArgs, sortOrder);
			} else {
				Log.e("RestProvider", "query FAIL to match uri=" + uri, new Exception());
			}
		} else {
			int uriType = uriResult.getType();
			UriHandler uriHandler = (UriHandler)UiUtils.assertNonNull(uriResult.getValue());
			SQLiteDatabase db = getReadableDatabase();
			if(db == null) {
				Log.e("RestProvider", "query=" + uri + " no db", new Exception());
			} else if((uriType & 0xf0000000) == 0x30000000) { // query hook
				LibraryEntity.QueryBuilderHook entity = (LibraryEntity.QueryBuilderHook)uriHandler;
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				ArrayList<String> queryArgs = new ArrayList<String>();
				// The hook builds its own tables and id clause and puts its arguments into
				// queryArgs first; a null builder from it leaves the cursor null.
				qb = entity.appendIdSelection(qb, uri, uriType, queryArgs);
				if(qb != null) {
					// Caller arguments are appended after the hook's, matching the order of the
					// '?' marks, since the builder's WHERE comes before the selection.
					if(selectionArgs != null) {
						for(String arg: selectionArgs) {
							queryArgs.add(arg);
						}
					}
					cursor = qb.query(db, projection, selection, queryArgs.toArray(new String[queryArgs.size()]), null, null, sortOrder, null);
				}
			} else {
				// "lim" caps the row count. When "shs" is "1", the entity's shuffle order name
				// replaces the caller's sort. Handlers that are not BaseRestLibraryEntity give
				// null there, and buildCursor then falls back to the handler's default sort.
				String limit = uri.getQueryParameter("lim");
				String sort;
				if("1".equals(uri.getQueryParameter("shs"))) {
					String shuffleSort = null;
					if(uriHandler instanceof BaseRestLibraryEntity) {
						BaseRestLibraryEntity libraryEntity = (BaseRestLibraryEntity)uriHandler;
						shuffleSort = libraryEntity.getShuffleOrderName();
					}
					sort = shuffleSort;
				} else {
					sort = sortOrder;
				}
				cursor = buildCursor(db, new SQLiteQueryBuilder(), uri, uriHandler, uriType, projection, selection, selectionArgs, sort, limit);
			}
		}
		return cursor;
	}

	/** Builds the query for the matched uri and runs it. Returns null for an unknown match. */
	private static Cursor buildCursor(final @NonNull SQLiteDatabase db, final @NonNull SQLiteQueryBuilder qb,
									  final @NonNull Uri uri, final @NonNull UriHandler uriHandler, final int uriType,
									  final @Nullable String[] projection, final @Nullable String selection, @Nullable String[] selectionArgs,
									  @Nullable String sortOrder, @Nullable String limit) {
		// Projection used when the caller passes none; staying null means no branch built a query,
		// which ends the call with null.
		String[] defaultColumn = null;

		ArrayList<String> filterValues = new ArrayList<String>(); // to replace '?'
		String filter = uri.getQueryParameter("flt");
		StringBuilder defaultFilterSb;

		String[] defaults = new String[3]; // [0]=groupBy, [1]=sortOrder, [2]=limit

		// An empty "flt" becomes null so handlers skip filtering, and defaultFilterSb exists only
		// when there is a filter to write clauses into.
		if(!TextUtils.isEmpty(filter)) {
			defaultFilterSb = new StringBuilder();
		} else {
			filter = null;
			defaultFilterSb = null;
		}

		// the top 4 bits select the kind of match
		switch(uriType & 0xf0000000) {
			// Source handlers receive the filter and its StringBuilder; the 0x20000000 entity
			// handlers get neither, so "flt" has no effect on them.
			case 0x10000000: {
				defaultColumn = ((LibrarySource)uriHandler).buildQuery(uri, qb, filter, defaultFilterSb, filterValues, defaults);
				break;
			}

			case 0x20000000: {
				defaultColumn = ((BaseRestLibraryEntity)uriHandler).buildQueryArgs(uri, qb, filterValues, defaults);
				break;
			}

			case 0: {
				switch(uriType) {
					case 22: {
						qb.setTables("folders");
						// The filter's clauses go into defaultFilterSb, kept apart from the WHERE
						// text built on qb, and their values go into filterValues.
						RestLibrary.appendLikeClauses(filter, FolderHierarchyTable.NAME_PROJECTION, defaultFilterSb, filterValues);
						// The trailing AND leaves the WHERE open for the clause appended by
						// appendNonEmptyFilter next.
						qb.appendWhere("folders.parent_id=? AND ");
						filterValues.add(0, uri.getPathSegments().get(1)); // add requested parent_id, whose ? precedes the filter's
						FolderHierarchyTable.appendNonEmptyFilter(qb, true);
						defaults[1] = "sort_path COLLATE NOCASE";
						defaultColumn = FolderHierarchyTable.ID_PROJECTION;
						break;
					}

					default: {
						Log.e("RestProvider", "Unknown match=" + uriType + " uri=" + uri, new Exception());
						return null;
					}
				}
				break;
			}

			// Any other top-bit value, including the 0x30000000 hook kind that query handles
			// itself, leaves defaultColumn null and ends at the check below.
			default: {
				break;
			}
		}

		if(defaultColumn == null) {
			Log.e("RestProvider", "query() defaultColumn == null");
			return null;
		}

		String finalSelection;
		// The caller's selection is ANDed after the filter clauses, so their order matches the
		// argument order built below. Example: a filter clause "name LIKE ?" with selection "a=?"
		// gives "name LIKE ? AND (a=?)".
		if(defaultFilterSb != null && defaultFilterSb.length() > 0) {
			if(selection != null) {
				defaultFilterSb.append(" AND (").append(selection).append(')');
			}
			finalSelection = defaultFilterSb.toString();
		} else {
			finalSelection = selection;
		}

		// Handler values come first, then the caller's args. When the handler added no values, the
		// caller's args pass through unchanged.
		if(filterValues.size() > 0) {
			if(selectionArgs != null) {
				for(String arg: selectionArgs) {
					filterValues.add(arg);
				}
			}
			selectionArgs = filterValues.toArray(new String[filterValues.size()]);
		}

		// A caller projection overrides the default; grouping always comes from the handler
		// through defaults[0].
		if(projection != null) {
			defaultColumn = projection;
		}
		// A null sort, including a null shuffle order from query, takes the handler's default; a
		// null limit does the same.
		if(sortOrder == null) {
			sortOrder = defaults[1];
		}
		if(limit == null) {
			limit = defaults[2];
		}

		Cursor cursor;
		try {
			cursor = qb.query(db, defaultColumn, finalSelection, selectionArgs, defaults[0], null, sortOrder, limit);
			return cursor;
		} catch(Throwable t) {
			throw t;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// A null uri gives 0 here, while query, delete and insert assert that it is non-null.
		if(uri == null) {
			return 0;
		}
		int count = 0;
		RestLibrary.UriResult uriResult = restLibrary.findResult(uri);
		if(uriResult == null) {
			// Unmatched URIs go to milkProvider; without it the update logs and counts 0.
			if(milkProvider != null) {
				count = milkProvider.update(uri, values, selection, selectionArgs);
			} else {
				Log.e("RestProvider", "update FAIL no match uri=" + uri);
			}
		} else {
			int uriType = uriResult.getType();
			final UriHandler uriHandler = (UriHandler)uriResult.getValue();

			SQLiteDatabase db = getWritableDatabase();
			if(db == null) {
				Log.e("RestProvider", "no db", new Exception());
			} else if(uriHandler instanceof LibraryEntity.DeleteOp) {
				if(values != null) {
					count = ((LibraryEntity.DeleteOp)uriHandler).update(this, db, uri, values, selection, selectionArgs);
				}
			} else {
				String sql;
				// Other matches are compared by their full type value, each naming one table; an
				// unlisted type throws.
				switch(uriType) {
					case 268435556: {
						count = db.update("playlists", values, selection, selectionArgs);
						break;
					}
					case 268435558: {
						// The playlist id, taken from the second path segment, is bound as the
						// first argument ahead of the caller's, matching the clause order.
						// Example: segments "p", "9" with args {"x"} give {"9", "x"}.
						sql = new StringBuilder("playlist_entries.playlist_id=?").append(selection == null ? "" : (" AND (" + selection + ")")).toString();
						count = db.update("playlist_entries", values, sql, prependArg(selectionArgs, uri.getPathSegments().get(1)));
						break;
					}
					case 805306399: {
						// Narrows the caller's selection to the row id taken from the last path
						// segment.
						sql = RestLibrary.makeEqualsClause(selection, "folder_files._id", RestLibrary.getLastPathSegment(uri));
						count = db.update("folder_files", values, sql, selectionArgs);
						break;
					}
					// These matches all update folder_files with only the caller's selection.
					case 268435486:
					case 268435499:
					case 268435504:
					case 268435506:
					case 268435509:
					case 268435511:
					case 268435514:
					{
						count = db.update("folder_files", values, selection, selectionArgs);
						break;
					}
					case 268435466: {
						count = db.update("folders", values, selection, selectionArgs);
						break;
					}
					case 268435776: {
						count = db.update("genres", values, selection, selectionArgs);
						break;
					}
					case 268435656:
					case 268435666:
					case 268435676:
					case 268435686:
					case 268435706:
					case 268435712:
					{
						count = db.update("albums", values, selection, selectionArgs);
						break;
					}
					case 268435976: {
						count = db.update("album_artists", values, selection, selectionArgs);
						break;
					}
					case 268435956: {
						count = db.update("artists", values, selection, selectionArgs);
						break;
					}
					case 268436056: {
						count = db.update("composers", values, selection, selectionArgs);
						break;
					}
					case 268436356: {
						count = db.update("reverb_presets", values, selection, selectionArgs);
						break;
					}
					case 805307269: {
						// Same pattern as the playlist entries case: the id from the second path
						// segment is bound before the caller's args.
						sql = new StringBuilder("reverb_presets._id=?").append(selection == null ? "" : (" AND (" + selection + ")")).toString();
						count = db.update("reverb_presets", values, sql, prependArg(selectionArgs, uri.getPathSegments().get(1)));
						break;
					}
					// count is set to 0 before the reflective calls and passed to native_release,
					// so this match always reports 0. Both calls run while holding the lock on the
					// Sync class object.
					case 400: {
						count = 0;
						try {
							Class<?> clSync = Class.forName("com.lanvobex.audioplayer.Sync");
							synchronized(clSync) {
								Method m = clSync.getDeclaredMethod("native_acquire", String.class);
								m.invoke(null, "r");

								m = clSync.getDeclaredMethod("native_release", Object.class, int.class);
								m.invoke(null, values, count);
							}
						} catch(Exception e) {
							// Reflection failures, such as a missing class or method, surface as
							// an unchecked exception.
							throw new RuntimeException(e);
						}
						break;
					}
					default: {
						throw new IllegalArgumentException("Unknown URI " + uri + " match=" + uriType);
					}
				}
			}
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		uri = UiUtils.assertNonNull(uri);

		int count = 0;
		RestLibrary.UriResult uriResult = restLibrary.findResult(uri);
		if(uriResult == null) {
			if(milkProvider != null) {
				count = milkProvider.delete(uri, selection, selectionArgs);
			} else {
				Log.e("RestProvider", "delete FAIL no match uri=" + uri);
			}
		} else {
			int uriType = uriResult.getType();
			UriHandler uriHandler = (UriHandler)uriResult.getValue();
			SQLiteDatabase db = getWritableDatabase();
			if(db == null) {
				count = 0;
				Log.e("RestProvider", "no db", new Exception());
			} else {
				// Joins a transaction the caller already holds, such as the one applyBatch opens;
				// only when none is active does it begin, commit and end its own.
				boolean isTransaction = db.inTransaction();
				if(!isTransaction) {
					db.beginTransactionNonExclusive();
				}
				try {
					// RestFilesBase handlers delete their own rows; other matches go by exact
					// type.
					if(uriHandler instanceof RestFilesBase) {
						RestFilesBase h = (RestFilesBase)uriHandler;
						count = h.deleteRows(db, selection, selectionArgs);
					} else {
						switch(uriType) {
							case 268435556: {
								// Playlists and folders go through their helper deletes rather
								// than a plain table delete.
								count = Playlists.deleteRows(db, selection, selectionArgs);
								break;
							}
							case 268435756: {
								count = db.delete("eq_presets", selection, selectionArgs);
								break;
							}
							case 268435857: {
								count = db.delete("storages", selection, selectionArgs);
								break;
							}
							case 268435466: {
								count = Folders.deleteFolders(db, selection, selectionArgs);
								break;
							}
							case 268436356: {
								count = db.delete("reverb_presets", selection, selectionArgs);
								break;
							}
							case 805307269: {
								String sql = new StringBuilder("reverb_presets._id=?").append(selection == null ? "" : (" AND (" + selection + ")")).toString();
								count = db.delete("reverb_presets", sql, prependArg(selectionArgs, uri.getPathSegments().get(1)));
								break;
							}
							default: {
								// Thrown inside the try, so an owned transaction ends without
								// being marked successful and rolls back.
								throw new IllegalArgumentException("Unknown URI " + uri);
							}
						}
					}
					if(!isTransaction) {
						db.setTransactionSuccessful();
					}
				} finally {
					if(!isTransaction) {
						db.endTransaction();
					}
				}
			}
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		uri = UiUtils.assertNonNull(uri);
		values = UiUtils.assertNonNull(values);
		Uri resultUri = null;
		RestLibrary.UriResult uriResult = restLibrary.findResult(uri);
		if(uriResult == null) {
			if(milkProvider != null) {
				resultUri = milkProvider.insert(uri, values);
			} else {
				// Unmatched URIs go to milkProvider; without it the insert logs and returns null.
				Log.e("RestProvider", "delete FAIL no match uri=" + uri);
			}
		} else {
			int uriType = uriResult.getType();
			UriHandler uriHandler = (UriHandler)uriResult.getValue();
			SQLiteDatabase db = getWritableDatabase();
			if(db == null) {
				Log.e("RestProvider", "no db", new Exception());
			} else {
				long id;
				// InsertOp handlers perform the insert themselves and return the new row id.
				if(uriHandler instanceof LibraryEntity.InsertOp) {
					id = ((LibraryEntity.InsertOp)uriHandler).insertItem(this, db, uri, values);
				} else {
					switch(uriType) {
						case 268436356: {
							id = db.insert("reverb_presets", null, values);
							break;
						}
						case 268435857: {
							id = db.insert("storages", null, values);
							break;
						}
						default: {
							Log.e("RestProvider", "Unknown URI " + uri);
							throw new IllegalArgumentException("Unknown URI " + uri);
						}
					}
				}
				// Only a positive id yields a result URI; db.insert returns -1 on failure, which
				// leaves null. Example: id 42 appends "/42" to the request uri.
				if(id > 0) {
					resultUri = ContentUris.withAppendedId(uri, id);
				}
			}
		}

		return resultUri;
	}

	/** Appends single argument to the top of the args, so it could then be applied to android api query/update/delete methods */
	private static String[] prependArg(final String[] args, final String arg) {
		// Example: args {"a", "b"} with arg "7" give {"7", "a", "b"}, and null or empty args give
		// {"7"}. The input array is left untouched.
		final String[] args2;
		if(args == null || args.length == 0) {
			args2 = new String[1]; // no args > will create a new array
		} else {
			args2 = new String[args.length + 1]; // there is an args array > copy it after the first slot
			System.arraycopy(args, 0, args2, 1, args.length);
		}
		args2[0] = arg;
		return args2;
	}

	@Keep
	/** True when the REST library has a handler for the given uri path. */
	public boolean isHandled(String path) {
		// Unlike the CRUD methods, this tolerates a null path or restLibrary and returns false for
		// them.
		return path != null && restLibrary != null && restLibrary.findHandler(Uri.parse(path)) != null;
	}

	public Cursor rawQuery(String query) {
		// Null args means the SQL has no '?' to bind.
		return rawQueryWithArgs(query, null);
	}

	public final Cursor rawQueryWithArgs(String query, String[] args) {
		final Cursor cursor;
		// Returns null instead of throwing when there is no database.
		SQLiteDatabase db = getWritableDatabase();
		if(db == null) {
			Log.e("RestProvider", "no db", new Exception());
			cursor = null;
		} else {
			cursor = db.rawQuery(query, args);
		}
		return cursor;
	}

	/**
	 * The volume ids of the mounted, readable and writable storages, each once, as an SQL list for
	 * "volume_id IN ...": ids 5 and 7 give "(5,7)", none gives "()", which matches no rows.
	 */
	public final String getVolumeIdsClause() {
		final StringBuilder buf = new StringBuilder("(");
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for(String path : StorageProvider.getStorages(getContext(), false)) {
			final File file = new File(path);
			// Paths that are not directories, or that lack read or write access, add nothing to
			// the list.
			if(!file.isDirectory() || !file.canRead() || !file.canWrite()) {
				continue;
			}
			final int id = Utils.getVolumeId(file.getAbsolutePath());
			// Several storage paths can share one volume id, so the list check drops repeats; the
			// comma goes before every id except the first.
			if(!ids.contains(id)) {
				buf.append(ids.isEmpty() ? "" : ",").append(id);
				ids.add(id);
			}
		}
		return buf.append(')').toString();
	}
}
