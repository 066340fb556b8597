/*
 * Exposes the preset database through a content provider. A query either goes straight to
 * PresetTables.queryTypeCounts or goes through queryUri, where a PresetTables helper fills a
 * SQLiteQueryBuilder and default query parameters before the caller's selection, arguments, sort
 * and limit are merged in. An update writes the milk_presets table for either the whole table or
 * one row whose id comes from the URI. The database helper is chosen once in onCreate, so
 * setServiceName only has an effect if it is called before the provider is created. insert and
 * delete return null and 0 without touching the database.
 */
package com.lanvobex.milk.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.MilkDbHelper;
import unnamed.MilkRestUris;
import unnamed.PresetTables;
import unnamed.WritableDbSource;

public class MilkRestProvider extends ContentProvider implements WritableDbSource {

	/**
	 * Static, so one value is shared by every instance of the provider; null selects the built-in
	 * MilkDbHelper.
	 */
	@Nullable
	private static String serviceName;

	public static void setServiceName(@Nullable String name) {
		serviceName = name;
	}


	private SQLiteOpenHelper dbHelper;

	@Override
	public final SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}


	@Override
	public boolean onCreate() {
		Context context = getContext();

		if (serviceName != null) {
			// Looks the helper up as a named system service of the application context; if nothing
			// is registered under that name, creation fails with the name as the message.
			dbHelper = (SQLiteOpenHelper) context.getApplicationContext().getSystemService(serviceName);

			if (dbHelper == null) {
				throw new IllegalStateException(serviceName);
			}
		} else {
			dbHelper = new MilkDbHelper(context);
		}

		return true; // success
	}

	@Override
	public String getType(Uri uri) {
		// The same MIME type is returned for every URI, whatever it matches.
		return "vnd.android.cursor.item/vnd.lanvobex.milk.row";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor c = null;
		// Tracks whether the match was handled here, separately from the cursor, so a null cursor
		// from queryTypeCounts is returned as is instead of falling through to queryUri.
		boolean cursorSet = false;

		final int match = MilkRestUris.matcher.match(uri);

		switch (match) {
			case 10004:
				c = PresetTables.queryTypeCounts(db);
				cursorSet = true;
				break;
		}

		if (cursorSet) {
			if (c != null) try {
				c.setNotificationUri(getContext().getContentResolver(), uri);
			} catch (Exception e) {
				Log.e("MilkRestProvider", "", e);
			}
		} else {
			// A "lim" query parameter overrides the helper's default limit, and a parseAdvance
			// result of 3 replaces any caller sort order with the shuffle_order column.
			String limit = uri.getQueryParameter("lim");

			if (MilkRestUris.parseAdvance(uri) == 3) {
				// Shuffled order
				sortOrder = "shuffle_order";
			}

			c = queryUri(db, uri, match, projection, selection, selectionArgs, sortOrder, limit);
		}

		return c;
	}

	private Cursor queryUri(SQLiteDatabase db, Uri uri, int match, String[] projection, String selection, String[] selectionArgs, String sortOrder, final String limit) {
		String sDefaultQueryTable;
		String sDefaultOrderBy;
		String defaultLimit;
		// Filled in by the table helpers: group by, order by, limit
		String[] defaultQueryParams = new String[3];
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		StringBuilder appendedSelection = null;
		String[] defaultColumns = null;
		ArrayList<String> appendedSelectionArgs = new ArrayList<>();

		String flt = uri.getQueryParameter("flt");

		// An empty filter is turned into null, so helpers see either a real filter or none. A
		// buffer for extra selection text exists only when a filter is given.
		if (!TextUtils.isEmpty(flt)) {
			appendedSelection = new StringBuilder();
		} else {
			flt = null;
		}

		// Generate the body of the query.
		int queryType = match;

		// Only match 10001 receives the filter and selection buffer. Match 10002 gets the URI and
		// may add arguments only.
		switch (queryType) {
			case 10001:
				defaultColumns = PresetTables.appendSortOrder(qb, flt, appendedSelection, appendedSelectionArgs, defaultQueryParams);
				break;
			case 10002:
				defaultColumns = PresetTables.appendSelection(uri, qb, appendedSelectionArgs, defaultQueryParams);
				break;

			default:
				Log.e("MilkRestProvider", "", new IllegalArgumentException("Unknown URI " + uri
						+ " match=" + queryType));
				return null;
		}

		if (defaultColumns == null) {
			Log.e("MilkRestProvider", "query() defaultColumn == null");
			return null;
		}

		// The helper's clause comes first and the caller's clause is wrapped in parentheses. For
		// example, "a LIKE ?" plus "b=1" becomes "a LIKE ? AND (b=1)".
		if (appendedSelection != null && appendedSelection.length() > 0) {
			if (selection != null) {
				appendedSelection.append(" AND (").append(selection).append(')');
			}

			selection = appendedSelection.toString();
		}

		// Helper arguments stay first and caller arguments follow, matching the placeholder order
		// built above. When helpers add no arguments, the caller's array is used unchanged.
		if (appendedSelectionArgs.size() > 0) {
			if (selectionArgs != null) for (String s : selectionArgs) {
				appendedSelectionArgs.add(s);
			}

			selectionArgs = appendedSelectionArgs.toArray(new String[appendedSelectionArgs.size()]);
		}

		sDefaultQueryTable = defaultQueryParams[0];
		sDefaultOrderBy = defaultQueryParams[1];
		defaultLimit = defaultQueryParams[2];

		// If client didn't specify a projection, fill in a default projection
		if (projection == null) {
			projection = defaultColumns;
		}

		// If client didn't specify a sort order, use the default
		if (sortOrder == null) {
			sortOrder = sDefaultOrderBy;
		}

		// query execution
		Cursor c;

		try {
			// A caller-supplied limit wins over the default; a null default leaves the query
			// unlimited.
			c = qb.query(db, projection, selection, selectionArgs, sDefaultQueryTable, null, sortOrder, limit != null ? limit : defaultLimit);
		} catch (Throwable t) {
			// SQL exception
			throw t;
		}

		// Tell the cursor what uri to watch, so it knows when its source data changes
		if (c != null) try {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			Log.e("MilkRestProvider", "", e);
		}

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
		int match = MilkRestUris.matcher.match(uri);
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();

		switch (match) {
			// The caller's where clause and arguments are applied to the table as given.
			case 10001: {
				count = db.update("milk_presets", values, whereClause, whereArgs);
				break;
			}
			case 10002: {
				// The id is the second path segment and is prepended as the first argument. For
				// example, id 42 with where "name=?" and args ["x"] gives "milk_presets._id=? AND
				// (name=?)" with ["42", "x"].
				String newWhere = "milk_presets._id=?" + (whereClause == null ? "" : " AND (" + whereClause + ")");
				String id = uri.getPathSegments().get(1);
				String[] newArgs;

				if (whereArgs == null || whereArgs.length == 0) {
					newArgs = new String[1];
				} else {
					newArgs = new String[1 + whereArgs.length];
					System.arraycopy(whereArgs, 0, newArgs, 1, whereArgs.length);
				}
				newArgs[0] = id;

				count = db.update("milk_presets", values, newWhere, newArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URI " + uri + " match=" + match);
			}
		}

		// Observers are notified only when rows changed, outside a database transaction, and when
		// the caller has not passed ncu=1.
		if (count > 0) {
			if (!db.inTransaction()) {
				if (!"1".equals(uri.getQueryParameter("ncu"))) {
					getContext().getContentResolver().notifyChange(uri, null);
				}
			}
		}

		return count;
	}
}
