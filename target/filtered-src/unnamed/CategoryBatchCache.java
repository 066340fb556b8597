package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Per-scan transient cache of albums/artists/genres/composers to avoid per-track DB selects.
 */
public final class CategoryBatchCache {
    /**
     * Maps from a name lower-cased with Locale.ROOT to its row id as a Long; albumIds is keyed by
     * CacheKey instead. Entries live only as long as this cache.
     */
    private final HashMap albumIds        = new HashMap(1000);
    private final HashMap artistIds       = new HashMap(1000);
    private final HashMap albumArtistIds  = new HashMap(1000);
    /*package*/ final HashMap composerIds = new HashMap(1000);
    private final HashMap genreIds        = new HashMap(500);

    // Reusable lookup key for albumIds (name + artistId) to avoid per-lookup allocations
    private CacheKey     lookupKey       = new CacheKey(null, 0);

    private Context context;
    private SQLiteStatement albumSelect;
    private SQLiteStatement albumInsert;
    private SQLiteStatement artistSelect;
    private SQLiteStatement artistInsert;
    private SQLiteStatement albumArtistSelect;
    private SQLiteStatement albumArtistInsert;
    private SQLiteStatement genreSelect;
    private SQLiteStatement genreInsert;
    /*package*/ SQLiteStatement composerSelect;
    /*package*/ SQLiteStatement composerInsert;
    /*package*/ SQLiteStatement genreEntryDelete;
    /*package*/ SQLiteStatement genreEntryInsert;
    private SQLiteStatement artistAlbumInsert;

    private final long createdAt;

    /**
     * Compiles every statement once for the scan, then makes sure row 1000 of each category table
     * holds the current "unknown" string, all in one transaction.
     */
    public CategoryBatchCache(Context context, SQLiteDatabase db, long createdAt) {
        this.createdAt = createdAt;
        this.context = context;

        albumSelect        = db.compileStatement("SELECT _id FROM albums WHERE album=? COLLATE NOCASE  AND albums.album_artist_id=?");
        albumInsert        = db.compileStatement("INSERT INTO albums (album, created_at, album_sort, album_artist_id) VALUES (?, ?, ?, ?)");
        artistSelect       = db.compileStatement("SELECT _id FROM artists WHERE artist=? COLLATE NOCASE");
        artistInsert       = db.compileStatement("INSERT INTO artists (artist, created_at, artist_sort) VALUES (?, ?, ?)");
        albumArtistSelect  = db.compileStatement("SELECT _id FROM album_artists WHERE album_artist=? COLLATE NOCASE");
        albumArtistInsert  = db.compileStatement("INSERT INTO album_artists (album_artist, created_at, album_artist_sort) VALUES (?, ?, ?)");
        genreSelect        = db.compileStatement("SELECT _id FROM genres WHERE genre=? COLLATE NOCASE");
        genreInsert        = db.compileStatement("INSERT INTO genres (genre, created_at) VALUES (?, ?)");
        composerSelect     = db.compileStatement("SELECT _id FROM composers WHERE composer=? COLLATE NOCASE");
        composerInsert     = db.compileStatement("INSERT INTO composers (composer, created_at, composer_sort) VALUES (?, ?, ?)");
        genreEntryDelete   = db.compileStatement("DELETE FROM genre_entries WHERE folder_file_id=?");
        genreEntryInsert   = db.compileStatement("INSERT INTO genre_entries (genre_id, folder_file_id) VALUES (?, ?)");
        artistAlbumInsert  = db.compileStatement("INSERT OR IGNORE INTO artist_albums(artist_id, album_id, created_at) VALUES (?, ?, ?)");

        try {
            // beginTransactionNonExclusive exists only from API 11, so older platforms fall back
            // to an exclusive transaction.
            if(Build.VERSION.SDK_INT >= 11) {
                db.beginTransactionNonExclusive();
            } else {
                db.beginTransaction();
            }
            upsertCategory(db, "albums",        "album",        "album_sort",        R.string.unknown_album);
            upsertCategory(db, "artists",       "artist",       "artist_sort",       R.string.unknown_artist);
            upsertCategory(db, "album_artists", "album_artist", "album_artist_sort", R.string.unknown_artist);
            upsertCategory(db, "genres",        "genre",        null,                R.string.unknown_genre);
            upsertCategory(db, "composers",     "composer",     "composer_sort",     R.string.unknown_composer);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only albumSelect is nulled, and it acts as the guard, so a second close() does nothing.
     */
    public final void close() {
        if(albumSelect != null) {
            albumSelect.close();
            albumSelect = null;

            albumInsert.close();
            artistSelect.close();
            artistInsert.close();
            albumArtistSelect.close();
            albumArtistInsert.close();
            genreSelect.close();
            genreInsert.close();
            composerSelect.close();
            composerInsert.close();
            genreEntryDelete.close();
            genreEntryInsert.close();
            artistAlbumInsert.close();
        }
    }

    // Row 1000 of each category table holds its localized "unknown" name
    private void upsertCategory(SQLiteDatabase db, String table, String col, String colSort, int resId) {
        // Id 1000 is also what getAlbumId, lookupId and findOrInsertId return for empty names and
        // failed inserts, so this row must exist before any lookup.
        String id = Long.toString(1000L);
        String name = context.getString(resId);

        // table and col come only from the constructor's literals, never from scanned data.
        Cursor c = db.rawQuery("SELECT " + col + " FROM " + table + " WHERE _id=?", new String[]{id});
        if(c != null) {
            try {
                if(c.moveToFirst()) {
                    String dbName = c.getString(0);
                    // Rewrites the stored name only when it differs from the current resource
                    // string, e.g. after the language changed.
                    if(!TextUtils.equals(dbName, name)) {
                        ContentValues cv = new ContentValues(2);
                        cv.put(col, name);
                        if(colSort != null) cv.put(colSort, name);
                        db.update(table, cv, "_id=?", new String[]{id});
                    }
                    // An existing row is never inserted again; only a missing row 1000 falls
                    // through to the insert below.
                    return;
                }
            } finally {
                c.close();
            }
        }
        ContentValues cv = new ContentValues(2);
        cv.put(BaseColumns._ID, Long.valueOf(1000L));
        cv.put(col, name);
        if(colSort != null) {
            cv.put(colSort, name);
        }
        cv.put("created_at", Long.valueOf(createdAt));
        db.insert(table, null, cv);
    }

    /**
     * The select matches case-insensitively. SQLiteDoneException means no row, so the name is
     * inserted. Any insert failure is logged and maps to row 1000. Bindings are never cleared, so
     * params the caller bound beforehand (album artist id) stay in effect.
     */
    private long findOrInsertId(SQLiteStatement selectStmt, SQLiteStatement insertStmt, String name, boolean isNonNull) {
        long id;
        selectStmt.bindString(1, name);
        try {
            id = selectStmt.simpleQueryForLong();
        } catch(SQLiteDoneException e) {
            insertStmt.bindString(1, name);
            insertStmt.bindLong(2, createdAt);
            // Only tables with a sort column take param 3. It holds the name minus one leading
            // article, e.g. "The Beatles" -> "Beatles". genreInsert has just two params, so genres
            // pass false.
            if(isNonNull) insertStmt.bindString(3, CategoryBatchCache.ARTICLE_PATTERN.matcher(name).replaceFirst(""));
            try {
                id = insertStmt.executeInsert();
            } catch(SQLException e1) {
                Log.e("CategoryBatchCache", "", e1);
                id = 1000L;
            }
        }
        return id;
    }

    /**
     * Albums are unique per album artist: "Greatest Hits" under two album artists gives two ids.
     */
    public final long getAlbumId(String name, long albumArtistId) {
        // Null or empty names map to the shared "unknown" row without touching the DB.
        if(name == null || name.length() <= 0) return 1000L;

        long id;
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        lookupKey.name = lowerCaseName;
        lookupKey.artistId = albumArtistId;
        // The reused lookupKey avoids an allocation per lookup. It is only used for get(), never
        // stored.
        Object objectId = albumIds.get(lookupKey);
        if(objectId == null) {
            // Param 2 of the select and param 4 of the insert are bound here, because
            // findOrInsertId binds only params 1 to 3.
            albumSelect.bindLong(2, albumArtistId);
            albumInsert.bindLong(4, albumArtistId);
            id = findOrInsertId(albumSelect, albumInsert, name, true);
            // A fresh key is required. Storing lookupKey would let the next call mutate a key
            // already in the map and break its hash bucket.
            albumIds.put(new CacheKey(lowerCaseName, albumArtistId), id);
        } else {
            id = ((Long)objectId).longValue();
        }
        return id;
    }

    public final long getArtistId(String name) {
        return lookupId(name, artistIds, artistSelect, artistInsert);
    }

    public final long getAlbumArtistId(String name) {
        return lookupId(name, albumArtistIds, albumArtistSelect, albumArtistInsert);
    }

    /**
     * Shared path for artists and album artists: a cache hit skips the DB, and a miss selects or
     * inserts, then caches the id under the lower-cased name.
     */
    public final long lookupId(String name, HashMap map, SQLiteStatement selectStmt, SQLiteStatement insertStmt) {
        if(name == null || name.length() <= 0) return 1000L;

        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        Object objectId = map.get(lowerCaseName);
        final long id;
        if(objectId == null) {
            id = findOrInsertId(selectStmt, insertStmt, name, true);
            map.put(lowerCaseName, id);
        } else {
            id = ((Long)objectId).longValue();
        }
        return id;
    }

    /**
     * Rewrites a file's genre links from scratch and adds the artist-album pair. fileId must be
     * the row id of an existing folder_files row.
     */
    public final void setFileCategories(long fileId, String genreStr, long albumId, long artistId) {
        // Old genre links are deleted first so a rescanned file does not keep genres it no longer
        // has.
        genreEntryDelete.bindLong(1, fileId);
        genreEntryDelete.execute();
        genreEntryDelete.clearBindings();

        // INSERT OR IGNORE lets the same artist/album pair be sent for every track without failing
        // on duplicates.
        artistAlbumInsert.bindLong(1, artistId);
        artistAlbumInsert.bindLong(2, albumId);
        artistAlbumInsert.bindLong(3, createdAt);
        artistAlbumInsert.execute();
        artistAlbumInsert.clearBindings();

        // A file without a genre string is linked to the "unknown" genre row 1000, so every file
        // gets at least one genre entry.
        if(genreStr == null || genreStr.length() <= 0) {
            genreEntryInsert.bindLong(1, 1000L);
            genreEntryInsert.bindLong(2, fileId);
            genreEntryInsert.execute();
            genreEntryInsert.clearBindings();
        } else {
            // Splits on ";" or "//" and trims surrounding spaces, e.g. "Rock ; Pop//Jazz" ->
            // "Rock", "Pop", "Jazz".
            String[] genres = genreSeparatorPattern.split(genreStr);
            for(String aGenre : genres) {
                final long id;
                String lowerCaseName = aGenre.toLowerCase(Locale.getDefault());
                Object objectId = genreIds.get(lowerCaseName);
                if(objectId == null) {
                    id = findOrInsertId(genreSelect, genreInsert, aGenre, false);
                    genreIds.put(lowerCaseName, id);
                } else {
                    id = ((Long)objectId).longValue();
                }

                genreEntryInsert.bindLong(1, id);
                genreEntryInsert.bindLong(2, fileId);
                genreEntryInsert.execute();
                genreEntryInsert.clearBindings();
            }
        }
    }

    private static final Pattern genreSeparatorPattern = Pattern.compile("\\s*(;|//)\\s*");
    /**
     * Only a whole leading word followed by whitespace is removed, so "Anthrax" keeps its name
     * while "A Tribe" becomes "Tribe".
     */
    public static final Pattern ARTICLE_PATTERN = Pattern.compile("^(the|an|a)\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * Key of album name and album artist id for the album id map
     */
    public static final class CacheKey {
        public String name;
        public long artistId;

        public CacheKey(String name, long artistId) {
            this.name = name;
            this.artistId = artistId;
        }

        @Override
        public final boolean equals(Object o) {
            // Keys are equal when the artist ids match and the names are both null or equal.
            if(!(o instanceof CacheKey)) return false;
            CacheKey t = (CacheKey)o;
            return (t == this) ||
                   t.artistId == artistId && (t.name == null && name == null || (t.name != null && t.name.equals(name)));
        }

        @Override
        public final int hashCode() {
            // Folds the 64-bit id into an int, e.g. artistId 5 gives 5.
            int hash = (int)(artistId ^ (artistId >>> 32));
            if(name != null) {
                // OR-ing keeps equal keys on equal hashes, which is all HashMap needs. Keys must
                // not change after put().
                hash = name.hashCode() | hash;
            }
            return hash;
        }
    }
}
