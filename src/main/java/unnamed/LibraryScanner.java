/*
 * Runs one library scan over a SQLite database in three stages. First it reads tags for files
 * whose tag_status is 0 and collects any embedded cue sheets. Next it turns standalone and
 * embedded cue sheets into cue-track rows, then prunes short and duplicate tracks, reparses
 * changed playlist files and fixes counts. scanLibrary is the entry point: it compiles the
 * statements and batch writers that the cue helpers share, and closes them all in its finally
 * block. readTags must run before processCues, because it fills embedCues, which processCues
 * consumes. Stage timings go to the log, and progress goes out as broadcasts.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Holds per-scan state (compiled statements, batch writers, embedCues and timing counters) that
 * scanLibrary creates and releases, so the private helpers are only usable while a scanLibrary
 * call is running.
 */
public final class LibraryScanner {
	private static final String TAG = "LibraryScanner";

	public Context context;
	public ScanDispatcherService service;
	@NonNull
	private final RestLibrary libraryUris;
	/**
	 * When true, sendProgress neither broadcasts nor updates lastProgress.
	 */
	public boolean fastScan;
	/**
	 * When true, scanLibrary clears stored tags and forces cue folders to be reprocessed.
	 * processCues then deletes cue folders that yield no saved tracks, and stale cue tracks are
	 * removed afterwards.
	 */
	public boolean eraseTags;

	/**
	 * Rows removed by the minimum-duration rule; set to 0 when minDuration is negative.
	 */
	public int deletedMinTracks;
	/**
	 * A negative value turns the short-file deletion off; otherwise non-cue files with a known
	 * duration below it are deleted.
	 */
	public int minDuration;
	/**
	 * Running sum of the row counts returned by fileTagProcessor.flushBatch during readTags.
	 */
	public int committedFiles;
	public int removedFileCount;
	/**
	 * Running sum of the counts returned by every cueTrackWriter.flush call.
	 */
	public int savedCueTracks;

	/**
	 * Compiled in scanLibrary and closed in its finally block, like the other SQLiteStatement
	 * fields; the helpers must only run between those points.
	 */
	private SQLiteStatement durationStatement;
	private SQLiteStatement metaStatement;

	private CueParser cueParser;
	private SQLiteStatement folderFileNameStatement;
	private SQLiteStatement findFileForCueStatement;
	private SQLiteStatement deleteFolderStatement;
	/**
	 * Embedded cue sheets, keyed by the lower-cased audio file path. Each value is a FileRecord
	 * whose name holds the cue text and whose parent describes the folder. readTags fills it,
	 * saveCueTracks drops entries that a standalone .cue file already covers, processCues consumes
	 * the rest and scanLibrary clears it.
	 */
	private HashMap embedCues = new HashMap(100);
	private SQLiteStatement findFileByPathStatement;
	/**
	 * Built from AudioExtensions.AUDIO_EXTENSIONS; getExt results are treated as indexes into that
	 * array, and any negative or out-of-range result means the name is not a known audio
	 * extension.
	 */
	private NativeUtils.ExtContext nativeGenreMatcher;
	private FileTagBatchProcessor fileTagProcessor;
	private FileBatchWriter cueTrackWriter;
	/**
	 * Scan start in seconds; cue tracks with an older updated_at count as not rewritten by this
	 * scan.
	 */
	private long scanTimeSec;
	@NonNull
	private final StringBuilder pathBuilder = new StringBuilder();

	/**
	 * Timing counters that only feed the log lines.
	 */
	private long tagTimeNanos;
	private long commitTimeNanos;
	private long cueParseTimeNanos;
	private long cueVerifyTimeNanos;
	private long cueSaveTimeNanos;
	private long cueDeleteTimeNanos;
	private int fileExtChecks;

	/**
	 * Static and volatile, so the last percentage sent can be read from other threads.
	 */
	private static volatile int lastProgress;

	public LibraryScanner(ScanDispatcherService service) {
		this.service = service;
		// The service doubles as the Context.
		context = this.service;
		libraryUris = RestLibrary.get(service);
	}

	/**
	 * Percentages grow from 0 through about 90 during readTags, then 90 and 95 in scanLibrary.
	 */
	private void sendProgress(int progress) {
		if (!fastScan) {
			lastProgress = progress;
			final Intent intent = new Intent("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_PROGRESS");
			intent.putExtra("progress", progress);
			service.sendBroadcast(intent);
		}
	}

	public final void scanLibrary(@NonNull RestProvider p, @NonNull SQLiteDatabase db) {
		// Lowers this thread's priority and pauses briefly before the heavy database work starts.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try { Thread.sleep(100); } catch (InterruptedException e1) { }

		long workStartTime = System.currentTimeMillis();
		scanTimeSec = workStartTime / 1000;

		if(ScanDispatcherService.shutdownRequested) {
			return;
		}

		// Waits for an open transaction to finish: the counter allows five one-second sleeps (at
		// 5, 4, 3, 2 and 1) and then gives up, so the whole scan is skipped if a transaction is
		// still open.
		int retryCount = 5;
		while (db.inTransaction()) {
			if (retryCount-- <= 0) {
				break;
			}
			Log.e(TAG, "db is locked, waiting");
			SystemClock.sleep(1000);
		}
		if (db.inTransaction()) {
			Log.e(TAG, "failed to lock db");
			return;
		}

		// One cache shared by the tag processor and the cue-track writer, closed last in the
		// finally block.
		final CategoryBatchCache categoryBatchCache = new CategoryBatchCache(service, db, scanTimeSec);

		fileTagProcessor = new FileTagBatchProcessor(service, libraryUris, db, categoryBatchCache);
		cueTrackWriter = new FileBatchWriter(service, db, libraryUris, scanTimeSec, categoryBatchCache);
		nativeGenreMatcher = new NativeUtils.ExtContext(AudioExtensions.AUDIO_EXTENSIONS);

		// Cache compiled statements
		folderFileNameStatement  = db.compileStatement(
			"SELECT folder_files.name FROM folder_files "
			+ "INNER JOIN folders ON folders._id=folder_files.folder_id "
			+ "WHERE is_cue=0 AND folders._id=? AND folder_files.name LIKE "
			+ "? ESCAPE '\\' COLLATE NOCASE ");

		// Parameters are the cue folder id, the directory path and the file name; it skips files
		// that another cue folder already owns.
		findFileForCueStatement = db.compileStatement(
			"SELECT folder_files._id FROM folder_files "
			+ "INNER JOIN folders ON folders._id=folder_files.folder_id "
			+ "WHERE "
			+ "(cue_folder_id IS NULL OR cue_folder_id=?) AND "
			+ "is_cue=0 AND "
			+ "folders.path=? COLLATE NOCASE AND "
			+ "folder_files.name=? COLLATE NOCASE ");

		// Same lookup as findFileForCueStatement without the cue folder filter, used when the cue
		// folder has no id yet.
		findFileByPathStatement = db.compileStatement(
			"SELECT folder_files._id FROM folder_files "
			+ "INNER JOIN folders ON folders._id=folder_files.folder_id "
			+ "WHERE is_cue=0 AND folders.path=? COLLATE NOCASE AND "
			+ "folder_files.name=? COLLATE NOCASE ");

		durationStatement = db.compileStatement("SELECT duration FROM folder_files WHERE _id=?");
		metaStatement = db.compileStatement("SELECT meta FROM folder_files WHERE _id=?");
		deleteFolderStatement = db.compileStatement("DELETE FROM folders WHERE _id=?");

		try {
			// Runs in its own committed transaction. It sets updated_at to -1 on cue folders so
			// the processCues query selects them again, and resets tag columns and tag_status to 0
			// on every file so readTags rescans them all.
			if(eraseTags) {
				Log.w(TAG, "erasing tag info");
				db.beginTransactionNonExclusive();
				try {
					ContentValues cv = new ContentValues();

					cv.clear();
					cv.put("updated_at", -1L);
					p.update(libraryUris.folders.getContentUri(), cv, "is_cue>=1", null);

					cv.clear();
					cv.putNull("title_tag");
					cv.putNull("album_tag");
					cv.putNull("artist_tag");
					cv.putNull("wave");
					cv.put("tag_status", 0);
					p.update(libraryUris.files.getContentUri(), cv, null, null);

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			readTags(p);
			sendProgress(90);

			processCues(p);

			// The deletions, playlist work and count fix share one transaction; if anything
			// throws, the finally block ends it without success and none of these changes remain.
			if(!db.inTransaction()) db.beginTransactionNonExclusive();

			// For example, minDuration 30000 deletes non-cue rows whose duration is 1 to 29999;
			// rows with duration 0 (unknown) are kept.
			if(minDuration >= 0) {
				deletedMinTracks = db.delete("folder_files", "cue_folder_id IS NULL AND duration>0 AND duration<" + minDuration, null);
			} else {
				deletedMinTracks = 0;
			}
			
			// Delete abandoned cue tracks and cue tracks with duplicate track numbers
			removedFileCount = (eraseTags ? db.delete("folder_files", ("updated_at<" + scanTimeSec + " AND folder_id IN (SELECT _id FROM folders WHERE is_cue>=1)"), null) : 0)
			                 +
			                 db.delete("folder_files", ("folder_id IN (SELECT _id FROM folders WHERE is_cue>=1) AND "
					                 + "EXISTS(SELECT 1 FROM folder_files AS t2 WHERE t2.folder_id=folder_files.folder_id AND "
					                 + "t2.track_number=folder_files.track_number AND folder_files._id > t2._id)")
			                 , null);

			// Process playlists after the cue tracks are stored
			processPlaylists(db);

			// Runs after all deletions so the stored counts reflect the final rows.
			RestLibrary.fixDatabaseCounts(db);

			if(db.inTransaction()) db.setTransactionSuccessful();

			sendProgress(95);
		} catch(Throwable ex) {
			Log.e(TAG, "failed processFiles", ex);
		} finally {
			// Cleanup runs even after an exception, so every compiled statement, the native
			// matcher and the cache are released and embedCues starts empty on the next scan.
			if(db.inTransaction()) db.endTransaction();
			db.execSQL("PRAGMA synchronous=1");
			fileTagProcessor.updateStatement.close();
			cueTrackWriter.close();
			nativeGenreMatcher.release();
			findFileForCueStatement.close();
			folderFileNameStatement.close();
			findFileByPathStatement.close();
			durationStatement.close();
			metaStatement.close();
			deleteFolderStatement.close();
			categoryBatchCache.close();

			embedCues.clear();
		}

		if(!ScanDispatcherService.shutdownRequested) {
			Log.w(TAG, "Scan in " + (System.currentTimeMillis() - workStartTime) + "ms fast=" + fastScan);
		}
	}

	/**
	 * Each playlist row that has a file path is handled once. A missing file deletes the row; a
	 * file newer than the stored mtime has its entries rebuilt. Errors in one playlist are logged
	 * and the loop moves on, and the processor and its statements are created only when at least
	 * one row exists.
	 */
	private static void processPlaylists(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT _id, mtime, playlist_path FROM playlists WHERE playlist_path IS NOT NULL", null);
		if(c != null) {
			try {
				if(c.getCount() > 0) {
					final PlaylistProcessor playlistProcessor = new PlaylistProcessor(db);
					while(c.moveToNext()) {
						final String id = c.getString(0);
						int mtime = c.getInt(1);
						final String path = c.getString(2);

						if (id != null && path != null) {
							final SQLiteDatabase playlistDb = playlistProcessor.database;
							if (!TextUtils.isEmpty(path)) {
								try {
									final File file = new File(path);
									// lastModified returns 0 for a file that does not exist, which
									// is how the deletion below is triggered; the value is cut to
									// seconds, so 5123 ms becomes 5.
									final int fileMtime = (int) (file.lastModified() / 1000);
									if (fileMtime == 0) {
										Log.e("PlaylistProcessor", "parseIfNeeded REMOVING as no file=" + file);
										playlistDb.execSQL("DELETE FROM playlists WHERE _id=?", new String[]{id});
										continue;
									}
									// Parse again only if the playlist file changed
									if (fileMtime > mtime) {
										playlistProcessor.deleteEntriesStatement.bindString(1, id);
										playlistProcessor.deleteEntriesStatement.execute();
										// Lower-cased with Locale.ROOT so that an upper-case
										// extension such as M3U8 still matches a case.
										final String ext = DataUtils.getExtensionWithoutDot(file.getName()).toLowerCase(Locale.ROOT);
										// Counters are reset for each playlist.
										playlistProcessor.addedCount = 0;
										playlistProcessor.failedCount = 0;
										final String dirPath = DataUtils.getDirectoryPart(file.getAbsolutePath());
										switch (ext) {
											case "m3u8":
												playlistProcessor.importM3u(dirPath, file, id, true);
												break;
											case "m3u":
												playlistProcessor.importM3u(dirPath, file, id, false);
												break;
											case "pls":
												playlistProcessor.importPls(dirPath, file, id);
												break;
											case "wpl":
												playlistProcessor.importXspf(dirPath, file, id);
												break;
											default:
												Log.e("PlaylistProcessor", "parsePlaylistFileLocked invalid playlist ext=" + ext + " for=" + file);
												break;
										}
										// The mtime is stored even for an unknown extension, so
										// that file is not parsed again until it changes.
										playlistProcessor.updateMtimeStatement.bindLong(1, fileMtime);
										playlistProcessor.updateMtimeStatement.bindString(2, id);
										playlistProcessor.updateMtimeStatement.execute();
									}
								} catch (Exception e) {
									Log.e("PlaylistProcessor", "", e);
								}
							}
						}
					}
					playlistProcessor.insertEntryStatement.close();
					playlistProcessor.findFileByPathStatement.close();
					playlistProcessor.deleteEntriesStatement.close();
					playlistProcessor.updateMtimeStatement.close();
					playlistProcessor.findFileByNameStatement.close();
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Selects cue folders that have no files or were reset to updated_at -1. Each one's .cue file
	 * is parsed, matched and saved, and when eraseTags is set, a folder with no saved tracks is
	 * deleted. Embedded cue sheets left in embedCues are then handled the same way, followed by
	 * one final flush.
	 */
	private void processCues(RestProvider p) {
		final long cuesStartTime = System.nanoTime();
		commitTimeNanos = 0;
		cueParseTimeNanos = 0;
		cueVerifyTimeNanos = 0;
		cueSaveTimeNanos = 0;
		cueDeleteTimeNanos = 0;
		fileExtChecks = 0;
		// The sixth column is the parent folder's thumb, read through a subquery.
		Cursor c = p.rawQueryWithArgs(
			"SELECT _id, path, name, dir_modified_at, parent_id,"
			+ " (select thumb from folders as folders2 where folders2._id=folders.parent_id)"
			+ " FROM folders WHERE is_cue=1 AND (num_files=0 OR updated_at=-1)" , null);
		if(c != null) {
			try {
				String path;
				long folderId;
				FolderRecord cueFolder;
				StringBuilder builder = pathBuilder;
				CueSheet sheet;
				boolean saved;
				while(c.moveToNext()) {
					folderId = c.getLong(0);
					path = c.getString(1);
					String cueFileName = c.getString(2);
					int modifiedAt = c.getInt(3);
					long parentFolderId = c.getLong(4);
					String thumb = c.getString(5);
						
					// The folder path is expected to end with a slash. lenWithSlash marks the
					// directory prefix so matchCueTracks can cut the builder back to it: path
					// "/music/a/" gives 9, and "/music/a/x.cue" can be cut back to "/music/a/".
					builder.setLength(0);
					builder.append(path);
					int lenWithSlash = builder.length();
					builder.append(cueFileName);
					String cueFilePath = builder.toString();

					cueFolder = new FolderRecord(false);
					// Carrying the existing virtual folder id makes saveCueTracks use
					// findFileForCueStatement.
					cueFolder.setVirtualFolderId(folderId);
					cueFolder.thumb = thumb;

					saved = false;
					sheet = parseCueFile(cueFilePath);

					if(sheet != null && matchCueTracks(false, sheet, lenWithSlash, cueFilePath, builder, parentFolderId)) {
						int tracksSavedCount = saveCueTracks(false, modifiedAt, sheet, path, cueFolder);
						saved = tracksSavedCount > 0;
					}
					
					if(!saved && eraseTags) {
						long t = System.nanoTime();
						deleteFolderStatement.bindLong(1, cueFolder.virtualFolderId);
						deleteFolderStatement.executeUpdateDelete();
						cueDeleteTimeNanos += System.nanoTime() - t;
					}
				}
			} finally {
				c.close();
			}

			final long standaloneCuesTime = System.nanoTime() - cuesStartTime;

			final long processEmbedCuesTimeStart = System.nanoTime();
			// Only embedded sheets whose audio file had no standalone .cue match remain here,
			// because saveCueTracks removed the others during the loop above.
			for (Iterator iterator = embedCues.entrySet().iterator(); iterator.hasNext(); ) {
				final Map.Entry entry = (Map.Entry)iterator.next();
				final FileRecord embedCue = (FileRecord)entry.getValue();
				final FolderRecord folder = embedCue.parent;
				int savedTracksCount = 0;
				CueSheet sheet = parseCueText(embedCue.name);
				if(sheet != null) {
					sheet.path = embedCue.path;
					pathBuilder.setLength(0);
					pathBuilder.append(embedCue.parent.dirPath);
					int lenWithSlash = pathBuilder.length();
					// parentFolderId 0 is passed because embed mode never binds the folder
					// parameter.
					if(matchCueTracks(true, sheet, lenWithSlash, embedCue.path, pathBuilder, 0)) {
						// folder.fileCount holds the audio file's creation time, so it becomes the
						// tracks' modifiedAt.
						savedTracksCount = saveCueTracks(true, folder.fileCount, sheet, folder.dirPath, folder);
					}
				}
					
				if(savedTracksCount == 0) {
					if(eraseTags) {
						deleteFolderStatement.bindLong(1, folder.virtualFolderId);
						deleteFolderStatement.executeUpdateDelete();
					}
				}
			}
			// Thread CPU time rather than wall time is added to commitTimeNanos.
			long t = Debug.threadCpuTimeNanos();
			savedCueTracks += cueTrackWriter.flush(false);
			commitTimeNanos += (Debug.threadCpuTimeNanos() - t);

			final long cueEmbedTime = System.nanoTime() - processEmbedCuesTimeStart;
			Log.w(TAG, "processCues in " + ((standaloneCuesTime + cueEmbedTime) / 1000000L) + "ms"
			                         + ", commit only time=" + (commitTimeNanos / 1000000L) + "ms"
			                         + " cueParseTime=" + (cueParseTimeNanos / 1000000L) + "ms"
			                         + " cueVerifyTime=" + (cueVerifyTimeNanos / 1000000L) + "ms"
			                         + " fileExtChecks=" + fileExtChecks + " cueSaveTime=" + (cueSaveTimeNanos / 1000000L) + "ms"
			                         + " cueDeleteTime=" + (cueDeleteTimeNanos / 1000000L) + "ms"
			                         + " standaloneCuesTime=" + (standaloneCuesTime / 1000000L) + "ms"
			                         + " embedCuesTime=" + (cueEmbedTime / 1000000L) + "ms"
			);
		}
	}

	/**
	 * Created lazily and kept for the whole scan, using the default charset.
	 */
	private CueParser getCueParser() {
		if(cueParser == null) {
			cueParser = new CueParser();
			cueParser.charset = Charsets.getDefaultCharset();
		}
		return cueParser;
	}

	/**
	 * The stream goes through UnicodeBomReader with the default charset as fallback. Any Throwable
	 * is logged and returns null, the stream is closed in every case, and the parse time is added
	 * to cueParseTimeNanos.
	 */
	private CueSheet parseCueFile(String path) {
		final long start = System.nanoTime();
		CueSheet res = null;
		try {
			InputStream in = new FileInputStream(path);
			try {
				UnicodeBomReader bom = new UnicodeBomReader(in, Charsets.getDefaultCharset());
				res = getCueParser().parse(bom);
			} finally {
				in.close();
			}
		} catch(Throwable ex) {
			Log.e(TAG, "Failed to parse cue=" + path, ex);
		}

		if(res != null) {
			res.path = path;
		}
		cueParseTimeNanos += System.nanoTime() - start;
		return res;
	}

	/**
	 * Returns null when parsing the embedded text throws.
	 */
	private CueSheet parseCueText(String text) {
		CueSheet res = null;

		try {
			res = getCueParser().parseText(text);
		} catch(Throwable ex) {
			Log.e(TAG, "Failed to parse cue=" + text, ex);
		}

		return res;
	}


	/**
	 * Resolves each FILE entry that has a name and tracks to an audio file, setting matched,
	 * fullName, categoryId and resolvedName on it. It returns true when at least one entry
	 * matched. In embed mode the embedding audio file itself is the match, whatever the FILE name
	 * says.
	 */
	private boolean matchCueTracks(boolean isEmbed, CueSheet sheet, int cueFileDirLen, String cueFilePath, StringBuilder builder, long parentFolderId) {
		final long start = System.nanoTime();
		boolean success = false;
		int matchedCount = 0;
		List<CueFile> files = sheet.files;
		if(files.size() == 0) {
			success = false;
		} else {
			String fileName;
			String matchedFileName;
			String normalizedName;
			List<CueTrack> tracks;
			String fullName;
			int extIndex;
			SQLiteStatement findNameStatement = folderFileNameStatement;
			if(!isEmbed) {
				// Parameter 1 stays bound for the whole loop; only parameter 2 is rebound for each
				// entry.
				findNameStatement.bindLong(1, parentFolderId);
			}
			for (CueFile file : files) {
				// File name from the FILE entry
				fileName = DataUtils.getFileName(file.name);
				matchedFileName = null;
				if(fileName == null || fileName.length() == 0) {
					continue;
				}

				tracks = file.tracks;
				if (tracks.size() <= 0) {
					continue;
				}

				if(isEmbed) {
					extIndex = nativeGenreMatcher.getExt(cueFilePath);
					matchedFileName = DataUtils.getFileName(cueFilePath);
					fullName = cueFilePath;
				} else {
					builder.setLength(cueFileDirLen);
					builder.append(fileName);

					fullName = builder.toString();

					extIndex = nativeGenreMatcher.getExt(fileName);

					if(extIndex >= 0 && extIndex < AudioExtensions.AUDIO_EXTENSIONS.length) {
						// Check that the file exists in the folder
						findNameStatement.bindString(2, RestLibrary.escapeLike(fileName));
						matchedFileName = null;
						try {
							matchedFileName = findNameStatement.simpleQueryForString();
						} catch(SQLiteDoneException ignored) {}
						// A named audio file that is not in the folder falls through to the
						// extension-agnostic search below.
						if(matchedFileName == null) {
							extIndex = -1;
							matchedFileName = fileName;
						}
					} else {
						matchedFileName = fileName;
					}

					// For example, FILE "disc.wav" is missing but "disc.flac" exists: the pattern
					// "disc.%" finds it, so resolvedName becomes "disc.flac" and categoryId takes
					// the flac index. fullName still holds the path built from the FILE name.
					if(extIndex < 0 || extIndex >= AudioExtensions.AUDIO_EXTENSIONS.length) {
						// Look into db for files like fileName.*
						normalizedName = DataUtils.getNameWithoutExtension(Utils.assertNonNull(matchedFileName));
						matchedFileName = normalizedName;
						findNameStatement.bindString(2, RestLibrary.escapeLike(normalizedName) + ".%");
						String foundName = null;
						try {
							foundName = findNameStatement.simpleQueryForString();
						} catch(SQLiteDoneException ignored) {}
						if(!Utils.isNullOrEmpty(foundName)) {
							extIndex = nativeGenreMatcher.getExt(foundName);
							matchedFileName = foundName;
						} else {
							extIndex = -1;
						}
					}
				}

				if(isEmbed || (extIndex >= 0 && extIndex < AudioExtensions.AUDIO_EXTENSIONS.length)) {
					file.matched = true;
					file.fullName = fullName;
					file.categoryId = extIndex;
					file.resolvedName = matchedFileName;
					++matchedCount;
				}
			}
			cueVerifyTimeNanos += System.nanoTime() - start;
			success = matchedCount != 0;
		}
		return success;
	}

	/**
	 * For each matched FILE entry it finds the source file row and its meta, works out each
	 * track's start and duration, and queues cue tracks in cueTrackWriter. It then records a
	 * CueFileRef and flushes. The return value is the number of source files that produced at
	 * least one track.
	 */
	private int saveCueTracks(boolean isEmbed, int cueParentFolderModifiedAt, CueSheet sheet, String dirPath, FolderRecord cueFolder) {
		final long start = System.nanoTime();
		int fileCount = 0;
		CueFile cueFile;
		long soureFileId;
		int trackNumber;
		List<CueTrack> tracks;
		CueTrack track;
		CueTrack nextTrack;
		int startIndex;
		int duration;
		List<CueIndex> trackIndexes;
		int startMs;
		int nextNumber;
		int tracksCount;
		CueIndex index;
		for (Iterator iterFiles = sheet.files.iterator(); iterFiles.hasNext();) {
			cueFile = (CueFile) iterFiles.next();

			if(!cueFile.matched) {
				continue;
			}

			tracks = cueFile.tracks;

			tracksCount = tracks.size();
			if(tracksCount == 0) {
				continue;
			}

			// A cue folder that already has an id limits the lookup to files it may own; otherwise
			// the plain path lookup is used, and the bind positions shift by one.
			SQLiteStatement fileIdStatement = cueFolder.virtualFolderId != 0 ? findFileForCueStatement : findFileByPathStatement;
			startIndex = 1;
			if(cueFolder.virtualFolderId != 0) {
				fileIdStatement.bindLong(startIndex++, cueFolder.virtualFolderId);
			}
			fileIdStatement.bindString(startIndex++, dirPath);
			fileIdStatement.bindString(startIndex++, cueFile.resolvedName);

			final String fileMeta;
			try {
				soureFileId = fileIdStatement.simpleQueryForLong();

				metaStatement.bindLong(1, soureFileId);

				fileMeta = metaStatement.simpleQueryForString();
			} catch(SQLiteDoneException ignored) {
				break; // consider the rest of the files not present too
			}

			// Lower-cased to match the embedCues key format; a standalone match removes the
			// embedded entry so that the .cue file wins.
			String embedlessCueFileName = (isEmbed ? cueFile.fullName : dirPath + cueFile.resolvedName).toLowerCase(Locale.ROOT);
			FileRecord cue = (FileRecord)embedCues.get(embedlessCueFileName);
			int durationOfFile = 0;
			if(!isEmbed) {
				if(cue != null) {
					Log.w(TAG, "saveCueTracks ignoring embed cue for file "
					           + embedlessCueFileName
					           + " as valid .cue file exists");
					embedCues.remove(embedlessCueFileName);
				}
				durationStatement.bindLong(1, soureFileId);
				durationOfFile = (int)durationStatement.simpleQueryForLong();
			} else {
				if(cue == null) {
					Log.e(TAG, "saveCueTracks no embed cue found for=" + embedlessCueFileName);
				} else {
					// For embedded sheets, depth holds the file duration taken from the tag
					// reader.
					durationOfFile = cue.depth;
				}
			}

			int savedTracksCount = 0;
			int j, i;
			for (i = 0; i < tracksCount; i++) {
				track = (CueTrack) tracks.get(i);

				if(track.indexes.size() == 0) {
					continue;
				}

				// The track's start is the value the duration is measured from.
				trackNumber = track.getStartMs();
				nextNumber = -1;
				nextTrack = null;
				// The end is the start of the next track that has indexes. If later tracks exist
				// but none has indexes, nextNumber stays -1 and the track is skipped.
				for (j = i + 1; j < tracksCount; j++) {
					nextTrack = (CueTrack) tracks.get(j);
					if(nextTrack.indexes.size() > 0) {
						nextNumber = nextTrack.getStartMs();
						break;
					}
				}
				// For the last track the end is the file duration: a start of 400000 with a
				// duration of 420000 gives 20000, while a duration of 0 gives a negative value
				// that is skipped below.
				if(nextTrack == null) {
					// last track in the file
					nextNumber = durationOfFile;
				}
				if(nextNumber == -1) {
					continue;
				}

				duration = nextNumber - trackNumber;
				if(duration <= 0) {
					continue;
				}

				trackIndexes = track.indexes;

				index = (CueIndex) trackIndexes.get(0);

				// The first index's offset is used unless there are several indexes and the first
				// has frames equal to 0, in which case the second index's offset is taken.
				startMs = (trackIndexes.size() == 1 || index.frames != 0) ? index.getOffsetMs() : ((CueIndex) trackIndexes.get(1)).getOffsetMs();

				String performer = track.getPerformer();
				{
					FileBatchWriter btw = cueTrackWriter;
					FileBatchWriter.PendingFile f = (FileBatchWriter.PendingFile) btw.pendingFiles.obtain();
					if (f != null) {
						f.sourceFileId = soureFileId;
						f.cueFolder = cueFolder;
						f.name = cueFile.resolvedName;
						f.fileType = cueFile.categoryId;
						f.trackNumber = track.number;
						String title = track.getTitle();
						// An empty title becomes "Track " plus the track number, such as "Track
						// 3".
						f.tagTitle = Utils.isNullOrEmpty(title) ? "Track " + f.trackNumber : title;
						f.modifiedAt = cueParentFolderModifiedAt;
						f.offsetMs = startMs;
						f.artistName = Utils.isNullOrEmpty(performer) ? sheet.getPerformer() : performer;
						f.albumArtistName = sheet.getPerformer();
						f.albumName = sheet.getTitle();
						f.title = sheet.albumTitle;
						// When the sheet has no album title, it is read from the source file row,
						// with defaultTitle as the fallback, and stored on the sheet. Later tracks
						// then skip the query, and the reference check also stops it when the
						// stored value is defaultTitle itself.
						if (Utils.isNullOrEmpty(f.title) && f.title != btw.defaultTitle)
						// When title is null, use original file title
						{
							btw.genreNamesSelect.bindLong(1, soureFileId);
							try {
								f.title = btw.genreNamesSelect.simpleQueryForString();
							} catch (Throwable ex) {
								Log.e("CueBatchProcessor", "", ex);
							}
							if (Utils.isNullOrEmpty(f.title)) {
								f.title = btw.defaultTitle;
							}
							// Update title for next tracks from same CUE
							sheet.albumTitle = f.title;
						}
						f.duration = duration;
						// Takes the sheet's rate if positive, else the folder year, else the fixed
						// value 10000.
						if (sheet.rate > 0) {
							f.composerId = sheet.rate;
						} else if (cueFolder.year > 0) {
							f.composerId = cueFolder.year;
						} else {
							f.composerId = 10000;
						}

						StringBuilder sb = btw.pathBuilder;
						sb.setLength(0);
						// The track's meta is derived from the source file's meta, shortened to
						// include the track duration.
						TrackMeta.Formatter.appendDetailsShort(sb, fileMeta, btw.folderId, f.duration);
						f.meta = sb.toString();
					}
				}

				// Flushes early when the pool is full, so queued tracks are written before more
				// are obtained.
				if (cueTrackWriter.pendingFiles.isFull()) {
					final long t = Debug.threadCpuTimeNanos();
					savedCueTracks += cueTrackWriter.flush(true);
					commitTimeNanos += (Debug.threadCpuTimeNanos() - t);
				}

				++savedTracksCount;
			}
			if(savedTracksCount > 0) {
				FileBatchWriter btw = cueTrackWriter;
				// Records the source file with the saved track count in its action field.
				FileBatchWriter.CueFileRef ref = new FileBatchWriter.CueFileRef();
				ref.fileId = soureFileId;
				ref.cueFolder = cueFolder;
				ref.action = savedTracksCount;
				btw.pendingCueFiles.add(ref);

				++fileCount;
			}
		}

		// Flushes once per sheet, so its tracks are written before the next folder is handled.
		savedCueTracks += cueTrackWriter.flush(true);

		cueSaveTimeNanos += System.nanoTime() - start;
		return fileCount;
	}

	/** Reads tags of the files not scanned yet and collects their embedded cue sheets */
	private void readTags(RestProvider p) {
		// At most two passes read up to 10002 pending rows each, scan every file with TagReader,
		// queue tag updates in fileTagProcessor and flush them when the batch fills and after each
		// pass. Embedded cue sheets are collected into embedCues as files are read.
		final long startWork = System.currentTimeMillis();
		tagTimeNanos = 0;
		commitTimeNanos = 0;

		sendProgress(0);
		final long start = System.currentTimeMillis();
		final TagReader reader = new TagReader(service.getApplicationContext());
		try {
			// The total drives the progress steps and the final mismatch log.
			final Cursor c1 = p.rawQueryWithArgs("SELECT COUNT(folder_files._id) "
					+ " FROM folder_files INNER JOIN folders ON folders._id=folder_files.folder_id "
					+ " WHERE tag_status=0 AND is_cue=0 ORDER BY folder_files._id", null);
			if (c1 == null) {
				Log.e(TAG, "can't count c==null");
				return;
			}
			int totalFilesCount = 0;
			try {
				c1.moveToNext();
				totalFilesCount = c1.getInt(0);
			} catch (Throwable ex) {
				Log.e(TAG, "", ex);
				return;
			} finally {
				c1.close();
			}

			// For example, 2000 files gives 100, so every 100 files sends step k as round(k *
			// 4.5), reaching 90 after 20 steps. With fewer than 20 files it is 0, and progress,
			// which is at least 1 when compared, never triggers an update.
			final int progressToFilesCount = totalFilesCount / 20; // 5% of total
			String sql = "SELECT folder_files._id, folders.path||folder_files.name, "
					+ "folder_files.file_type, folder_files.name_without_number, folder_files.track_number "
					+ " FROM folder_files "
					+ " INNER JOIN folders ON folders._id=folder_files.folder_id "
					+ " WHERE tag_status=0 AND is_cue=0";

			// The query takes rows that still have tag_status 0, capped at 10002 rows per pass.
			final int selectLimit = 10000;
			sql += " LIMIT " + (selectLimit + 2);

			final String logTag = "LibraryScanner";
			int filesProcessed = 0;
			int progress = 0;
			int progressSteps = 0;
			int rowsRead;
			String filepath;
			boolean processed;
			boolean hadUnprocessed = false;
			long t;
			String cueSheetText;
			int passes = 2;
			FileRecord cueEntry;
			for (int pass = 0; ; ++pass) {
				if (pass != 0) Log.w(logTag, "one more scan pass");
				final Cursor cursor = p.rawQueryWithArgs(sql, null);
				if (cursor == null) {
					return;
				}
				try {
					rowsRead = cursor.getCount();
					if (rowsRead > 0) {
						while (cursor.moveToNext()) {
							long fileId = cursor.getLong(0);
							filepath = Utils.emptyIfNull(cursor.getString(1));
							int ext = cursor.getInt(2);

							String defaultTitle = cursor.getString(3);
							int trackNumber = cursor.getInt(4);

							t = Debug.threadCpuTimeNanos();
							// A negative result is an error code; otherwise bit 1 means tags, bit
							// 2 means a technical duration and bit 4 means album art, as the
							// checks below read it.
							int res = reader.scanFile(filepath, null, true, ext, 303);

							processed = true;
							// Out of memory on the first pass leaves the file unprocessed and
							// forces a second pass; on the second pass it is treated like any
							// other failure.
							if (res == -12) {// ENOMEM
								Log.w(logTag, "ENOMEM for file=" + filepath);
								if (0 == pass) {    // Retry on the next pass
									processed = false;
								}
							}
							if (processed) {
								if (res < 0) {
									// Continue as a file without tags
									Log.e(logTag, "failed to scan=" + filepath + " res=" + res);
									res = 0;
								}

								tagTimeNanos += (Debug.threadCpuTimeNanos() - t);

								TagAndMeta tm = reader.tagAndMeta;
								FileTagBatchProcessor.FileTagUpdate cmd = (FileTagBatchProcessor.FileTagUpdate) fileTagProcessor.batch.obtain();
								// When the pool gives no command, the file's update is lost for
								// this pass but the file still counts as processed.
								if (null == cmd) {
									Log.e("FileTagBatchProcessor", "batch == null");
								} else {
									cmd.id = fileId;

									if ((res & 1) != 0) { // Has tags
										cmd.artistTag = tm.artist;
										cmd.albumArtistTag = tm.albumArtist;
										cmd.albumTag = tm.album;
										cmd.titleTag = tm.title;
										cmd.trackTag = tm.track;
										cmd.genreTag = tm.genre;
										cmd.composerTag = tm.composer;
										cmd.year = tm.getNormalizedYear();
									} else {
										// Files without tags get null text fields and the fixed
										// value 10000 for year and track.
										cmd.composerTag = null;
										cmd.genreTag = null;
										cmd.titleTag = null;
										cmd.albumTag = null;
										cmd.albumArtistTag = null;
										cmd.artistTag = null;
										cmd.year = 10000;
										cmd.trackTag = 10000;
									}

									StringBuilder sb = fileTagProcessor.builder;
									sb.setLength(0);
									if ((res & 2) != 0) // Has tech duration?
									{
										cmd.durationMs = tm.durationMS;
										TrackMeta.Formatter.appendDetailsLong(sb, fileTagProcessor.unknownArtist, fileTagProcessor.unknownTitle,
												ext, tm.codec, tm.durationMS, tm.sampleRate, tm.bitsPerSample);
									} else // Default/unknown duration
									{
										cmd.durationMs = 0;
										TrackMeta.Formatter.appendDetailsLong(sb, fileTagProcessor.unknownArtist, fileTagProcessor.unknownTitle,
												ext, null, 0, 0, 0);
									}

									cmd.meta = sb.toString();

									// Has album art
									if ((res & 4) != 0) {
										cmd.aaStatus = 1;
									} else {
										cmd.aaStatus = 0;
									}
									if (TextUtils.isEmpty(cmd.titleTag)) {
										cmd.titleTag = defaultTitle; // fall back to the name without number
									}
									// A missing tag track number falls back to the number the
									// query returned, when it is positive.
									if (cmd.trackTag == 0) {
										if (trackNumber > 0) cmd.trackTag = trackNumber;
									}
								}

								if (fileTagProcessor.batch.isFull()) {
									t = Debug.threadCpuTimeNanos();
									committedFiles += fileTagProcessor.flushBatch();
									commitTimeNanos += (Debug.threadCpuTimeNanos() - t);
								}

								// The folder data is read now so processCues can handle the sheet
								// without another tag read. FileRecord fields are reused: name
								// holds the cue text, path the audio path and depth the duration.
								cueSheetText = reader.tagAndMeta.cueSheet;
								if (!TextUtils.isEmpty(cueSheetText)) {
									final Cursor c = p.rawQueryWithArgs(
										"SELECT folder_files.folder_id, folders.path, folder_files.name, folder_files.file_created_at, rtrim(folders.parent_name, '/')||'/'||folders.name, "
										+ " folders.thumb "
										+ " FROM folder_files"
										+ " INNER JOIN folders ON folders._id=folder_files.folder_id "
										+ " WHERE folder_files._id=?", new String[]{Long.toString(fileId)});
									if (c != null) {
										try {
											if (c.moveToNext()) {
												cueEntry = new FileRecord();
												cueEntry.name = cueSheetText;
												cueEntry.path = filepath;
												// duration of the file
												cueEntry.depth = reader.tagAndMeta.durationMS;
												cueEntry.parent = new FolderRecord(true);
												cueEntry.parent.year = reader.tagAndMeta.getNormalizedYear();
												cueEntry.parent.parentFolderId = c.getLong(0);
												// A trailing slash is needed because processCues
												// measures lenWithSlash from this path.
												cueEntry.parent.dirPath = DataUtils.withTrailingSlash(c.getString(1));
												cueEntry.parent.name = c.getString(2);
												// file creation time, used as the modification time of the cue tracks
												cueEntry.parent.fileCount = c.getInt(3);
												// Parent name with trailing slashes trimmed, then
												// "/" and the folder name.
												cueEntry.parent.parentName = c.getString(4);
												cueEntry.parent.thumb = c.getString(5);

												embedCues.put(filepath.toLowerCase(Locale.ROOT), cueEntry);
											}
										} finally {
											c.close();
										}
									}
								}
							}

							if (processed) {
								++filesProcessed;
								++progress;
								if (progress == progressToFilesCount) {
									progress = 0;
									++progressSteps;
									sendProgress((int) (progressSteps * 4.5f + 0.5f));
								}
							} else {
								hadUnprocessed = true;
							}
						}

						// Writes whatever the pass left in the batch.
						t = Debug.threadCpuTimeNanos();
						committedFiles += fileTagProcessor.flushBatch();
						commitTimeNanos += (Debug.threadCpuTimeNanos() - t);
					}
				} finally {
					cursor.close();
				}
				// Stops when nothing was read, or when nothing was deferred and the pass hit no
				// cap. Otherwise passes drops from 2 to 1 and the query runs once more; after the
				// second pass it reaches 0 and the loop ends.
				if (rowsRead <= 0 || ((!hadUnprocessed) && (rowsRead < selectLimit + 2))) {
					break;
				}
				--passes;
				if (passes <= 0) {
					break;
				}
			}

			if(filesProcessed != totalFilesCount) Log.e(TAG, "filesProcessed=" + filesProcessed + " != totalFilesCount=" + totalFilesCount);
			final long mTsEnd = System.currentTimeMillis();
			if(totalFilesCount > 0) {
				final long msSpent = mTsEnd - start;
				// Rate with one decimal: 500 files in 2000 ms gives 0.25 * 10000 = 2500, rounded
				// and divided by 10, so 250.0 files per second.
				Log.w(TAG, "Scanned and committed tags in " + msSpent
					+ "ms, files per sec " + Math.round(1.f * totalFilesCount / msSpent * 10000f)/10f
					+ ", " + (1.f * msSpent / totalFilesCount) + "ms per file");
			}

			// A pending playlist import runs once, and the flag is then cleared.
			if(Application.playlistImportPending) {
				final int playlistsRes[] = PlaylistsImportTask.importPlaylists(service, libraryUris, true);
				if(playlistsRes != null && playlistsRes[0] > 0) {
					Log.w(TAG, "Imported playlists=" + playlistsRes[0]);
				}

				Application.playlistImportPending = false;
			}

			final long workEndTime = System.currentTimeMillis();
			Log.w(TAG, "Processed files in " + (workEndTime - startWork) + "ms, files=" + totalFilesCount + " had unprocessed files=" + hadUnprocessed);
		} finally {
			// The reader is closed on every exit path, including the early returns above.
			reader.close();
		}
	}
}
