package _u5c5;

import android.database.Cursor;
import android.net.Uri;

/** A node listed straight from the database (BrowserService.addCursorItems): its own columns and its rows' uris */
public interface BrowseNode {
	String[] getColumns();

	Uri.Builder buildUri(QueryParams params, Cursor cursor, long id);
}
