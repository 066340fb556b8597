/*
 * Writes buffered tag updates for folder_files rows to SQLite in one transaction. Callers collect
 * FileTagUpdate objects in an ObjectPool, whose index counts the filled slots. flushBatch resolves
 * each update's artist, album artist, album and composer tags to ids through CategoryBatchCache,
 * runs the precompiled UPDATE, links genre and categories, then resets the index. The shared
 * shutdown flag is checked before and after the loop, so a shutdown either skips the write or
 * rolls it back.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import org.eclipse.jdt.annotation.NonNull;

final class FileTagBatchProcessor {
	@NonNull final SQLiteStatement updateStatement;

	@NonNull final ObjectPool batch;
	@NonNull final StringBuilder builder;
	@NonNull final String unknownArtist;
	@NonNull final String unknownTitle;
	@NonNull private final RestLibrary library;
	@NonNull private final SQLiteDatabase database;
	@NonNull private final CategoryBatchCache idResolver;

	public FileTagBatchProcessor(Context context, @NonNull RestLibrary library, @NonNull SQLiteDatabase db, CategoryBatchCache idCache) {
		this.builder = new StringBuilder();
		this.library = library;
		this.database = db;
		this.idResolver = idCache;
		// flushBatch reads items 0 to index-1 from this pool and then sets index back to 0.
		this.batch = new ObjectPool(2000, FileTagUpdate.class);
		// Compiled once and reused for every row, with the bindings cleared after each execute;
		// the row id is bound last, as parameter 11.
		this.updateStatement = Utils.assertNonNull(db.compileStatement(
			"UPDATE folder_files SET title_tag=?, duration=?, track_tag=?, artist_id=?, album_artist_id=?, " +
			"album_id=?, composer_id=?, aa_status=?, year=?, tag_status=1, meta=? WHERE _id=?"));

		this.unknownArtist = Utils.assertNonNull(context.getString(R.string.unknown_artist));
		this.unknownTitle = Utils.assertNonNull(context.getString(R.string.unknown_title));
	}

	/**
	 * Returns the number of rows updated, or 0 if the batch is empty or a shutdown is requested;
	 * if the shutdown comes before the write, the pending items stay queued because index is left
	 * unchanged.
	 */
	public final int flushBatch() {
		int batchIndex = this.batch.index;
		if (batchIndex == 0) {
			return 0;
		}
		System.currentTimeMillis();

		if (!ScanDispatcherService.shutdownRequested) {
			// Turns off synchronous writes for the bulk update; the finally block sets the mode
			// back to 1 even if a statement throws.
			this.database.execSQL("PRAGMA synchronous=0; ");

			int success = 0;
			try {
				this.database.beginTransactionNonExclusive();
				for (int index = 0; index < batchIndex; index++) {
					FileTagUpdate batch = (FileTagUpdate) this.batch.items[index];
					// An item whose id is -1 is logged and skipped, and it is not counted in the
					// result.
					if (batch.id == -1L) {
						Log.e("FileTagBatchProcessor", "batch.id == -1");
					} else {
						SQLiteStatement stmt;
						stmt = updateStatement;
						// The album lookup takes the album artist id, so the album artist has to
						// be resolved first.
						long albumArtistID = idResolver.getAlbumArtistId(batch.albumArtistTag);
						long albumID = idResolver.getAlbumId(batch.albumTag, albumArtistID);
						long artistID = idResolver.getArtistId(batch.artistTag);
						long composerID = idResolver.lookupId(batch.composerTag, idResolver.composerIds, idResolver.composerSelect, idResolver.composerInsert);
						if (batch.titleTag != null) {
							stmt.bindString(1, batch.titleTag);
						} else {
							stmt.bindNull(1);
						}
						stmt.bindLong(2, batch.durationMs);
						// A track tag of -1 is stored as NULL.
						if (batch.trackTag != -1) {
							stmt.bindLong(3, batch.trackTag);
						} else {
							stmt.bindNull(3);
						}
						stmt.bindLong(4, artistID);
						stmt.bindLong(5, albumArtistID);
						stmt.bindLong(6, albumID);
						stmt.bindLong(7, composerID);
						stmt.bindLong(8, batch.aaStatus);
						stmt.bindLong(9, batch.year);
						stmt.bindString(10, batch.meta);
						stmt.bindLong(11, batch.id);
						stmt.execute();
						stmt.clearBindings();
						// Category links are written after the row update, inside the same
						// transaction.
						idResolver.setFileCategories(batch.id, batch.genreTag, albumID, artistID);
						success++;
					}
				}
				// The index is reset before the shutdown check, so the pool is emptied even when
				// the transaction is then rolled back.
				this.batch.index = 0;
				// Shutdown during the batch: roll back and report nothing written
				if (ScanDispatcherService.shutdownRequested) {
					return 0;
				}
				this.database.setTransactionSuccessful();
			} finally {
				this.database.endTransaction();
				this.database.execSQL("PRAGMA synchronous=1");
			}
			return success;
		}
		return 0;
	}

	public static class FileTagUpdate {
		int year;
		String meta;
		long id;
		String titleTag;
		int durationMs;
		int aaStatus;
		String albumArtistTag;
		String artistTag;
		String genreTag;
		String albumTag;
		String composerTag;
		int trackTag;

		@Override
		public String toString() {
			return super.toString() + " id=" + this.id
				+ " title_tag=" + this.titleTag + " durationMS=" + this.durationMs
				+ " track_tag=" + this.trackTag + " aa_status=" + this.aaStatus
				+ " year=" + this.year + " artist_tag=" + this.artistTag
				+ " album_artist_tag=" + this.albumArtistTag + " album_tag=" + this.albumTag
				+ " genre_tag=" + this.genreTag + " composer_tag=" + this.composerTag
				+ " meta=" + this.meta;
		}
	}
}
