package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.io.File;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LibraryEntity.QueryByIds;

/**
 * Bulk file deletion and id-based queries shared by the library entities.
 */
public final class MassOps {
	public static class OpException extends RuntimeException {
		@NonNull
		public final LibraryEntity entity;
		@NonNull
		public final String message;

		public OpException(@NonNull LibraryEntity entity, @NonNull String _message) {
			this.entity = entity;
			message = _message;
		}
	}

	/**
	 * Thrown only after every row was tried, so deletable files are already gone; conflicts holds
	 * the ids that were deleted and message the last path that could not be.
	 */
	public static final class ConflictException extends OpException {
		/** Entities which doesn't have conflicts and were deleted immediately */
		@NonNull
		public final IdList conflicts;

		public ConflictException(@NonNull LibraryEntity entity, @NonNull IdList conflicts, @NonNull String _message) {
			super(entity, _message);
			this.conflicts = conflicts;
		}
	}

	/** Columns: file id, full path, is cue, cue folder id, folder id */
	public static final String[] folderProjection = {
		"folder_files._id", "path||folder_files.name", "folders.is_cue", "cue_folder_id", "folders._id"
	};

	/**
	 * Raw files have no folder cue flag, so "0" fills that slot to keep the five-column layout of
	 * folderProjection.
	 */
	public static String[] projectionFor(@NonNull RestFilesBase entity) {
		return entity instanceof RestFilesBase.RawFiles ? new String[] {
			entity.getIdColumn(), "path||raw_files.name", "0", "cue_folder_id", "folder_id"
		} : folderProjection;
	}
	@NonNull
	private final RestLibrary lib;

	public MassOps(@NonNull RestLibrary lib) {
		this.lib = lib;
	}

	/** Deletes the original (non-cue) files of the cursor rows. Returns ids of the deleted files, or null for an empty cursor
	 * @param p_cursor - columns in the order of {@link #folderProjection} */
	@Nullable
	public static IdList collectEntities(@NonNull LibraryEntity entity, @NonNull Cursor p_cursor, @NonNull RestProvider provider) {
		final Cursor cursor = p_cursor;
		@Nullable IdList ids = null;
		int conflictCount = 0;
		@Nullable String lastConflict = null;

		final Context ctx = provider.getContext();
		// An empty cursor is closed and yields null rather than an empty list.
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			ids = new IdList(cursor.getCount());
			// Rewinds so the loop starts at the first row whatever position the caller left the
			// cursor at.
			cursor.moveToPosition(-1);
			final SortedMap roots = SafUtils.getAllowedRoots(ctx);
			final ContentResolver cr = ctx.getContentResolver();

			while (cursor.moveToNext()) {
				String path = UiUtils.assertNonNull(cursor.getString(1));
				long id = cursor.getLong(0);
				// Cue rows are skipped: they are neither deleted nor counted as deleted or as
				// conflicts.
				if (cursor.getInt(2) == 0) {
					// not a cue
					if (deleteFileSafely(path, roots, cr)) {
						ids.add(id);
					} else {
						conflictCount++;
						lastConflict = path;
					}
				}
			}
			if (conflictCount > 0 && lastConflict != null) {
				throw new ConflictException(entity, ids, lastConflict);
			}
		}

		return ids;
	}

	/**
	 * Returns true when the file is absent afterwards, including when it never existed.
	 */
	public static boolean deleteFileSafely(@NonNull String path, @NonNull SortedMap allowedRoots, ContentResolver cr) {
		File file = new File(path);

		if (file.exists()) {
			// non-writable files are first deleted via SAF
			if (file.canWrite() || !SafUtils.deleteFile(path, cr, allowedRoots)) {
				// Reached for a writable file, or after SAF failed for a non-writable one.
				if (!file.delete()) {
					Log.e("RestMassOps", "deleteFileSafely failed to delete directly file=" + file);

					// Above Lollipop MR1 a failed direct delete is final; older releases give SAF
					// one more attempt.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						return false;
					} else {
						if (!SafUtils.deleteFile(path, cr, allowedRoots)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Nullable
	static Cursor queryByUriAndIds(@NonNull RestProvider provider, @NonNull UriAndIds qip, int idsLimit, @NonNull QueryByIds src) {
		if (qip.ids.length == 0) {
			return null;
		}
		// numCats is 0 when no extra params are given.
		int numCats = qip.extraParams != null ? qip.extraParams.getInt("num_cats") : 0;
		return queryByIds(provider, qip.uri, qip.ids, 0, qip.ids.length, numCats, idsLimit, src);
	}

	@Nullable
	static Cursor queryByIds(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int idsStart, int idsLen, int numCats, int idsLimit,
			@NonNull QueryByIds src) {
		if (ids.length == 0) {
			return null;
		}
		// The slice must lie inside ids: with 10 ids, start 8 and length 3 return null.
		if (idsStart >= ids.length || (idsStart + idsLen > ids.length)) {
			return null;
		}

		final Cursor res;
		final StringBuilder where = new StringBuilder();
		final StringBuilder orderBy = new StringBuilder();
		if (!src.appendIdsWhere(ids, idsStart, idsLen, numCats, where, orderBy)) {
			res = null;
		} else {
			// The limit rides on the sort-order string because provider.query has no separate
			// limit argument.
			if (idsLimit > 0) {
				orderBy.append(" LIMIT ").append(idsLimit);
			}

			try {
				Cursor cursor = provider.query(uri, folderProjection, where.toString(), null, orderBy.toString());
				// A null or empty result gives null, so a non-null return always has at least one
				// row.
				if (cursor == null) {
					res = null;
				} else if (cursor.getCount() == 0) {
					cursor.close();
					res = null;
				} else {
					res = cursor;
				}

			} catch (SQLiteException e) {
				// A failing generated query becomes an AssertionError carrying the slice bounds
				// and the entity.
				throw new AssertionError("uri=" + uri + " idsStart=" + idsStart + " idsLen=" + idsLen + " ids.length=" + ids.length + " numCats=" + numCats //
				+ " entity=" + src, e);
			}
		}
		return res;
	}

}
