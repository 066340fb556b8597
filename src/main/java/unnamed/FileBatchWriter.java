/*
 * Buffers scanned tracks as PendingFile objects in a pool and writes them in one SQLite
 * transaction when flush is called. For each track, flush first creates or refreshes the cue
 * folder row based on its FolderRecord state. It then resolves artist, album-artist and album ids
 * through the shared CategoryBatchCache and either updates the existing track row or inserts a new
 * one. Each inserted row also gets its genre and artist–album links. Queued CueFileRef entries are
 * applied last, pointing existing files at their cue folder's id.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jdt.annotation.NonNull;

final class FileBatchWriter {
    /*package*/ @NonNull final StringBuilder    pathBuilder  = new StringBuilder();
    @NonNull private final SQLiteDatabase       database;
    @NonNull private final RestLibrary          libraryManager;
    /*package*/ @NonNull final ObjectPool       pendingFiles;
    /*package*/ @NonNull final String           emptyString  = new String("");
    @NonNull /*package*/ final String           defaultTitle;

    /*package*/ ArrayList                       pendingCueFiles = new ArrayList(100);

    /**
     * Bound as updated_at and created_at in the folder and file statements, so rows written here
     * carry this value.
     */
    long                                        folderId;

    @NonNull private final CategoryBatchCache   categoryCache;

    private SQLiteStatement updateFileStmt;
    private SQLiteStatement insertFileStmt;

    private SQLiteStatement updateCueStmt;
    private SQLiteStatement insertFolderStmt;
    private SQLiteStatement updateFolderStmt;
    /*package*/ SQLiteStatement genreNamesSelect;

    /**
     * The statements are compiled against the given database, which the category cache's
     * statements must also use for the shared transaction in flush to cover both.
     */
    public FileBatchWriter(Context context, @NonNull SQLiteDatabase database, @NonNull RestLibrary libraryManager, long folderId, @NonNull CategoryBatchCache categoryCache) {
        this.database = database;
        this.folderId = folderId;
        this.categoryCache = categoryCache;
        this.libraryManager = libraryManager;

        // Pool of up to 2000 PendingFile slots; pendingFiles.index counts the filled ones.
        pendingFiles = new ObjectPool(2000, PendingFile.class);

        updateFileStmt   = this.database.compileStatement("UPDATE folder_files SET name=?, updated_at=?, name_without_number=?, offset_ms=?, tag_status=1, title_tag=?, duration=?, meta=? WHERE cue_folder_id IS NULL AND folder_id=? AND track_number=?");
        // Seventeen placeholders; tag_status is fixed at 1 and composer_id at 1000 in the SQL
        // itself.
        insertFileStmt   = this.database.compileStatement("INSERT INTO folder_files (folder_id, name, updated_at, file_type, track_number, name_without_number, file_created_at, offset_ms, tag_status, title_tag, duration, artist_id, album_artist_id, album_id, composer_id, year, created_at, track_tag, meta) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, 1000, ?, ?, ?, ?)");

        updateCueStmt = this.database.compileStatement("UPDATE folder_files SET cue_folder_id=? WHERE _id=?");
        insertFolderStmt = this.database.compileStatement("INSERT INTO folders (name, path, sort_path, dir_modified_at, updated_at, is_cue, num_files, num_all_files, parent_name, parent_id, created_at, thumb) VALUES (?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?)");
        updateFolderStmt = this.database.compileStatement("UPDATE folders SET dir_modified_at=?, updated_at=?, thumb=? WHERE _id=?");

        // Joins a file's genre names with ";", the same separator setFileCategories splits on.
        genreNamesSelect = this.database.compileStatement("SELECT group_concat(genres.genre, ';') FROM genres LEFT JOIN genre_entries ON genres._id=genre_entries.genre_id WHERE genre_entries.folder_file_id=?");

        defaultTitle = (String)NullChecks.assertNonNull(context.getString(R.string.unknown_title));
    }

    /**
     * insertFileStmt is cleared as the closed marker, so a repeated close does nothing. Queued cue
     * refs are dropped.
     */
    public final void close() {
        if(insertFileStmt != null) {
            insertFileStmt.close();
            insertFileStmt = null;

            updateFileStmt.close();
            updateCueStmt.close();
            insertFolderStmt.close();
            updateFolderStmt.close();
            genreNamesSelect.close();
            pendingCueFiles.clear();
        }
    }

    /**
     * Returns the number of file rows inserted. It returns 0 when nothing is pending or a shutdown
     * is requested.
     */
    public final int flush(boolean isFolder) {
        final int index = pendingFiles.index;
        if(index == 0 && pendingCueFiles.size() == 0) return 0;
        // A shutdown check before any write, so no transaction is started once stopping has begun.
        if(ScanDispatcherService.shutdownRequested) return 0;

        // synchronous=0 skips disk syncs during the batch; only a folder flush sets it back to 1.
        database.execSQL("PRAGMA synchronous=0; ");
        int numInserted = 0;
        try {
            database.beginTransactionNonExclusive();
            for(int i = 0; i < index; ++i) {
                final PendingFile pendingFile = (PendingFile)pendingFiles.items[i];
                long cueFolderId = pendingFile.cueFolder.virtualFolderId;

                boolean isRowInsert = false;
                // States with no case here, such as UPDATE_HAS_REF_COUNTED_VIRTUAL_ID, leave
                // isRowInsert false, so the track tries the update path.
                switch(pendingFile.cueFolder.state) {
                    // First track of a new cue folder: the folder row is inserted (is_cue bound to
                    // 2, sort_path as dirPath plus name). The case then falls through so the track
                    // is inserted too.
                    case FolderRecord.FOLDER_RECORD_STATE_NEW_EMPTY: {
                        SQLiteStatement stmt = insertFolderStmt;
                        stmt.bindString(1, pendingFile.name);
                        stmt.bindString(2, pendingFile.cueFolder.dirPath);
                        stmt.bindString(3, pendingFile.cueFolder.dirPath + pendingFile.name);
                        stmt.bindLong(4, pendingFile.modifiedAt);
                        stmt.bindLong(5, folderId);
                        stmt.bindLong(6, 2);
                        if(pendingFile.cueFolder.parentName != null) {
                            stmt.bindString(7, pendingFile.cueFolder.parentName);
                        } else {
                            stmt.bindNull(7);
                        }
                        stmt.bindLong(8, pendingFile.cueFolder.parentFolderId);
                        stmt.bindLong(9, folderId);
                        if(pendingFile.cueFolder.thumb == null) {
                            stmt.bindNull(10);
                        } else {
                            stmt.bindString(10, pendingFile.cueFolder.thumb);
                        }
                        cueFolderId = stmt.executeInsert();
                        pendingFile.cueFolder.setVirtualFolderId(cueFolderId);
                        // Overrides the UPDATE state set by setVirtualFolderId, so later tracks of
                        // this freshly inserted folder go straight to insert without trying an
                        // update first.
                        pendingFile.cueFolder.state = FolderRecord.FOLDER_RECORD_STATE_INSERT_HAS_VIRTUAL_ID;
                    }
                    case FolderRecord.FOLDER_RECORD_STATE_INSERT_HAS_VIRTUAL_ID : isRowInsert = true; break;
                    // Refreshes an existing cue folder row once, then marks it ref-counted so the
                    // folder's remaining tracks skip this update.
                    case FolderRecord.FOLDER_RECORD_STATE_UPDATE_HAS_VIRTUAL_ID: {
                        SQLiteStatement stmt = updateFolderStmt;
                        stmt.bindLong(1, pendingFile.modifiedAt);
                        stmt.bindLong(2, folderId);
                        if(pendingFile.cueFolder.thumb == null) {
                            stmt.bindNull(3);
                        } else {
                            stmt.bindString(3, pendingFile.cueFolder.thumb);
                        }
                        stmt.bindLong(4, cueFolderId);
                        stmt.executeUpdateDelete();
                        pendingFile.cueFolder.state = FolderRecord.FOLDER_RECORD_STATE_UPDATE_HAS_REF_COUNTED_VIRTUAL_ID;
                        break;
                    }
                }
                String title;
                if(pendingFile.tagTitle != null) {
                    title = pendingFile.tagTitle;
                } else {
                    title = pendingFile.name;
                }

                // The album artist id is resolved first because getAlbumId keys albums by name
                // together with that id.
                final long albumArtistId = categoryCache.getAlbumArtistId(pendingFile.albumArtistName);
                final long albumId = categoryCache.getAlbumId( pendingFile.albumName,  albumArtistId);
                final long artistId = categoryCache.getArtistId(pendingFile.artistName);

                // Tracks of an existing cue folder are matched by folder id and track number. When
                // no row matches, the track falls back to an insert.
                if(!isRowInsert) {
                    SQLiteStatement stmt = updateFileStmt;
                    stmt.bindString(1, pendingFile.name);
                    stmt.bindLong(2, folderId);
                    stmt.bindString(3, title);
                    stmt.bindLong(4, pendingFile.offsetMs);
                    stmt.bindString(5, title);
                    stmt.bindLong(6, pendingFile.duration);
                    stmt.bindString(7, pendingFile.meta);
                    stmt.bindLong(8, cueFolderId);
                    stmt.bindLong(9, pendingFile.trackNumber);
                    int updated = stmt.executeUpdateDelete();
                    if(updated == 0) {
                        isRowInsert = true;
                    }
                }

                if(isRowInsert) {
                    SQLiteStatement stmt = insertFileStmt;
                    stmt.bindLong(1, cueFolderId);
                    stmt.bindString(2, pendingFile.name);
                    stmt.bindLong(3, folderId);
                    stmt.bindLong(4, pendingFile.fileType);
                    stmt.bindLong(5, pendingFile.trackNumber);
                    stmt.bindString(6, title);
                    stmt.bindLong(7, pendingFile.modifiedAt);
                    stmt.bindLong(8, pendingFile.offsetMs);
                    stmt.bindString(9, title);
                    stmt.bindLong(10, pendingFile.duration);
                    stmt.bindLong(11, artistId);
                    stmt.bindLong(12, albumArtistId);
                    stmt.bindLong(13, albumId);
                    stmt.bindLong(14, pendingFile.composerId);
                    stmt.bindLong(15, folderId);
                    stmt.bindLong(16, pendingFile.trackNumber);
                    stmt.bindString(17, pendingFile.meta);

                    long fileId = stmt.executeInsert();
                    stmt.clearBindings();
                    // The file's categories are set only for newly inserted rows, using the id
                    // executeInsert returned.
                    categoryCache.setFileCategories(fileId, pendingFile.title, albumId, artistId);

                    ++numInserted;
                }
            }
            // Resets the pool so the same PendingFile slots are refilled for the next batch.
            pendingFiles.index = 0;
            for(Iterator iter = pendingCueFiles.iterator(); iter.hasNext(); ) {
                CueFileRef ref = (CueFileRef)iter.next();
                // A cue folder with no id yet has no row to point to, so its ref is skipped; the
                // list is still cleared below.
                if(ref.cueFolder.virtualFolderId == 0) {
                    continue;
                }
                updateCueStmt.bindLong(1, ref.cueFolder.virtualFolderId);
                updateCueStmt.bindLong(2, ref.fileId);
                updateCueStmt.executeUpdateDelete();
            }
            pendingCueFiles.clear();
            // Returning here skips setTransactionSuccessful, so for a folder flush the finally
            // block ends the transaction and SQLite rolls back the batch.
            if(ScanDispatcherService.shutdownRequested) {
                return 0;
            }
            if(isFolder) {
                database.setTransactionSuccessful();
            }
        } finally {
            if(isFolder) {
                database.endTransaction();
                database.execSQL("PRAGMA synchronous=1");
            }
        }
        return numInserted;
    }

    /**
     * Queued link from an existing file row to the cue folder whose virtual id it should receive.
     */
    static final class CueFileRef {
        long fileId;
        int action;
        FolderRecord cueFolder;

        @Override
        public final String toString() {
            return super.toString() + " fileId=" + fileId + " cueFolder=" + cueFolder;
        }
    }

    /**
     * One buffered track. title is what flush passes to setFileCategories as the genre string,
     * while tagTitle, or else name, becomes the stored title.
     */
    public static class PendingFile {
        String name;
        int fileType;
        int trackNumber;
        int duration;
        int modifiedAt;
        long sourceFileId;
        String tagTitle;
        String title;
        String artistName;
        int composerId;
        String albumArtistName;
        String albumName;
        int offsetMs;
        String meta;
        FolderRecord cueFolder;

        @Override
        public String toString() {
            return super.toString() + " sourceFileId=" + sourceFileId + " resolvedFileName=" + name + " title=" + tagTitle + " meta=" + meta + " cueFolder=" + cueFolder;
        }
    }
}
