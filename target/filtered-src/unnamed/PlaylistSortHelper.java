package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.lanvobex.audioplayer.rest.RestProvider;

import org.eclipse.jdt.annotation.NonNull;

public final class PlaylistSortHelper {

	/**
	 * Renumbers sortColumn for every row matched by uri as 0, 1, 2... in the order chosen by
	 * sortBy, and returns the number of rows updated. An unknown sort mode changes nothing and
	 * returns 0. For example, 0x40000002 means file name descending.
	 */
	public static int updateSortOrder(@NonNull RestProvider app, @NonNull Uri uri, @NonNull String tableName, @NonNull String idColumn, @NonNull String sortColumn, int sortBy) {
		// 0x40000000 is the reverse order flag
		boolean reverse = (sortBy & 0x40000000) != 0;
		String sql = null;
		switch (sortBy & ~0x40000000) {
			case 2: {
				if(!reverse) {
					sql = "folder_files.name COLLATE NOCASE";
				} else {
					sql = "folder_files.name COLLATE NOCASE DESC";
				}
				break;
			}
			case 0: {
				if(!reverse) {
					sql = "track_number, title_tag COLLATE NOCASE";
				} else {
					sql = "track_number DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 1: {
				if(!reverse) {
					sql = "title_tag COLLATE NOCASE";
				} else {
					sql = "title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 3: {
				if(!reverse) {
					sql = AlbumList.getAlbumSortField() + " COLLATE NOCASE, " + ArtistsSource.getSortColumn() + " COLLATE NOCASE, title_tag COLLATE NOCASE";
				} else {
					sql = AlbumList.getAlbumSortField() + " COLLATE NOCASE DESC, " + ArtistsSource.getSortColumn() + " COLLATE NOCASE DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 4: {
				if(!reverse) {
					sql = ArtistsSource.getSortColumn() + " COLLATE NOCASE, title_tag COLLATE NOCASE";
				} else {
					sql = ArtistsSource.getSortColumn() + " COLLATE NOCASE DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 5: {
				if(!reverse) {
					sql = ArtistsSource.getSortColumn() + " COLLATE NOCASE, " + AlbumList.getAlbumSortField() + " COLLATE NOCASE, title_tag COLLATE NOCASE";
				} else {
					sql = ArtistsSource.getSortColumn() + " COLLATE NOCASE DESC, " + AlbumList.getAlbumSortField() + " COLLATE NOCASE DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 6: {
				if(!reverse) {
					sql = "year, title_tag COLLATE NOCASE";
				} else {
					sql = "year DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 7: {
				if (!reverse) {
					sql = "file_created_at, title_tag COLLATE NOCASE";
				} else {
					sql = "file_created_at DESC, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 8: {
				// rated first
				if(!reverse) {
					// Rating is descending in the normal direction so rated tracks come first.
					// Reverse puts them last.
					sql = "rating DESC, title_tag COLLATE NOCASE";
				} else {
					sql = "rating, title_tag COLLATE NOCASE DESC";
				}
				break;
			}
			case 9: {
				// Random order ignores the reverse flag.
				sql = "RANDOM()";
				break;
			}
		}

		int count = 0;
		if(sql != null) {
			SQLiteDatabase db = app.getWritableDatabase();
			if(db == null) {
				Log.e("PlaylistSortHelper", "no db", new Exception());
			} else {
				Cursor c = app.query(uri, new String[] {idColumn}, null, null, sql);
				if(c != null) {
					// One statement is compiled and rebound for each row, and positions start at
					// 0.
					SQLiteStatement stat = db.compileStatement("UPDATE " + tableName + " SET " + sortColumn + "=? WHERE _id=?");
					int position = 0;
					try {
						while (c.moveToNext()) {
							stat.bindLong(1, position++);
							stat.bindLong(2, c.getLong(0));
							count += stat.executeUpdateDelete();
						}
					} finally {
						stat.close();
						c.close();
					}
				}
			}
		}

		return count;
	}

}
