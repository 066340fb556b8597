package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class RawFilesTable extends SchemaBase {
	private static final String TABLE_NAME = "raw_files";
	
	/**
	 * 创建 raw_files 表
	 * */
	public static void createRawFilesTable(SQLiteDatabase db) {

		try {
			// Dropping first means every call discards all existing rows and rebuilds the table
			// empty.
			db.execSQL(StringConcat.concatAll("DROP TABLE IF EXISTS ", TABLE_NAME //$NON-NLS-1$
					));
			
			// track_number and aa_status are NOT NULL with no default, so every insert must supply
			// them.
			db.execSQL(StringConcat.concatAll("CREATE TABLE ", TABLE_NAME, " (_id INTEGER PRIMARY KEY," //$NON-NLS-1$ 
					, "name TEXT," //$NON-NLS-1$
					, "track_number INTEGER NOT NULL," //$NON-NLS-1$
					, "name_without_number TEXT," //$NON-NLS-1$
					, "tag_status INTEGER NOT NULL DEFAULT 0," //$NON-NLS-1$
					, "track_tag INTEGER," //$NON-NLS-1$
					, "folder_id INTEGER," //$NON-NLS-1$
					, "artist_tag TEXT," //$NON-NLS-1$ 
					, "artist TEXT," //$NON-NLS-1$
					, "album_tag TEXT," //$NON-NLS-1$
					, "album TEXT," //$NON-NLS-1$
					, "title_tag TEXT," //$NON-NLS-1$
					, "duration INTEGER,"  //$NON-NLS-1$
					, "updated_at INTEGER,"  //$NON-NLS-1$
					, "file_type INTEGER,"  //$NON-NLS-1$
					, "file_created_at INTEGER,"  //$NON-NLS-1$
					, "offset_ms INTEGER DEFAULT 0,"  //$NON-NLS-1$
					, "cue_folder_id INTEGER,"  //$NON-NLS-1$
					, "rating INTEGER NOT NULL DEFAULT 0,"  //$NON-NLS-1$
					, "played_times INTEGER NOT NULL DEFAULT 0,"  //$NON-NLS-1$
					, "album_id INTEGER," //$NON-NLS-1$ 
					, "artist_id INTEGER,"  //$NON-NLS-1$
					, "composer_id INTEGER," //$NON-NLS-1$
					, "aa_status INTEGER NOT NULL," //$NON-NLS-1$
					, "year INTEGER," //$NON-NLS-1$ 
					, "played_at INTEGER NOT NULL DEFAULT 0," //$NON-NLS-1$
					, "path TEXT," //$NON-NLS-1$
					, "thumb_status INT," //$NON-NLS-1$ 
					, "thumb TEXT," //$NON-NLS-1$
					, "created_at INTEGER," //$NON-NLS-1$
					, "album_artist_id INTEGER," //$NON-NLS-1$ 
					, "shuffle_order INTEGER DEFAULT 0," //$NON-NLS-1$
					, "meta TEXT," //$NON-NLS-1$ 
					, "wave BLOB" //$NON-NLS-1$ 
					, ")" //$NON-NLS-1$
					));			
		}catch (Exception e) {
            // Errors from either statement are only logged, never rethrown, so the caller gets no
            // signal; if the DROP succeeded, the table may be left missing.
            Log.e("M_RawFiles", "", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
	}
}
