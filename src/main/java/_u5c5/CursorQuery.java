package _u5c5;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import unnamed.LibraryEntity;

/** Reads a BrowseNode's rows from the database, at most limit of them */
public final class CursorQuery {
	private CursorQuery() {
	}

	public static Cursor query(SQLiteDatabase db, BrowseNode node, QueryParams params, String[] projection, int limit) {
		if (!(node instanceof ContentNode)) {
			return null;
		}
		LibraryEntity entity = ((ContentNode)node).entity;
		return db.query(entity.getPathSegment(), projection, params.selection, params.selectionArgs, null, null, null, Integer.toString(limit));
	}
}
