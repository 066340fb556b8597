/*
 * Keeps track of what the player is playing. It resolves a library or external uri into a category
 * list cursor (mCatCursor) and a files list cursor (mFilesCursor); the current row of the files
 * cursor is the playing track, and a TrackEntry snapshot is built from it. Navigation methods move
 * these cursors and pass their result code through updateCurrentTrack, which refreshes
 * mCurrentTrack only on positive codes. Shuffle and repeat modes, a pending play queue and a raw
 * file mode for files outside the library change how lists are loaded and what happens at list
 * ends. The list position is saved to shared preferences by storeNP and restored by restoreNP.
 * postCreate must run before navigation because it compiles the SQL statements, and release closes
 * them along with the cursors.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.TagAndMeta;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.KeepClassMemberNames;

// Manages the "now playing" list: files and category cursors, shuffle, repeat, queue and raw files.
@KeepClassMemberNames
public final class RestNowPlayingManager
{
    // region <Constants>
    @NonNull
    private static final AtomicInteger sNPSerialCounterAtomic = new AtomicInteger(1);

    /**
     * Static counter shared by every instance. Each TrackEntry built here takes the next value
     * through getAndIncrement, so entries get distinct serials even while the now-playing serial
     * stays the same.
     */
    @NonNull
    protected static final AtomicInteger mNextTrackSerial = new AtomicInteger(1);

    // endregion

    // region <private vars>
    private final Context mContext;
    /**
     * Obtained from the passed context in the constructor. Every cursor here is queried through
     * it, and initSql takes its writable database from it.
     */
    @NonNull
    protected final RestProvider mContentProvider;

    @NonNull
    private final MessageBus mPlayerMsgBus;

    /**
     * Supplies entity lookups (findEntity, getMatchCode) and the content uris for files, raw files
     * and the queue. Its authority decides whether toUri treats a uri as a library uri.
     */
    @NonNull
    private final RestLibrary mRestLibrary;
    /**
     * Holds the position saved by storeNP. Normal lists use the keys id, posHint, uri and shf. The
     * queue uses q_id, q_posHint and q_uri, so saving while in the queue leaves the normal list's
     * entry alone.
     */
    @NonNull
    private final SharedPreferences mNpSharedPrefs;

    /**
     * Created in initSql and cleared in release. scanTrackAsNeeded does nothing while it is null.
     */
    @Nullable
    protected MetaLoader mTrackMetaProcessor;

    /**
     * Category list uri and entity that mCatCursor was loaded from. It starts as the library root
     * source, and the new-category branch of toUriCore replaces it only after a successful files
     * load.
     */
    @NonNull
    private UriEntity mCatUriMatch;

    /**
     * Category list cursor whose current row is the category shown in mFilesCursor. Category
     * navigation moves it, and getNewFilesUriForCatCursor reads columns 0 and 1 from its current
     * row.
     */
    @Nullable
    private Cursor mCatCursor;
    /**
     * Files list cursor. Column 0 is the file id used to load track details; the last column is
     * the id matched against uri ids, position hints and queue entries.
     */
    @Nullable
    private Cursor mFilesCursor;


    /**
     * Entity of the loaded files list. isQueueMode tests it for QueueEntity, and category
     * navigation reuses it to build the files list of the neighbouring category.
     */
    @Nullable
    private RestFilesBase mFilesEntity;


    // Uri actually queried for the files cursor. May differ from mFilesUri, e.g. for the whole library shuffle.
    @Nullable
    private Uri mActualLoadedFilesListUri;

    /**
     * Files uri as requested, after prepareFilesUri. storeNP saves it, and toUriCore compares its
     * path and query to decide whether the loaded list can be kept.
     */
    @Nullable
    private Uri mFilesUri;

    /**
     * Track state handed in by the constructor. getCurrentTrack consumes it on its first
     * successful build, keeping the stored serial if that track matches; raw file mode discards
     * it.
     */
    @Nullable
    private TrackEntry mLastStoredStateTrack;

    /**
     * Name of the neighbouring category, recomputed in loadFilesCursorAndSetState and copied into
     * every TrackEntry. It is null when category navigation is not possible.
     */
    @Nullable
    private String mNextCategoryLabel;
    @Nullable
    private String mPrevCategoryLabel;

    /**
     * Snapshot of the playing track. Null means nothing is playable, which is what hasSomething
     * reports.
     */
    @Nullable
    private TrackEntry mCurrentTrack = null;

    /**
     * Text about the following track. It is reset to null whenever updateCurrentTrack accepts a
     * new track and is recomputed only by setRepeatMode.
     */
    @Nullable
    private String mMetaTrackInfo = null;


    /**
     * Serial of the now-playing list, drawn from the shared static counter. incNPSerial advances
     * it when a list or raw file is loaded or the queue is requeried; forceNPSerial can put back a
     * stored value.
     */
    private int mNPSerialId = sNPSerialCounterAtomic.get();

    /**
     * Reused single-argument array for the id bound into the track details query. Each
     * getCurrentTrackCursor call overwrites it.
     */
    @NonNull
    private final String[] mOneArg = new String[1];

    /**
     * Shared builder used by updateTrackStatsDurationAndLastPos and
     * getNextTrackInfoStringFromCursor. Each use sets its length to zero before appending.
     */
    @NonNull
    private final StringBuilder mStringBuilder = new StringBuilder();

    /**
     * Writable database set by initSql. Methods that assert it non-null need postCreate to have
     * run.
     */
    @Nullable
    private SQLiteDatabase mDb;

    /**
     * Compiled in initSql. It adds one to the play count, sets played_at to the current time and
     * stores the last position for one file id.
     */
    @Nullable
    private SQLiteStatement mUpdateFileStatsSt;

    /**
     * Compiled lazily by getUpdateDurationNoStatsSt; it updates duration, details and position
     * without play statistics.
     */
    @Nullable
    private SQLiteStatement mUpdateDurationSt;

    /**
     * Compiled lazily by getUpdateFileStatsWithDurationSt; it combines the play count update with
     * duration and details.
     */
    @Nullable
    private SQLiteStatement mUpdateFileStatsWithDurationSt;

    /**
     * Compiled lazily by getUpdateJustLastPosSt; it stores only the last position.
     */
    @Nullable
    private SQLiteStatement mUpdateJustLastPosSt;

    /**
     * Compiled in initSql. It counts queue rows whose file was last played before the row was
     * queued.
     */
    @Nullable
    private SQLiteStatement mQueueUnplayedCountSt;

    /**
     * Compiled in initSql. It writes the single raw file row, whose _id is fixed at -2; REPLACE
     * overwrites the previous raw file each time.
     */
    @Nullable
    private SQLiteStatement mRawFileSt;

    /**
     * Shuffle mode in the range 0 to 4, the range extractShuffle accepts. It changes only after a
     * successful load in toUriCore, or directly in setShuffleMode when nothing is playing.
     */
    private int mShuffle = 0;


    /**
     * Repeat mode. In next, 1 wraps or reshuffles the list, 2 lets an automatic advance continue
     * into the next category, and 3 keeps the current track on automatic advance outside the
     * queue.
     */
    private int mRepeat = 0;

    // True while a raw file (not resolved into the library) is playing.
    private boolean mRawFileMode;

    /**
     * Cached details query for one file id. getCurrentTrackCursor requeries it with new arguments
     * rather than opening another cursor, so there is one shared instance.
     */
    @Nullable
    private Cursor mTrackCursor;

    /**
     * True when the queue has unplayed entries that should start. Starting the queue or reaching
     * its end clears it.
     */
    private boolean mHasPendingQueue;

    /**
     * Cached 400-byte buffer and its float view, reused by bytesToFloats for waveforms of exactly
     * 100 floats.
     */
    @Nullable
    private FloatBuffer mDefaultFloatBuffer;

    @Nullable
    private ByteBuffer mDefaultByteBuffer;

    // endregion

    // region <Lifecycle>
    public RestNowPlayingManager(Context context, @NonNull RestLibrary restLibrary, @Nullable TrackEntry lastStoredStateTrack, @NonNull MessageBus playerMsgBus)
    {
        // Keeps the application context, which outlives the context passed in.
        mContext = context.getApplicationContext();
        mRestLibrary = restLibrary;
        final String apiOwner = "__RestProvider";
        // The provider comes from the passed context as a named system service, not from the
        // application context kept above.
        mContentProvider = (RestProvider) UiUtils.assertNonNull(context.getSystemService(apiOwner));
        mNpSharedPrefs = (SharedPreferences) UiUtils.assertNonNull(mContext.getSharedPreferences("NowPlaying", Context.MODE_PRIVATE));
        // Until toUriCore loads a list, the category match points at the library root source.
        mCatUriMatch = restLibrary.rootSource;

        mLastStoredStateTrack = lastStoredStateTrack;
        mPlayerMsgBus = playerMsgBus;
    }

    /**
     * Opens the writable database and compiles the statements used on every play, then creates the
     * tag reader. Three other statements are compiled on first use by the getters below.
     */
    private void initSql()
    {
        mDb = (SQLiteDatabase) UiUtils.assertNonNull(mContentProvider.getWritableDatabase());
        // strftime('%s','now') stores played_at as Unix seconds; the unplayed queue count compares
        // that value with queue.created_at.
        mUpdateFileStatsSt = mDb.compileStatement("UPDATE folder_files SET played_times=played_times+1, played_at=strftime('%s','now'), last_pos=? WHERE _id=?");

        // Bind indexes 1 to 11 map to path, name, name_without_number, title_tag, album_tag,
        // album, artist_tag, artist, duration, file_type and aa_status. The fixed _id of -2
        // matches the fileId of the raw TrackEntry.
        final String sqlRaw = "REPLACE INTO raw_files (_id, track_number, tag_status, wave, path, name, name_without_number, title_tag, album_tag, album, artist_tag, artist, duration, file_type, aa_status)  VALUES (-2, 0, 1, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        mRawFileSt = mDb.compileStatement(sqlRaw);

        // A queue entry counts as unplayed while its file's played_at is older than the entry's
        // created_at, so playing a file after queuing it drops it from the count.
        final String sqlQueue = "SELECT COUNT(*) FROM queue INNER JOIN folder_files ON folder_files._id=queue.folder_file_id WHERE folder_files.played_at < queue.created_at";
        mQueueUnplayedCountSt = mDb.compileStatement(sqlQueue);

        this.mTrackMetaProcessor = new MetaLoader(mContext);
    }

    /**
     * Lazily compiles the update of duration, details and last position that leaves played_times
     * and played_at unchanged. It is chosen for tracks whose pipeline is the recently played or
     * most played list.
     */
    @NonNull
    private SQLiteStatement getUpdateDurationNoStatsSt()
    {
        final SQLiteDatabase db = (SQLiteDatabase) UiUtils.assertNonNull(this.mDb);
        if (mUpdateDurationSt == null)
        {
            mUpdateDurationSt = (SQLiteStatement) UiUtils.assertNonNull(db.compileStatement("UPDATE folder_files SET duration=?, meta=?, last_pos=? WHERE _id=?"));
        }
        return mUpdateDurationSt;
    }

    /**
     * Lazily compiles the update that stores only last_pos. It is used for tracks from the
     * recently or most played lists when the duration did not change.
     */
    @NonNull
    private SQLiteStatement getUpdateJustLastPosSt()
    {
        final SQLiteDatabase db = (SQLiteDatabase) UiUtils.assertNonNull(this.mDb);
        if (mUpdateJustLastPosSt == null)
        {
            mUpdateJustLastPosSt = (SQLiteStatement) UiUtils.assertNonNull(db.compileStatement("UPDATE folder_files SET last_pos=? WHERE _id=?"));
        }
        return mUpdateJustLastPosSt;
    }


    /**
     * Lazily compiles the play statistics update that also stores a corrected duration and details
     * string.
     */
    @NonNull
    private SQLiteStatement getUpdateFileStatsWithDurationSt()
    {
        final SQLiteDatabase db = (SQLiteDatabase) UiUtils.assertNonNull(this.mDb);
        if (mUpdateFileStatsWithDurationSt == null)
        {
            mUpdateFileStatsWithDurationSt = (SQLiteStatement) UiUtils.assertNonNull(db.compileStatement("UPDATE folder_files SET played_times=played_times+1, played_at=strftime('%s','now'), duration=?, meta=?, last_pos=? WHERE _id=?"));
        }
        return mUpdateFileStatsWithDurationSt;
    }

    /**
     * Must be called once after the constructor. It compiles SQL first, because the queue counts
     * and every later database call need mDb.
     */
    public final void postCreate()
    {
        initSql();
        int[] qMetaData = getQueueStats();
        final int qcurrent = qMetaData[0];
        final int qtotal = qMetaData[1];

        // The queue is pending only when it has rows and the first count is below the total. For
        // example 3 of 5 marks it pending, while 5 of 5 does not but still posts the counts.
        this.mHasPendingQueue = qtotal > 0 && qcurrent < qtotal;
        if (qtotal > 0)
        {
            mPlayerMsgBus.postAsync(R.id.playqueue_changed, qcurrent, qtotal, null);
        }
    }

    /**
     * Fills a two-element array through QueueEntity.countQueue. Callers read index 0 as the
     * current count and index 1 as the total.
     */
    private int[] getQueueStats()
    {
        int[] qMetaData = new int[2];
        QueueEntity.countQueue(mContentProvider, qMetaData);

        return qMetaData;
    }

    /**
     * Closes the tag reader, each statement that was compiled, and the cursors through
     * closeNowPlaying. mDb itself is not closed here.
     */
    public final void release()
    {
        if (this.mTrackMetaProcessor != null)
        {
            this.mTrackMetaProcessor.tagReader.close();
            this.mTrackMetaProcessor = null;
        }

        if (this.mUpdateJustLastPosSt != null)
        {
            this.mUpdateJustLastPosSt.close();
        }

        if (this.mUpdateFileStatsWithDurationSt != null)
        {
            this.mUpdateFileStatsWithDurationSt.close();
        }

        if (this.mUpdateFileStatsSt != null)
        {
            this.mUpdateFileStatsSt.close();
        }

        if (this.mRawFileSt != null)
        {
            this.mRawFileSt.close();
        }

        if (this.mQueueUnplayedCountSt != null)
        {
            this.mQueueUnplayedCountSt.close();
        }

        if (this.mUpdateDurationSt != null)
        {
            this.mUpdateDurationSt.close();
        }

        closeNowPlaying();
    }
    // endregion

    // region <PublicTrack>
    public final boolean hasSomething()
    {
        return (mCurrentTrack != null);
    }

    @Nullable
    public final String getMayBeUpdatedMetaTrackInfo()
    {
        return mMetaTrackInfo;
    }

    // Returns: whether the current track has changed
    public final boolean setShuffleMode(int shuffleMode, boolean updateCurrentTrack)
    {
        // Same mode: nothing is reloaded and false is returned.
        if (shuffleMode == mShuffle)
        {
            return false;
        }

        // Uri used to reload the current track under the new mode. It stays null when nothing is
        // playing.
        Uri.Builder trackUriBuilder = null;

        final TrackEntry currentTrack = mCurrentTrack;

        if (currentTrack != null)
        {
            // When leaving the whole library shuffle, try to resolve the current track within the current category
            boolean jumpingNextCat = mShuffle == 1 && mCatUriMatch.entity instanceof LibraryEntity.CategoryEntity && !isQueueMode();


            // When leaving mode 1 inside a category list, the track's entry in that category is
            // looked up by getQueueIdByFolderFile using the category id from the uri fragment. For
            // example, fragment "12" and file 345 give the category 12 files uri ending in the
            // returned entry id.
            if (jumpingNextCat)
            {
                final LibraryEntity.CategoryEntity categoryEntity = (LibraryEntity.CategoryEntity) mCatUriMatch.entity;
                final LibraryEntity footprintedEntity = categoryEntity.asEntity();

                if (footprintedEntity instanceof LibraryEntity.IdOps)
                {
                    final LibraryEntity.IdOps apiTarget = (LibraryEntity.IdOps) footprintedEntity;

                    long currentCatId = DataUtils.parseLongOrZero(mCatUriMatch.uri.getEncodedFragment());
                    // A zero category id is accepted only for the queue entity.
                    if (currentCatId != 0 || mCatUriMatch.entity instanceof QueueEntity)
                    {
                        long newTrackId = apiTarget.getQueueIdByFolderFile((SQLiteDatabase) UiUtils.assertNonNull(mDb), currentCatId, currentTrack.fileId);
                        if (newTrackId != 0)
                        {
                            trackUriBuilder = categoryEntity.buildFilesUri(currentCatId, 0L, -1).appendEncodedPath(Long.toString(newTrackId));
                        }
                    }
                }
            }

            // Fallback: just re-create uri for the current track
            if (trackUriBuilder == null)
            {
                // Fallback: the current track's own uri, which toUriCore reloads with the new
                // mode.
                trackUriBuilder = currentTrack.buildTrackUri();
            }
        }

        if (trackUriBuilder != null)
        {
            // The new mode travels as the shf parameter. toUriCore reads it through extractShuffle
            // and stores it in mShuffle only if loading succeeds.
            trackUriBuilder.appendQueryParameter("shf", Integer.toString(shuffleMode));
            Uri trackUri = trackUriBuilder.build();

            // reshuffle is true so shuffled modes get a fresh order; -1 lets the shf parameter
            // decide the mode.
            toUri(trackUri, true, -1);
        }
        else
        {
            // Nothing is playing, so the mode is only stored and applies to the next load.
            mShuffle = shuffleMode;
        }

        // Reference comparison. getCurrentTrack returns the old instance when the new entry equals
        // it, so reloading the same track yields false.
        return currentTrack != mCurrentTrack;
    }

    public final int getShuffleMode()
    {
        return mShuffle;
    }

    /**
     * The repeat mode changes which track is next, so the next-track text is recomputed.
     * getNextTrackInfoString probes with next in player mode and restores the cursor position
     * afterwards.
     */
    public final void setRepeatMode(int repeatMode)
    {
        if (repeatMode == mRepeat)
        {
            return;
        }

        mRepeat = repeatMode;
        if (this.mFilesCursor != null)
        {
            mMetaTrackInfo = getNextTrackInfoString();
        }
        else
        {
            mMetaTrackInfo = null;
        }
    }

    public final int getRepeatMode()
    {
        return mRepeat;
    }

    /**
     * Uris with the library authority go through toUriCore and then updateCurrentTrack. Anything
     * else (file, content or external storage) is played directly, which may switch on raw file
     * mode. Positive results mean success.
     */
    public final int toUri(Uri source, boolean reshuffle, int preferredShufflePolicy)
    {
        if (mRestLibrary.authority.equals(source.getEncodedAuthority()))
        {
            return updateCurrentTrack(toUriCore(source, reshuffle, preferredShufflePolicy));
        }

        return toFileUriAndMaybeRawmode(source);
    }
    // endregion

    // region <DirectFiles>
    private int resolvePathToDbAsFolderFileAndDoToUri(String pathToResolve, boolean returnPreciseMatchOnly)
    {
        // RestFilesBase.appendFilePathWhere builds the where clause and its arguments for the
        // path. When it returns false, nothing is queried and -6 is returned.
        final StringBuilder where = new StringBuilder();
        final ArrayList<String> filterArgs = new ArrayList<String>(2);

        if (RestFilesBase.appendFilePathWhere(where, filterArgs, pathToResolve, returnPreciseMatchOnly))
        {
            final RestProvider contentProvider = mContentProvider;
            final RestLibrary restLibrary = mRestLibrary;
            final String[] projection = new String[]
                    {
                            "folder_files._id", "folder_files.folder_id"
                    };

            final String sqlWhere = where.toString();
            final String[] sqlWhereArgs = filterArgs.toArray(new String[filterArgs.size()]);

            Cursor cursor = contentProvider.query(restLibrary.files.getContentUri(), projection, sqlWhere, sqlWhereArgs, null);
            if (cursor != null)
            {
                try
                {
                    final int resolved = cursor.getCount();
                    // Only a single matching row is played. Zero rows or several rows fall through
                    // to -6, which callers treat as "not in library".
                    if (resolved == 1)
                    {
                        if (cursor.moveToNext())
                        {
                            final long fileId = cursor.getLong(0);
                            final long folderId = cursor.getLong(1);
                            // Builds folders/<folderId>/files/<fileId>, for example
                            // folders/7/files/42, so the file plays within its folder's list.
                            Uri files = restLibrary.folders.getContentUri()
                                    .buildUpon()
                                    .appendEncodedPath(Long.toString(folderId))
                                    .appendEncodedPath("files")
                                    .appendEncodedPath(Long.toString(fileId))
                                    .build();

                            // toUri now sees the library authority and goes through toUriCore.
                            return toUri(files, false, -1);
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        // Reached when no where clause was built, the query returned no cursor, or the row count
        // was not 1.
        return -6;
    }

    // Plays the uri from the library if it resolves to a library file, otherwise switches into raw file mode.
    private int toFileUriAndMaybeRawmode(Uri _source) // might be any scheme
    {
        // Each branch first tries to resolve a library file and returns on a non-negative result;
        // otherwise filePath is left for the raw file path below.
        String scheme = _source.getScheme();


        // Stays -6 unless a library lookup succeeds. Negative lookup results do not stop the
        // method; they lead into raw mode.
        int res = -6;

        // Set for content and external storage uris. For these, a readable name from the uri's
        // last segment is stored as rawPathBase for display.
        boolean hasSqlPathOptimization = false;
        String filePath;

        // file uris: the path is decoded and matched without requiring a precise match.
        if ("file".equals(scheme))
        {
            String encodedPath = _source.getPath();
            filePath = Uri.decode(encodedPath);

            res = resolvePathToDbAsFolderFileAndDoToUri(filePath, false);
            if (res >= 0)
            {
                return res;
            }
        }
        else if (SafUtils.isExternalStorageUri(_source))
        {
            // External storage uris are converted to a file path by SafUtils before the library
            // lookup.
            hasSqlPathOptimization = true;
            filePath = SafUtils.getPathFromUri(mContext, _source);

            res = resolvePathToDbAsFolderFileAndDoToUri(filePath, false);
            if (res >= 0)
            {
                return res;
            }
        }
        else
        {
            filePath = _source.toString();
            // Other schemes keep the uri string as filePath. For content uris, two lookups are
            // tried in order: the last two path segments with a precise match, then the provider's
            // _data column.
            if ("content".equals(scheme))
            {
                hasSqlPathOptimization = true;
                // try to resolve the file path
                Cursor cursor = null;
                try
                {
                    List<String> segments = _source.getPathSegments();
                    if (segments != null && segments.size() >= 2)
                    {
                        final int parentPathIndex = segments.size() - 2;

                        String folderPath = segments.get(parentPathIndex);
                        String fileName = segments.get(parentPathIndex + 1);

                        // For example the segments "Music" and "song.mp3" give "Music/song.mp3".
                        String filePath2 = folderPath + "/" + fileName;

                        res = resolvePathToDbAsFolderFileAndDoToUri(filePath2, true);
                        if (res >= 0)
                        {
                            return res;
                        }
                    }

                    final String projection = "_data";
                    final ContentResolver contentResolver = mContext.getContentResolver();
                    // If the _data column is missing or empty, filePath stays the uri string. Any
                    // exception is only logged, so the method goes on to raw mode.
                    cursor = contentResolver.query(_source, new String[]{projection}, null, null, null);

                    if (cursor != null)
                    {
                        String projection2 = null;
                        if (cursor.moveToNext())
                        {
                            projection2 = cursor.getString(0);
                            if (!TextUtils.isEmpty(projection2))
                            {
                                filePath = projection2;
                                res = resolvePathToDbAsFolderFileAndDoToUri(filePath, false);
                                if (res >= 0)
                                {
                                    return res;
                                }
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    Log.w("RestNowPlaying", "uri=" + _source, t);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }

        // Without a path there is nothing to type-check, tag or store.
        if (filePath == null)
        {
            Log.e("RestNowPlaying", "toFileUriAndMaybeRawmode uri=" + _source + " path=null");
            return -6;
        }

        // The file type comes from the path's extension. -1 means it is not a known audio type, so
        // raw mode is not entered.
        int fileType = AudioExtensions.findAudioExtensionIndex(filePath);
        if (fileType == -1)
        {
            Log.e("RestNowPlaying", "toFileUriAndMaybeRawmode uri=" + _source + " no type for path=" + filePath);
            return -6;
        }

        // The library list is stored only when entering raw mode. A second raw file does not
        // overwrite it, so leaving raw mode returns to the list played before the first one.
        if (!mRawFileMode)
        {
            storeNP();
            mRawFileMode = true;
        }

        // New track
        incNPSerial();

        String rawPathBase = null;
        if (hasSqlPathOptimization)
        {
            // Only for content and external storage uris, where filePath may not be a plain file
            // path.
            rawPathBase = filterReadablePathFromUri(_source);
        }

        // Tags are read with tag status 0. A null result is replaced by an empty TagAndMeta so the
        // fields below fall back to defaults.
        TagAndMeta tags = ((MetaLoader) UiUtils.assertNonNull(this.mTrackMetaProcessor)).readTags(0, fileType, filePath, null, true);
        if (tags == null)
        {
            tags = new TagAndMeta();
        }

        // Written before the TrackEntry is built, so the raw_files row with id -2 describes this
        // file.
        writeRawFileEntryIntoDb(filePath, rawPathBase, tags, fileType);

        final int fileId = -2;
        int folderId = 0;
        int uriCode = 268435517;
        final String entityName = UiUtils.nonNull(mContext.getString(R.string.rawfiles));
        final int colorResId = UiUtils.resolveContextResourceId(mContext, R.attr.itemColorRawFile);
        final int rating = 0;


        final Uri rawFilesUri = mRestLibrary.rawFiles.getContentUri();
        final RestFilesBase rawFiles = mRestLibrary.rawFiles;

        final Uri composedFilesUri = mRestLibrary.files.getContentUri();


        final String trackTitle = tags.title;
        // An empty or missing title tag falls back to a display name derived from rawPathBase or
        // the file path.
        final String finalizedTitle = (trackTitle != null && trackTitle.length() != 0) ? trackTitle : Track.resolveDisplayName(null, rawPathBase, filePath, mContext.getString(R.string.untitled), TypedPrefs.title_filename);

        // Raw entries form a single-item list: file id -2, total count 1, position 0, tag status
        // 1, no waveform, preset or next-track text, and category navigation switched off.
        mCurrentTrack = new TrackEntry(
                (long) fileId, 0, (long) folderId, 0, 0, 0, mNPSerialId, 1, 0,
                filePath, rawPathBase, uriCode, entityName, colorResId,
                0, finalizedTitle, tags.album, tags.artist, tags.albumArtist, tags.durationMS,
                0, tags.track, rating,
                1,
                null, null, null, false, null, fileType, false, 0, 0L, null, null,
                composedFilesUri, rawFilesUri,
                mNextTrackSerial.getAndIncrement(),
                rawFiles);

        mMetaTrackInfo = null;

        // The restored-session track can no longer match, so it is dropped.
        mLastStoredStateTrack = null;

        mNextCategoryLabel = null;
        mPrevCategoryLabel = null;

        // Both list uris point at the raw files table. While raw mode is on, toUriCore returns
        // early for that uri. mFilesCursor keeps the previous list, which restoreNPFromRawFileMode
        // replaces when raw mode ends.
        mFilesUri = rawFilesUri;
        mActualLoadedFilesListUri = rawFilesUri;

        // mCurrentTrack is set directly here, so the result is not passed through
        // updateCurrentTrack; that method skips raw mode anyway.
        return 1;
    }


    /**
     * When rawPathBase is null, filePath is split into its directory and file name. Otherwise the
     * path column is empty, the name is the whole filePath (possibly a uri string), and
     * rawPathBase is used for title derivation.
     */
    private void writeRawFileEntryIntoDb(String filePath, String rawPathBase, TagAndMeta tags, int fileType)
    {
        String path;
        String name;

        if (rawPathBase == null)
        {
            path = DataUtils.getDirectoryPart(filePath);
            rawPathBase = DataUtils.getFileName(filePath);
            name = rawPathBase;
        }
        else
        {
            path = "";
            name = filePath;
        }

        // aa_status is 1 when bit 4 of scanRes is set, otherwise 0.
        final int aaStatus = ((tags.scanRes & 4) != 0) ? 1 : 0;

        final SQLiteStatement st = (SQLiteStatement) UiUtils.assertNonNull(mRawFileSt);
        st.bindString(1, path);
        st.bindString(2, name);
        st.bindString(3, DataUtils.getTitleFromPath(rawPathBase));
        final String trackTitle = tags.title;
        // title_tag falls back to the file name without its extension when the tag is empty.
        st.bindString(4, TextUtils.isEmpty(trackTitle) ? DataUtils.getNameWithoutExtension(rawPathBase) : trackTitle);
        // Album and artist are each bound twice, to the tag and display columns; null becomes an
        // empty string.
        final String album = tags.album == null ? "" : tags.album;
        st.bindString(5, album);
        st.bindString(6, album);
        final String artist = tags.artist == null ? "" : tags.artist;
        st.bindString(7, artist);
        st.bindString(8, artist);
        st.bindLong(9, tags.durationMS);
        st.bindLong(10, fileType);
        st.bindLong(11, aaStatus);
        // Every parameter is bound again on each call, so bindings left from the previous file are
        // overwritten.
        st.execute();
    }

    // Reads tags for the track and updates its tag status and tag fields in place.
    public final void scanTrackAsNeeded(@NonNull TrackEntry trackEntry, @Nullable ParcelFileDescriptor trackFileDescriptor)
    {
        // No tag reader exists before initSql or after release, so nothing is scanned.
        if (this.mTrackMetaProcessor == null)
        {
            return;
        }

        // The entry's current tag status is passed to readTags. A null result leaves the entry
        // untouched, including its tag status.
        TagAndMeta tags = this.mTrackMetaProcessor.readTags(trackEntry.tagStatus, trackEntry.fileType, trackEntry.path, trackFileDescriptor, false);
        if (tags == null)
        {
            return;
        }


        // Fields are copied only when scanRes is positive and has bit 1 set; otherwise only the
        // tag status changes.
        boolean hasManualArtworkOverride = tags.scanRes > 0 && (tags.scanRes & 1) != 0;
        String title = tags.title;
        String album = tags.album;
        String artist = tags.artist;
        String albumArtist = tags.albumArtist;

        int playbackOrder = tags.track;

        if (hasManualArtworkOverride)
        {
            // Cue tracks keep their title, album and artists; only the playback order is taken
            // from the tags.
            if (!trackEntry.isCue)
            {
                // keep the existing album if the parsed one is empty
                if (TextUtils.isEmpty(trackEntry.album) || !TextUtils.isEmpty(album))
                {
                    trackEntry.album = album;
                }
                // Artist and album artist are replaced even when the parsed value is null. The
                // title is replaced only by a non-empty one.
                trackEntry.artist = artist;
                trackEntry.albumArtistName = albumArtist;
                if (title != null && title.length() > 0)
                {
                    trackEntry.title = title;
                }
            }

            trackEntry.playbackOrder = playbackOrder;
        }

        // The entry is marked as scanned even when no fields were copied.
        trackEntry.tagStatus = 1;
    }

    /**
     * Takes the uri's path, keeps its file name part through DataUtils.getFileName, and decodes
     * it. An empty path or name is returned unchanged.
     */
    private static String filterReadablePathFromUri(Uri _source)
    {
        // Readable name built from the last path segment
        String lastSegment = _source.getPath();

        if (!TextUtils.isEmpty(lastSegment))
        {
            lastSegment = DataUtils.getFileName(lastSegment);
            if (!TextUtils.isEmpty(lastSegment))
            {
                lastSegment = Uri.decode(lastSegment);
            }
        }
        return lastSegment;
    }
    // endregion

    // region <Navigation>
    private int toUriCore(@NonNull Uri source, boolean reshuffle, int stashedShuffle)
    {
        // Loading steps in order: choose the mode, derive the files uri and entity, build the
        // parent category list, then either keep the loaded cursors or reload them, and finally
        // position the files cursor on the uri's id. mShuffle is updated only when the result is
        // positive.
        Uri filesUri = null;

        // 1. Determine new shuffle value.
        int newShuffle = extractShuffle(source);
        // Priority: a stashed mode beats the uri's shf, which beats the current mode. For example,
        // current 2 with shf=0 gives 0, and a stashed 4 gives 4.
        if (newShuffle == -1)
        {
            newShuffle = mShuffle;
        }
        if (stashedShuffle != -1)
        {
            newShuffle = stashedShuffle;
        }
        final boolean shuffleChanged = mShuffle != newShuffle;
        // With shuffle off there is no order to redo, so reshuffle is forced false.
        reshuffle = (newShuffle != 0) && reshuffle; // no reshuffle with shuffle off


        // 2. Detect the files uri and files entity.
        filesUri = prepareFilesUri(source, newShuffle);
        // A category uri resolves to its files entity through asEntity. Anything that is still not
        // a RestFilesBase fails with -6.
        LibraryEntity filesEntity = mRestLibrary.findEntity(filesUri);


        if (!(filesEntity instanceof RestFilesBase))
        {
            if (filesEntity instanceof LibraryEntity.CategoryEntity)
            {
                filesEntity = ((LibraryEntity.CategoryEntity) filesEntity).asEntity();
            }
            if (!(filesEntity instanceof RestFilesBase))
            {
                Log.e("RestNowPlaying", "toUriCore failed to match filesUri=" + filesUri + " entity=" + filesEntity, new Exception());
                return -6;
            }
        }
        RestFilesBase filesApi = (RestFilesBase) filesEntity;

        // 3. Detect 'parent' entity


        UriEntity catListUriMatch = getParentCategoryListUriMatch(filesApi, filesUri, newShuffle);
        // The category id comes from the files uri. A CategoryEntity may map it to another id;
        // idOverridden then forces a reload through the refresh flag of
        // loadFilesCursorAndSetState.
        long currentCatId = filesApi.getIdFromUri(filesUri);
        boolean idOverridden = false;


        if (catListUriMatch.entity instanceof LibraryEntity.CategoryEntity)
        {
            long newCatId = ((LibraryEntity.CategoryEntity) catListUriMatch.entity).resolveId((SQLiteDatabase) UiUtils.assertNonNull(mDb), currentCatId);
            if (newCatId != currentCatId)
            {
                idOverridden = true;
                currentCatId = newCatId;
            }
        }

        // In raw mode a raw files uri is not reloaded: it succeeds only for a cue raw track. Any
        // other library uri ends raw mode and loads normally.
        if (mRawFileMode)
        {
            if (filesApi instanceof RestFilesBase.RawFiles)
            {
                return (mCurrentTrack != null && mCurrentTrack.isCueTrack()) ? 1 : -6;
            }

            mRawFileMode = false;
        }

        int res;

        // Fast path: the category cursor is kept when a files list exists, the mode is unchanged,
        // the category path is the same, no reshuffle is asked, and the current list is not a
        // rated list.
        if (mFilesCursor != null && !shuffleChanged && catListUriMatch.uri.getEncodedPath().equals(mCatUriMatch.uri.getEncodedPath())
                && !reshuffle && !(mFilesEntity instanceof RestFilesBase.RatedFilesBase))
        {
            final Uri currentFilesUri = mFilesUri;
            // Same path and query: both cursors are kept and only the position is updated below.
            if (currentFilesUri != null && filesUri.getPath().equals(currentFilesUri.getPath())
                    && TextUtils.equals(filesUri.getQuery(), currentFilesUri.getQuery()))
            {
                // Same files list, just continue
                res = 1;
            }
            else
            {
                final Cursor catCursor = mCatCursor;
                if (catCursor != null)
                {
                    // Otherwise the kept category cursor moves to the new list's category. A
                    // result of 0 means no category id was found.
                    long movedCatId = moveCatCursorToId(catCursor, currentCatId, catListUriMatch, filesUri, false);
                    if (movedCatId == 0)
                    {
                        Log.e("RestNowPlaying", "toUriCore FAIL 2 to move catCursor catCursor.count=" + catCursor.getCount()
                                + " currentCatId=" + movedCatId + " catListUriMatch=" + catListUriMatch);
                        return -6;
                    }
                }
                res = loadFilesCursorAndSetState(filesUri, filesApi, catCursor, catListUriMatch, newShuffle, reshuffle, idOverridden);
            }
        }
        else
        {
            Cursor catCursor = null;

            boolean doNotJump = false;

            // A category cursor is opened only when the mode is not 1 and the category list is not
            // itself a files list. In mode 1 and in the queue, mCatCursor ends up null.
            if ((newShuffle != 1) && !(catListUriMatch.entity instanceof RestFilesBase))
            {
                // Modes 3 and 4 reshuffle the category order before querying it. With shfNoCur on
                // a folder hierarchy, doNotJump leaves the cursor on the first folder instead of
                // the current one.
                if (reshuffle && (newShuffle == 3 || newShuffle == 4))
                {
                    reshuffleEntity(currentCatId, catListUriMatch.entity, filesUri);
                    doNotJump = catListUriMatch.entity instanceof FolderHierarchyTable
                            && source.getBooleanQueryParameter("shfNoCur", false);
                }

                catCursor = mContentProvider.query(catListUriMatch.uri, null, null, null, null);
                if (catCursor == null)
                {
                    Log.e("RestNowPlaying", "toUriCore got null catCursor");
                    return -6;
                }
                else if (catCursor.getCount() == 0)
                {
                    Log.e("RestNowPlaying", "toUriCore got empty catCursor");
                    catCursor.close();
                    return -6;
                }

                // Puts the cursor on a valid row in case moveCatCursorToId does not move it.
                if (catCursor.isBeforeFirst())
                {
                    catCursor.moveToFirst();
                }

                moveCatCursorToId(catCursor, currentCatId, catListUriMatch, filesUri, doNotJump);
            }
            else if (filesApi instanceof QueueEntity)
            {
                // Entering the queue: remember the current list to return to it later
                if (mFilesUri != null && !isQueueMode())
                {
                    // The current list is saved before entering the queue, so exitQueueImpl can
                    // restore it with restoreNP.
                    storeNP();
                }
                this.mHasPendingQueue = false;
            }

            res = loadFilesCursorAndSetState(filesUri, filesApi, catCursor, catListUriMatch, newShuffle, reshuffle, idOverridden);
            // The new category cursor replaces the old one only after the files load succeeds. On
            // failure it is closed and the previous state is kept.
            if (res > 0)
            {
                closeCatCursor();
                mCatCursor = catCursor;
                mCatUriMatch = catListUriMatch;
            }
            else if (catCursor != null)
            {
                catCursor.close();
            }
        }


        boolean isQueueMode = isQueueMode();

        // Positions on the uri's id, except for a fresh mode 1 reshuffle outside the queue, which
        // stays on the first row set by the load.
        if (res > 0 && (newShuffle != 1 || !reshuffle || isQueueMode))
        {
            res = moveFilesCursorToId(source);

            if (res < 0)
            {
                // If the id is not found in the queue, the first unplayed entry (or the last
                // entry) is used instead.
                if (isQueueMode)
                {
                    res = moveToFirstNotPlayedQueueEntryOrLast();
                }
                else
                {

                    if (res < 0)
                    {
                        Log.e("RestNowPlaying", "toUriCore FAIL to moveFilesCursorToId uri=" + source + " res=" + res);
                    }

                    // In any case, move to first item if we fail
                    final Cursor finalFilesCursor = mFilesCursor;
                    // Outside the queue, a missing id falls back to the first row of a non-empty
                    // list.
                    if (!(res >= 0) && finalFilesCursor != null && finalFilesCursor.getCount() > 0 && finalFilesCursor.moveToFirst())
                    {
                        res = 1;
                    }
                    else if (res < 0)
                    {
                        Log.e("RestNowPlaying", "toUriCore FAIL to moveFilesCursorToId to first item uri=" + source);
                    }
                }
            }
        }
        if (res > 0)
        {
            mShuffle = newShuffle;
        }
        return res;
    }
    // endregion

    // region <Categories>
    @NonNull
    public final UriEntity getParentCategoryListUriMatch(@NonNull RestFilesBase filesEntity, @NonNull Uri filesUri, int filesShuffle)
    {
        LibraryEntity source = filesEntity.getSource();

        final Uri composedUri = source.getContentUri();
        Uri.Builder catUriBuilder = composedUri.buildUpon();

        long catId = filesEntity.getIdFromUri(filesUri);
        if (catId != 0)
        {
            catUriBuilder.fragment(Long.toString(catId));
        }


        if (filesShuffle == 3 || filesShuffle == 4)
        {
            catUriBuilder.appendQueryParameter("shs", "1");
        }
        catUriBuilder.appendQueryParameter("no_empty", "1");
        Uri catUri = catUriBuilder.build();

        UriEntity catListUriMatch = new UriEntity(source, (Uri) UiUtils.assertNonNull(catUri));
        return catListUriMatch;
    }

    @NonNull
    public static Uri prepareFilesUri(@NonNull Uri source, int filesShuffle)
    {
        final String flt = source.getQueryParameter("flt");
        final Uri.Builder filesUriBuilder = RestLibrary.stripFragment(source);
        // Drop all query parameters but the filter
        filesUriBuilder.query(null);
        if (!TextUtils.isEmpty(flt))
        {
            filesUriBuilder.appendQueryParameter("flt", flt);
        }
        switch (filesShuffle)
        {
            case 2:
            case 4:
                {
                    filesUriBuilder.appendQueryParameter("shs", "1");
                    break;
                }
            default:
                {
                    break;
                }
        }

        final Uri filesUri = (Uri) UiUtils.assertNonNull(filesUriBuilder.build());
        return filesUri;
    }

    /**
     * The pos query parameter, used as a starting hint when searching the files cursor for an id.
     */
    private static int getPosHint(Uri source)
    {
        return DataUtils.getIntQueryParam(source, "pos");
    }


    /**
     * Returns the shf parameter when it parses to 0 through 4. A missing value gives -1 quietly; a
     * non-numeric or out-of-range value such as "7" is logged and also gives -1.
     */
    private static int extractShuffle(@NonNull Uri _source)
    {
        String shuffleStr = _source.getQueryParameter("shf");
        if (!TextUtils.isEmpty(shuffleStr))
        {
            try
            {
                int shuffle = Integer.parseInt(shuffleStr, 10);
                if (shuffle >= 0 && shuffle <= 4)
                {
                    return shuffle;
                }
            }
            catch (NumberFormatException e)
            {
                Log.e("RestNowPlaying", "", e);
            }
            Log.e("RestNowPlaying", "invalid shuffle for uri=" + _source);
        }
        return -1;
    }

    // Moves the files cursor to the file with the uri's last segment id or, if there is none, to the first item.
    private int moveFilesCursorToId(@NonNull Uri uri)
    {
        // The id is searched in the files cursor's last column, using the pos parameter as a hint.
        // A missing id gives -5; no id in the uri and an empty list gives -6.
        long currentId = RestLibrary.parseLastSegmentId(uri);

        final Cursor filesCursor = (Cursor) UiUtils.nonNull(mFilesCursor);
        return currentId != 0 ? (DataUtils.findPositionById(filesCursor, filesCursor.getColumnCount() - 1, currentId, getPosHint(uri), -1, -1, false) != -1 ? 1 : -5) : (filesCursor.moveToFirst() ? 1 : -6);
    }
    // endregion

    // region <CategoriesNavigation>
    public final int nextCategory()
    {
        // Raw mode is left first, so navigation acts on the list that was playing before it.
        if (mRawFileMode)
        {
            restoreNPFromRawFileMode();
        }

        int res = -6;
        if (supportsCategoryNavigation())
        {
            // In the queue, moving to the next category means leaving the queue.
            if (isQueueMode())
            {
                res = exitQueueImpl();
            }
            else
            {
                final Cursor catCursor = mCatCursor;
                if (catCursor != null)
                {
                    int position = catCursor.getPosition();
                    // Wraps to the first category only when there is more than one. For example,
                    // with one category at position 0 both moves fail, the position is restored
                    // and -3 is returned.
                    if (catCursor.moveToNext() || (catCursor.getCount() > 1 && catCursor.moveToFirst()))
                    {
                        RestFilesBase filesEntity = mFilesEntity;
                        if (filesEntity == null)
                        {
                            Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
                        }
                        else
                        {
                            int res2 = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true);
                            if (res2 > 0)
                            {
                                // A successful category change is reported as 2 instead of 1.
                                res2 = 2;
                            }
                            res = updateCurrentTrack(res2);
                        }
                    }
                    else
                    {
                        catCursor.moveToPosition(position);
                        res = -3;
                    }
                }
            }
        }
        return res;
    }

    @NonNull
    private Uri getNewFilesUriForCatCursor(@NonNull Cursor cursor, @NonNull UriEntity catListUriMatch, int filesShuffle)
    {
        // Column 0 is the category id and column 1, when present, is a second id (0 otherwise).
        // Both go to buildFilesUri, then prepareFilesUri adds the mode parameters. The cursor must
        // be on a valid row.
        long googleCatId = cursor.getLong(0);

        long googleCatId2 = cursor.getColumnCount() >= 2 ? cursor.getLong(1) : 0;

        LibraryEntity entity = catListUriMatch.entity;
        Uri filesBaseUri = (Uri) UiUtils.assertNonNull(((LibraryEntity.CategoryEntity) entity).buildFilesUri(googleCatId, googleCatId2, -1).build());


        Uri newFilesUri = prepareFilesUri(filesBaseUri, filesShuffle);
        return newFilesUri;
    }

    private int loadFilesCursorFromCatCursor(@NonNull Cursor catCursor, @NonNull RestFilesBase filesEntity, @NonNull UriEntity catListUriMatch, int filesShuffle, boolean reshuffle)
    {
        Uri newFilesUri = getNewFilesUriForCatCursor(catCursor, catListUriMatch, filesShuffle);
        // A category whose files uri does not match the entity's files path gives -6 without
        // touching state.
        if (!filesEntity.matchesFilesPath(newFilesUri))
        {
            Log.w("RestNowPlaying", "loadFilesCursorFromCatCursor bad newFilesUri=" + newFilesUri);
            return -6;
        }

        return loadFilesCursorAndSetState(newFilesUri, filesEntity, catCursor, catListUriMatch, filesShuffle, reshuffle, false);
    }

    public final int prevCategory()
    {
        if (mRawFileMode)
        {
            restoreNPFromRawFileMode();
        }

        // autoPrev is false, so the new category starts at its first file.
        return prevCategory(false);
    }

    /**
     * autoPrev is true only when prev() runs off the start of the list. The new category then
     * starts at its last file.
     */
    private int prevCategory(boolean autoPrev)
    {
        int res = -6;
        if (supportsCategoryNavigation())
        {
            if (isQueueMode())
            {
                res = exitQueueImpl();
            }
            else
            {
                final Cursor catCursor = mCatCursor;
                if (catCursor != null)
                {
                    int position = catCursor.getPosition();
                    // Unlike nextCategory, this wraps whenever there is at least one category, so
                    // a single category is reloaded. -4 is returned when no move is possible.
                    if (catCursor.moveToPrevious() || (catCursor.getCount() > 0 && catCursor.moveToLast()))
                    {
                        RestFilesBase filesEntity = mFilesEntity;
                        if (filesEntity == null)
                        {
                            Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
                        }
                        else
                        {
                            int res2 = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true);
                            if (autoPrev && res2 > 0 && mFilesCursor != null)
                            {
                                mFilesCursor.moveToLast();
                            }
                            if (res2 > 0)
                            {
                                res2 = 2;
                            }
                            res = updateCurrentTrack(res2);
                        }
                    }
                    else
                    {
                        catCursor.moveToPosition(position);
                        res = -4;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Unlike nextCategory, this does not leave raw mode or exit the queue, and a success returns 1
     * rather than 2. A failed move restores the old position and returns -6.
     */
    public final int firstCategory()
    {
        int res = -6;
        if (supportsCategoryNavigation())
        {
            final Cursor catCursor = mCatCursor;
            if (catCursor != null)
            {
                int position = catCursor.getPosition();
                if (catCursor.moveToFirst())
                {
                    RestFilesBase filesEntity = mFilesEntity;
                    if (filesEntity == null)
                    {
                        Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
                    }
                    else
                    {
                        int res2 = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true);
                        res = updateCurrentTrack(res2);
                    }
                }
                else
                {
                    catCursor.moveToPosition(position);
                }
            }
        }
        return res;
    }

    /**
     * Mirrors firstCategory, moving the category cursor to its last row.
     */
    public final int lastCategory()
    {
        int res = -6;
        if (supportsCategoryNavigation())
        {
            final Cursor catCursor = mCatCursor;
            if (catCursor != null)
            {
                int position = catCursor.getPosition();
                if (catCursor.moveToLast())
                {
                    RestFilesBase filesEntity = mFilesEntity;
                    if (filesEntity == null)
                    {
                        Log.w("RestNowPlaying", "nextCategory !mFilesEntity");
                    }
                    else
                    {
                        int res2 = loadFilesCursorFromCatCursor(catCursor, filesEntity, mCatUriMatch, mShuffle, true);
                        res = updateCurrentTrack(res2);
                    }
                }
                else
                {
                    catCursor.moveToPosition(position);
                }
            }
        }
        return res;
    }

    /**
     * Queue mode counts as supporting category navigation, so the category commands exit the
     * queue.
     */
    public final boolean supportsCategoryNavigation()
    {
        return (mCatCursor != null && modesSupportCategoryNavigation()) || isQueueMode();
    }

    /**
     * Mode 1 loads the whole library with no category order, and raw mode has no category list.
     */
    private boolean modesSupportCategoryNavigation()
    {
        return !mRawFileMode && mShuffle != 1;
    }
    // endregion

    // region <PlayerCallbacks>
    public final long prefetchNextTrackId()
    {
        // Returns the file id (column 0) of the row after the current one, wrapping to row 0; for
        // example row 4 of 5 gives row 0's id. Repeat and queue rules are not applied here. Raw
        // mode returns -2, and no list returns 0.
        if (mRawFileMode)
        {
            return -2;
        }
        final Cursor files = (Cursor) mFilesCursor;
        if (files == null || files.isClosed())
        {
            return 0;
        }

        final int count = files.getCount();
        if (count == 0)
        {
            return 0;
        }
        if (count == 1)
        {
            // With a single row, the current row's id is returned without moving the cursor.
            return files.getLong(0);
        }


        final int lastPos = files.getPosition();

        int newPos = (lastPos + 1);
        if (newPos >= count)
        {
            newPos = 0;
        }

        if (newPos < 0 || newPos >= count)
        {
            return 0;
        }

        try
        {
            if (files.moveToPosition(newPos))
            {
                return files.getLong(0);
            }
        }
        finally
        {
            // The cursor is moved back to the original row in finally, so prefetching never
            // changes the playing position.
            boolean posUpdated = files.moveToPosition(lastPos);
            if (!posUpdated)
            {
                Log.e("RestNowPlaying", "getNextTrackId failed to move to lastPos=" + lastPos, new Exception());
            }
        }

        return 0;
    }


    // fromPlayer: only checks what the next track would be, without updating the current track
    public final int next(boolean auto, final boolean fromPlayer)
    {
        // auto marks an advance at the end of a track. fromPlayer only probes: the cursor moves
        // but the track is not updated, and -8, -9, -10 or -11 describe what would happen, for
        // getNextTrackInfoStringFromRes to read.
        int res = -3;

        if (!fromPlayer && mRawFileMode)
        {
            restoreNPFromRawFileMode();
        }

        boolean isQueueMode = isQueueMode();
        // Repeat mode 3 keeps the same row on automatic advance, but not in the queue.
        if (mRepeat == 3 && auto && hasSomething() && !isQueueMode)
        {
            res = 1;
        }
        else
        {
            if (fromPlayer)
            {
                // When probing, a pending queue means the queue would start after this song.
                if (shouldMoveToQueueAfterSong())
                {
                    return -10;
                }
            }
            else
            {
                if (!isQueueMode)
                {
                    // A manual next starts a pending queue first, and returns as soon as it does.
                    res = startQueueIfNeededOnNext();
                    if (res >= 0)
                    {
                        return updateCurrentTrack(res);
                    }
                }
            }

            final Cursor filesCursor = this.mFilesCursor;
            if (filesCursor == null || filesCursor.isClosed())
            {
                res = -1;
            }
            else
            {
                final int oldPos = filesCursor.getPosition();
                boolean success = filesCursor.moveToNext();
                if (success)
                {
                    res = 1;
                }
                else
                {
                    // A failed moveToNext leaves the cursor after the last row, so the old
                    // position is restored before deciding what to do at the end.
                    filesCursor.moveToPosition(oldPos);
                    res = -3;
                }

                if (res < 0)
                {
                    final int repeat = mRepeat;

                    // End of the queue: a probe returns -9. Otherwise the pending flag is cleared
                    // and, with queue_end set to 1, the list from before the queue is restored;
                    // the result is returned without updating the track.
                    if (isQueueMode)
                    {
                        if (fromPlayer)
                        {
                            return -9;
                        }
                        mHasPendingQueue = false;
                        if (TypedPrefs.queue_end == 1)
                        {
                            res = exitQueueImpl();
                        }
                        return res;
                    }
                    else if (repeat == 1)
                    {
                        // Repeat 1 with modes 0 and 3 wraps to the first row. Modes 1, 2 and 4
                        // shuffle the files list itself, so they reshuffle instead.
                        if (mShuffle != 1 && mShuffle != 2 && mShuffle != 4)
                        {
                            if (filesCursor.moveToFirst())
                            {
                                res = 1;
                            }
                            else
                            {
                                res = -1;
                            }
                        }
                        else
                        {
                            if (fromPlayer)
                            {
                                return -8;
                            }

                            // Reshuffle the list and start over
                            Uri filesUri = (Uri) UiUtils.assertNonNull(mFilesUri);
                            // The current id is appended so the reloaded list is looked up at the
                            // current track. After a successful reshuffle with more than one
                            // track, an automatic next moves on by one; if that fails, the reload
                            // result is kept.
                            long id = getCurrentId();
                            if (id != 0)
                            {
                                String flt = filesUri.getQueryParameter("flt");

                                Uri.Builder uriBuilder = filesUri.buildUpon();
                                RestFilesBase.appendIdAndFilter(uriBuilder, id, flt);
                                Uri newFilesUri2 = uriBuilder.build();
                                if (newFilesUri2 == null)
                                {
                                    throw new AssertionError();
                                }
                                filesUri = newFilesUri2;
                            }
                            res = toUriCore(filesUri, true, -1);
                            if (res > 0 && getTotalCount() > 1)
                            {
                                int res2 = next(true, false);
                                if (res2 <= 0)
                                {
                                    res2 = res;
                                }
                                res = res2;
                            }
                        }
                    }
                    else if (mShuffle != 1 && mCatCursor != null && (repeat == 2 || !auto))
                    {
                        if (!fromPlayer)
                        {
                            return nextCategory();
                        }
                        return -11;
                    }
                }
                if (!fromPlayer)
                {
                    // Player probes leave mCurrentTrack alone; other callers refresh it for
                    // positive results.
                    res = updateCurrentTrack(res);
                }
            }
        }
        return res;
    }

    private boolean isQueueMode()
    {
        return (mFilesEntity instanceof QueueEntity);
    }

    /**
     * The queue waits for the current song to finish before it starts.
     */
    private boolean shouldMoveToQueueAfterSong()
    {
        return this.mHasPendingQueue && !isQueueMode();
    }

    /**
     * Starting at once also needs the queue_force_start preference.
     */
    private boolean shouldMoveToQueueImmediately()
    {
        return this.mHasPendingQueue && TypedPrefs.queue_force_start && !isQueueMode();
    }

    /**
     * Returns -6 when no queue starts, so callers carry on with normal navigation.
     */
    private int startQueueIfNeededOnNext()
    {
        if (shouldMoveToQueueAfterSong())
        {
            return startQueueImpl(-6);
        }
        return -6;
    }

    /**
     * The pending flag is cleared even when nothing starts. Mode 1 becomes 2 for the queue unless
     * queue_no_shuffle is set. The queue loads with a reshuffle and moves to its first unplayed
     * entry; a start shows a message and returns 2.
     */
    private int startQueueImpl(int altResult)
    {
        mHasPendingQueue = false;
        int res = altResult;
        int queueSize = getQueueUnplayedSongs();
        if (queueSize != 0)
        {
            int queueStartShuffle = mShuffle;
            if (!RestLibrary.LibraryConstants.queue_no_shuffle && mShuffle == 1)
            {
                queueStartShuffle = 2;
            }
            res = toUriCore(mRestLibrary.queueEntity.getContentUri(), true, queueStartShuffle);

            if (res > 0)
            {
                res = moveToFirstNotPlayedQueueEntryOrLast();
                if (res > 0)
                {
                    showQueueToast(true);
                    res = 2;
                }
            }
        }
        return res;
    }

    /**
     * Scans from the top for the first row whose column 1 is 0. If none is found the last row is
     * used. An empty cursor gets its old position back and returns -5, as does a read error.
     */
    private int moveToFirstNotPlayedQueueEntryOrLast()
    {
        final Cursor filesCursor = (Cursor) UiUtils.nonNull(mFilesCursor);
        final int lastPosition = filesCursor.getPosition();

        filesCursor.moveToPosition(-1);

        while (filesCursor.moveToNext())
        {
            try
            {
                long playedAt = filesCursor.getLong(1);
                if (playedAt == 0)
                {
                    return 1;
                }
            }
            catch (IllegalStateException e)
            {
                Log.e("RestNowPlaying", "", e);
                return -5;
            }
        }

        if (filesCursor.moveToLast())
        {
            return 1;
        }
        filesCursor.moveToPosition(lastPosition);
        return -5;
    }

    /**
     * restoreNP(true) reloads the list saved when the queue was entered. On success the new queue
     * counts are posted on the queue message bus, a message is shown, and an automatic next
     * advances one track. The result is 2 whatever that next returns.
     */
    private int exitQueueImpl()
    {
        int res = restoreNP(true);
        if (res > 0)
        {
            int[] qStats = getQueueStats();

            MessageBus.Helper.getBus(mContext, R.id.queue_msgbus).postAsync(R.id.playqueue_changed, qStats[0], qStats[1], null);

            showQueueToast(false);

            next(true, false);
            res = 2;
        }
        else
        {
            res = -6;
        }

        return res;
    }

    /**
     * The position must lie in 0 to count-1, otherwise -3. Moving forward starts a pending queue
     * instead, and a failed move restores the old row and returns -6.
     */
    public final int toPos(int pos)
    {
        int res = -6;

        if (mRawFileMode)
        {
            restoreNPFromRawFileMode();
        }
        final Cursor filesCursor = mFilesCursor;

        if (filesCursor != null)
        {
            if (pos >= 0 && pos < getTotalCount())
            {
                if (pos > filesCursor.getPosition())
                {
                    int nextRes = startQueueIfNeededOnNext();
                    if (nextRes >= 0)
                    {
                        return updateCurrentTrack(nextRes);
                    }
                }
                final int lastPos = filesCursor.getPosition();
                final boolean positionChanged = filesCursor.moveToPosition(pos);
                if (!positionChanged)
                {
                    filesCursor.moveToPosition(lastPos);
                }
                else
                {
                    res = updateCurrentTrack(1);
                }
            }
            else
            {
                res = -3;
            }
        }
        return res;
    }

    /**
     * The flag is cleared before restoring, so toUriCore does not take its raw mode branch for the
     * stored uri.
     */
    private void restoreNPFromRawFileMode()
    {
        mRawFileMode = false;
        restoreNP(false);
    }

    /**
     * At the start of the list: the queue is exited, mode 1 returns -4, and repeat 1 jumps to the
     * last row in mode 0 but stays on the first row in other modes. Otherwise the previous
     * category is loaded at its last file when a category cursor exists.
     */
    public final int prev()
    {
        int _res = -1;

        if (mRawFileMode)
        {
            restoreNPFromRawFileMode();
        }
        final Cursor filesCursor = this.mFilesCursor;
        if (filesCursor != null)
        {
            final int oldPos = filesCursor.getPosition();
            int res;
            if (filesCursor.moveToPrevious())
            {
                res = 1;
            }
            else
            {
                filesCursor.moveToPosition(oldPos);
                res = -4;
            }

            if (res <= 0)
            {
                if (isQueueMode())
                {
                    return exitQueueImpl();
                }

                if (mShuffle == 1)
                {
                    return -4;
                }

                if (mRepeat == 1)
                {
                    res = 1;
                    if (mShuffle == 0 && !filesCursor.moveToLast())
                    {
                        res = -1;
                    }
                }
                else
                {
                    if (mShuffle != 1 && mCatCursor != null)
                    {
                        return prevCategory(true);
                    }
                    res = -4;
                }
            }
            _res = updateCurrentTrack(res);
        }
        return _res;
    }

    public final TrackEntry getTrack()
    {
        return mCurrentTrack;
    }

    /**
     * Playable id of the current track, or 0 when none. storeNP saves it and the repeat reshuffle
     * appends it to the files uri.
     */
    private long getCurrentId()
    {
        return (mCurrentTrack != null) ? mCurrentTrack.getPlayableId() : 0L;
    }

    /**
     * The current track's position in its list, saved as a hint for finding its id again; -1 when
     * nothing plays.
     */
    private int getCurrentPosHint()
    {
        final TrackEntry track = mCurrentTrack;
        return (track != null) ? track.position : -1;
    }

    private int getTotalCount()
    {
        // Raw file mode has no files cursor, it is always a single track
        return mRawFileMode ? 1 : ((mFilesCursor != null) ? mFilesCursor.getCount() : 0);
    }

    public final void close()
    {
        closeNowPlaying();
    }
    // endregion

    // region <PrivateImpl>
    // Moves the category cursor to the given category (or the first one) and returns the resulting category id.
    private static long moveCatCursorToId(@NonNull Cursor catCursor, long currentCatId, @NonNull UriEntity catListUriMatch, @NonNull Uri filesUri, boolean doNotJump)
    {
        // doNotJump skips the search and goes straight to the first row.
        if (!doNotJump)
        {
            // SortedLookup categories are matched by the pair (category id, primary id), or by
            // column 1 alone when there is no category id. Other categories are matched on column
            // 0.
            if (catListUriMatch.entity instanceof LibraryEntity.SortedLookup)
            {
                long primaryId = catListUriMatch.entity.getIdFromUri(filesUri);

                if (primaryId != 0)
                {
                    if (currentCatId != 0)
                    {
                        if (DataUtils.findPositionByKeys(catCursor, currentCatId, primaryId) != -1)
                        {
                            return catCursor.getLong(0);
                        }
                    }
                    else if (DataUtils.findPositionById(catCursor, 1, primaryId, -1, -1, -1, false) != -1)
                    {
                        return catCursor.getLong(0);
                    }
                }
            }
            else if (currentCatId != 0 && DataUtils.findPositionById(catCursor, 0, currentCatId, -1, -1, -1, false) != -1)
            {
                return catCursor.getLong(0);
            }
        }

        // Fall back to the first category
        if (catCursor.moveToFirst())
        {
            currentCatId = catCursor.getLong(0);
        }
        // The matched or first row's column 0 is returned. An empty cursor returns the given id
        // unchanged, so 0 in, 0 out, which toUriCore treats as failure.
        return currentCatId;
    }

    private void incNPSerial()
    {
        // Takes the next value of the static counter shared by all instances, so serials from
        // different managers do not repeat.
        mNPSerialId = sNPSerialCounterAtomic.incrementAndGet();
    }

    /**
     * Used only to restore a serial from a stored track state.
     */
    private void forceNPSerial(int id)
    {
        mNPSerialId = id;
    }

    public final int getNPSerial()
    {
        return mNPSerialId;
    }

    /**
     * Loads the files list directly when the uri matches the entity's files path (and no refresh
     * is asked) or when there is no category cursor. Otherwise the files uri comes from the
     * category cursor's current row. On success it replaces the cursor, both list uris and the
     * entity, recomputes category labels and advances the serial.
     */
    private int loadFilesCursorAndSetState(@NonNull Uri filesUri, @NonNull RestFilesBase filesEntity, @Nullable Cursor catCursor, @NonNull UriEntity catListUriMatch, int filesShuffle, boolean reshuffle, boolean refresh)
    {
        int res;
        if ((!refresh && filesEntity.matchesFilesPath(filesUri)) || catCursor == null)
        {
            long googleId = DataUtils.parseLongOrZero(filesUri.getEncodedFragment());
            long shuffleId;
            // In mode 1, the category id from the fragment is mapped to an entry id with
            // getQueueIdFor before reshuffling.
            if (filesShuffle == 1 && googleId != 0 && filesEntity instanceof LibraryEntity.IdOps)
            {
                shuffleId = ((LibraryEntity.IdOps) filesEntity).getQueueIdFor((SQLiteDatabase) UiUtils.assertNonNull(mDb), googleId);
            }
            else
            {
                shuffleId = googleId;
            }

            // Uri actually queried; for the whole library shuffle it differs from filesUri
            Uri uriToLoad;
            RestFilesBase shuffleEntity = null;
            switch (filesShuffle)
            {
                // Mode 1 outside the queue loads the whole files table with shs=1 and the mapped
                // id as fragment; for example id 12 gives files?shs=1#12. mFilesUri still keeps
                // the requested uri.
                case 1:
                    {
                        if (!(filesEntity instanceof QueueEntity))
                        {
                            RestFilesBase.Files filesApi = mRestLibrary.files;
                            Uri newFilesUri = mRestLibrary.files.getContentUri();

                            Uri.Builder uriBuilder = newFilesUri.buildUpon();
                            if (shuffleId != 0)
                            {
                                uriBuilder.encodedFragment(String.valueOf(shuffleId));
                            }
                            uriBuilder.appendQueryParameter("shs", "1");
                            uriToLoad = (Uri) UiUtils.nonNull(uriBuilder.build());

                            shuffleEntity = filesApi;
                            break;
                        }

                        // Queue falls through
                    }
                case 2:
                case 4:
                    {
                        // Modes 2 and 4, and the queue in mode 1, shuffle the requested list
                        // itself, with the unmapped fragment id.
                        shuffleId = googleId;
                        uriToLoad = filesUri;
                        shuffleEntity = filesEntity;
                        break;
                    }
                default:
                    {
                        uriToLoad = filesUri;
                        break;
                    }
            }

            // Modes 0 and 3 set no shuffle entity, so the files list is never reshuffled here;
            // mode 3 reshuffles categories in toUriCore.
            if (reshuffle && shuffleEntity != null)
            {
                reshuffleEntity(shuffleId, shuffleEntity, uriToLoad);
            }


            Cursor filesCursor = mContentProvider.query(uriToLoad, null, null, null, null);

            // An empty folder list falls back to the first category, recursing through
            // loadFilesCursorFromCatCursor.
            if ((filesCursor == null || filesCursor.getCount() == 0) && (filesEntity instanceof FolderHierarchyTable.FolderHierarchyFiles) && catCursor != null)
            {
                // Empty folder: load the first category instead
                if (filesCursor != null)
                {
                    filesCursor.close();
                }
                int catCurPos = catCursor.getPosition();
                boolean catMoveSuccess = catCursor.moveToFirst();
                if (!catMoveSuccess)
                {
                    catCursor.moveToPosition(catCurPos);
                    res = -6;
                }
                else
                {
                    res = loadFilesCursorFromCatCursor(catCursor, filesEntity, catListUriMatch, filesShuffle, reshuffle);
                }
            }
            else
            {
                if (filesCursor == null || filesCursor.getCount() == 0)
                {
                    Log.e("RestNowPlaying", "loadFilesCursorAndSetState got null/empty filesCursor=" + filesCursor + " uriToLoad=" + uriToLoad);
                    if (filesCursor != null)
                    {
                        filesCursor.close();
                    }
                    res = -6;
                }
                else
                {
                    if (filesCursor.isBeforeFirst())
                    {
                        filesCursor.moveToFirst();
                    }

                    // The old cursor is closed only after the new one proved non-empty. On failure
                    // the previous list stays intact.
                    closeFilesCursor();


                    mFilesCursor = filesCursor;

                    mFilesUri = filesUri;
                    mActualLoadedFilesListUri = uriToLoad;
                    mFilesEntity = filesEntity;


                    System.nanoTime();

                    res = 1;

                    // Labels are computed only when category navigation is possible or the list is
                    // the queue.
                    if ((!modesSupportCategoryNavigation() || catCursor == null) && !(filesEntity instanceof QueueEntity))
                    {
                        mNextCategoryLabel = null;
                        mPrevCategoryLabel = null;
                    }
                    else
                    {
                        mNextCategoryLabel = getPrevNextCategoryName(catCursor, catListUriMatch, true);
                        mPrevCategoryLabel = getPrevNextCategoryName(catCursor, catListUriMatch, false);
                    }
                    incNPSerial();
                }
            }
        }
        else
        {
            // The files uri comes from the category cursor, which must be on a row; otherwise -6.
            res = (catCursor.isBeforeFirst() || catCursor.isAfterLast() || catCursor.getCount() == 0) ? -6 : loadFilesCursorFromCatCursor(catCursor, filesEntity, catListUriMatch, filesShuffle, reshuffle);
        }
        return res;
    }

    // Resets the shuffle order of the entity
    private void reshuffleEntity(final long fileId, @NonNull UriHandler filesEntity, @NonNull Uri filesUri)
    {
        if (filesEntity instanceof LibraryEntity.DeleteHook)
        {
            ((LibraryEntity.DeleteHook) filesEntity).resetShuffleOrder((SQLiteDatabase) UiUtils.assertNonNull(mDb), filesUri, fileId);
        }
    }

    private void closeFilesCursor()
    {
        if (mFilesCursor != null)
        {
            mFilesCursor.close();
            mFilesCursor = null;
        }
    }

    private void closeCatCursor()
    {
        if (mCatCursor != null)
        {
            mCatCursor.close();
            mCatCursor = null;
            mCatCursor = null;
        }
    }

    /**
     * Closes all three cursors. List uris, entity and current track are not cleared.
     */
    private void closeNowPlaying()
    {
        closeCatCursor();
        closeFilesCursor();

        if (mTrackCursor != null)
        {
            mTrackCursor.close();
            mTrackCursor = null;
        }
    }
    // endregion

    // region <SpecialTrackModes>
    public final void updateTrackStatsDurationAndLastPos(TrackEntry track)
    {
        if (track == null)
        {
            return;
        }
        boolean isRawFileMode = mRawFileMode;

        try
        {
            if (isRawFileMode)
            {
                return;
            }

            UiUtils.assertNonNull(mTrackMetaProcessor);

            // A new duration is stored only for non-cue library tracks with a known sample rate,
            // when the decoder's value differs by at least 500 ms. For example, 180000 against
            // 180400 is ignored, while 181000 is stored.
            boolean newDuration = (track.trackSampleRate != 0) && !track.isCue && track.isInLibrary() && (track.trackDurationMs != track.durationMs && Math.abs(track.trackDurationMs - track.durationMs) >= 500);

            // Position close to the end (or invalid) is not stored
            int lastPos = (track.lastKnownPosMS < 0 || track.lastKnownPosMS >= (track.getDurationMs() - 2000)) ? 0 : track.lastKnownPosMS;


            SQLiteStatement st;

            if (newDuration)
            {
                // Tracks from the recently or most played lists update duration and position
                // without play statistics.
                if (track.pipeline instanceof RestFilesBase.RecentlyPlayedFiles || track.pipeline instanceof RestFilesBase.MostPlayedFiles)
                {
                    // Without touching play stats
                    st = getUpdateDurationNoStatsSt();
                }
                else
                {
                    st = getUpdateFileStatsWithDurationSt();
                }

                String fileDetails;
                StringBuilder sb = mStringBuilder;
                sb.setLength(0);
                // Builds the details string from format, sample rate, duration and bit depth. Cue
                // tracks then wrap it in a short form with the cue segment label.
                RestFilesBase.Files.appendDetailsLong(sb, UiUtils.assertNonNull(mContext.getString(R.string.format)), UiUtils.assertNonNull(mContext.getString(R.string.samplerate)), track.fileType, AudioExtensions.AUDIO_EXTENSIONS[track.fileType], track.getDurationMs(), track.trackSampleRate, track.bitsPerSample);
                fileDetails = sb.toString();

                if (track.isCue)
                {
                    sb.setLength(0);
                    RestFilesBase.Files.appendDetailsShort(sb, fileDetails, UiUtils.assertNonNull(mContext.getString(R.string.cue_segment)), track.getDurationMs());
                    fileDetails = sb.toString();
                }

                // Binding order matches the statement: duration, details, last_pos, then the _id
                // in the WHERE clause.
                st.bindLong(1, track.trackDurationMs);
                st.bindString(2, fileDetails);
                st.bindLong(3, lastPos);
                st.bindLong(4, track.fileId); // where
            }
            else
            {
                if (track.pipeline instanceof RestFilesBase.RecentlyPlayedFiles || track.pipeline instanceof RestFilesBase.MostPlayedFiles)
                {
                    // Without touching play stats
                    st = getUpdateJustLastPosSt();
                }
                else
                {
                    st = (SQLiteStatement) UiUtils.assertNonNull(mUpdateFileStatsSt);
                }

                st.bindLong(1, lastPos);
                st.bindLong(2, track.fileId); // where
            }

            if (st != null)
            {
                st.execute();
                // Bindings are cleared after execute; each call binds every parameter again.
                st.clearBindings();
            }
        }
        catch (Exception e)
        {
            Log.e("RestNowPlaying", "", e);
        }
    }
    // endregion

    // region <PlayerStateSync>
    private int updateCurrentTrack(int res)
    {
        // Passes the result through. A positive result reloads mCurrentTrack from the files
        // cursor, except in raw mode, where the entry was built directly. A negative result leaves
        // the track as it was.
        if (res > 0)
        {
            mMetaTrackInfo = null;
            if (!mRawFileMode)
            {
                mCurrentTrack = getCurrentTrack();
            }
        }
        return res;
    }

    // Returns: whether the queue should be started (or, in queue mode, whether the queue has ended)
    public final boolean onQueueUpdated(boolean playIfEmpty)
    {
        boolean playDogOnFirstQueue = false;


        if (isQueueMode())
        {
            Cursor filesCursor = mFilesCursor;

            if (filesCursor == null)
            {
                Log.e("RestNowPlaying", "", new Exception());
                return false;
            }


            boolean requeryResult = false;
            try
            {
                // After requery the cursor must be non-empty and before its first row; moving to
                // row 0 then confirms the requery worked.
                boolean filesCursorExisted = filesCursor.requery() && !filesCursor.isClosed() && (filesCursor.getCount() > 0) && filesCursor.isBeforeFirst() && filesCursor.moveToNext();
                requeryResult = filesCursorExisted;
            }
            catch (Throwable e)
            {
                Log.e("RestNowPlaying", "", e);
            }

            if (requeryResult)
            {

                incNPSerial();
                TrackEntry track = mCurrentTrack;
                if (track != null)
                {
                    long currentId = track.entryId;
                    int newPosIndex = track.position;

                    final int posIdIndex = filesCursor.getColumnCount() - 1;
                    // The current entry's id is searched in the last column, with its old position
                    // as hint. When found, the cursor goes to the old position index, clamped to
                    // the last row; for example old position 7 with 5 rows gives row 4.
                    int newPos = DataUtils.findPositionById(filesCursor, posIdIndex, currentId, newPosIndex, -1, -1, false);
                    if (newPos != -1)
                    {
                        if (newPosIndex >= filesCursor.getCount())
                        {
                            filesCursor.moveToPosition(filesCursor.getCount() - 1);
                        }
                        else
                        {
                            filesCursor.moveToPosition(newPosIndex);
                        }
                    }

                    updateCurrentTrack(1);

                }
                playDogOnFirstQueue = false;
            }
            else
            {
                mHasPendingQueue = false;
                playDogOnFirstQueue = true;
            }
        }
        else
        {
            mHasPendingQueue = getQueueUnplayedSongs() > 0;
            boolean readyToStartQueue = playIfEmpty && shouldMoveToQueueImmediately();
            playDogOnFirstQueue = readyToStartQueue;
        }

        int[] qStats = getQueueStats();
        mPlayerMsgBus.postAsync(R.id.playqueue_changed, qStats[0], qStats[1], null);

        return playDogOnFirstQueue;
    }

    /**
     * true shows the queue start message, false the stop message.
     */
    private void showQueueToast(boolean startedpnotFinished)
    {
        Context ctx = mContext;
        int iconResId = UiUtils.resolveContextResourceId(mContext, R.attr.toastMessageIcon);
        String msg;

        if (startedpnotFinished)
        {
            msg = ctx.getString(R.string.play_dog);
        }
        else
        {
            msg = ctx.getString(R.string.stop_dog);
        }

        Dialogs.showMessage(ctx, iconResId, msg, null, 1000);
    }

    /**
     * SQLiteDoneException, thrown when the query yields no row, counts as 0. The long count is
     * narrowed to int.
     */
    private int getQueueUnplayedSongs()
    {
        SQLiteStatement st = (SQLiteStatement) UiUtils.assertNonNull(mQueueUnplayedCountSt);
        try
        {
            long payload = st.simpleQueryForLong();
            return (int) payload;
        }
        catch (SQLiteDoneException e) {  }
        return 0;
    }

    /**
     * Refuses in raw mode and when no list is loaded. The queue is saved under its own keys, so
     * the list saved on entering the queue survives. commit writes synchronously.
     */
    public final void storeNP()
    {
        if (mRawFileMode)
        {
            Log.e("RestNowPlaying", "attempt to store raw np, queueMode=" + isQueueMode() + " mRawFileMode=" + mRawFileMode);
            return;
        }

        Uri uri = mFilesUri;
        if (uri == null)
        {
            Log.e("RestNowPlaying", "storeNP attempt to store empty np");
            return;
        }

        long currentId = getCurrentId();
        int posHint = getCurrentPosHint();

        SharedPreferences.Editor edit = mNpSharedPrefs.edit();

        if (isQueueMode())
        {
            edit.putLong("q_id", currentId);
            edit.putInt("q_posHint", posHint);
            edit.putString("q_uri", uri.toString());
            edit.putInt("q_posHint", posHint);
        }
        else
        {
            edit.putLong("id", currentId);
            edit.putInt("posHint", posHint);
            edit.putString("uri", uri.toString());
            edit.putInt("shf", mShuffle);
        }

        edit.commit();
    }

    /**
     * A failed load closes all cursors. A successful queue exit is normalised to 2.
     */
    public final int restoreNP(boolean useQueueMode)
    {
        int res = loadNP(useQueueMode);
        if (res < 0)
        {
            closeNowPlaying();
        }

        else if (useQueueMode)
        {
            res = 2;
        }
        return res;
    }

    /**
     * exitQueue true reads the normal keys even while in the queue. In the queue otherwise, the q_
     * keys are read and the current mode is kept.
     */
    private int loadNP(boolean exitQueue)
    {
        int res = -6;
        SharedPreferences sharedPrefs = mNpSharedPrefs;

        long id;
        int posHint;
        String uri;
        int shuffle;

        if (isQueueMode() && !exitQueue)
        {
            id = sharedPrefs.getLong("q_id", 0L);
            posHint = sharedPrefs.getInt("q_posHint", -1);
            uri = sharedPrefs.getString("q_uri", null);
            shuffle = mShuffle;
        }
        else
        {
            id = sharedPrefs.getLong("id", 0L);
            posHint = sharedPrefs.getInt("posHint", -1);
            uri = sharedPrefs.getString("uri", null);
            shuffle = sharedPrefs.getInt("shf", mShuffle);
        }

        // Both an id and a uri the library recognises are needed. The id is appended to the path,
        // for example files plus 42 with hint 3 gives files/42?pos=3.
        if (id != 0 && uri != null)
        {
            Uri fileUri = Uri.parse(uri);
            if (mRestLibrary.getMatchCode(fileUri) != -1)
            {
                Uri.Builder builder = fileUri.buildUpon().appendEncodedPath(Long.toString(id));
                if (posHint != -1)
                {
                    builder.appendQueryParameter("pos", Integer.toString(posHint));
                }
                // The saved mode is passed as the stashed mode, so it overrides any shf in the
                // stored uri.
                res = toUri(builder.build(), false, shuffle);
            }
        }
        return res;
    }
    // endregion

    // region <Meta>
    private String getNextTrackInfoString()
    {
        Cursor filesCursor = mFilesCursor;
        if (filesCursor == null || filesCursor.isAfterLast() || filesCursor.isBeforeFirst())
        {
            return null;
        }

        int oldPos = filesCursor.getPosition();

        Cursor catCursor = mCatCursor;
        try
        {
            int res = 1;
            if (mRepeat != 3 || isQueueMode())
            {
                res = next(true, true);
            }
            String label = null;
            if (res < 0)
            {
                if (res == -11)
                {
                    if (catCursor != null || isQueueMode())
                    {
                        label = getPrevNextCategoryName(catCursor, mCatUriMatch, true);
                    }
                }
                return getNextTrackInfoStringFromRes(res, label);
            }

            if (filesCursor.isAfterLast() || filesCursor.isBeforeFirst())
            {
                return null;
            }


            long id = filesCursor.getLong(0);

            // Loads the details of the probed row through the shared track cursor, which is
            // requeried for this id.
            Cursor cursor = getCurrentTrackCursor(id);
            if (cursor == null)
            {
                return null;
            }

            if (cursor.moveToNext())
            {
                String nextLine = getNextTrackInfoStringFromCursor(cursor);
                return nextLine;
            }

            return null;
        }
        finally
        {
            filesCursor.moveToPosition(oldPos);
        }
    }

    @Nullable
    private String getPrevNextCategoryName(@Nullable Cursor catCursor, @NonNull UriEntity catUriMatch, boolean next)
    {
        String result = null;

        if (catUriMatch.entity instanceof QueueEntity)
        {
            result = mContext.getString(R.string.playqueue);
        }
        else
        {
            catCursor = (Cursor) UiUtils.assertNonNull(catCursor);

            LibraryEntity.CategoryEntity entity = (LibraryEntity.CategoryEntity) catUriMatch.entity;

            int oldPos = catCursor.getPosition();
            try
            {
                if (next)
                {
                    if (!catCursor.moveToNext())
                    {
                        // wrap around to the first category
                        if (catCursor.getCount() > 1 && catCursor.moveToFirst())
                        {
                        }
                        else
                        {
                            return result;
                        }
                    }
                }
                else
                {
                    if (!catCursor.moveToPrevious())
                    {
                        // wrap around to the last category
                        if (catCursor.getCount() > 1 && catCursor.moveToLast())
                        {
                        }
                        else
                        {
                            return null;
                        }
                    }
                }

                try
                {
                    long id = catCursor.getLong(0);

                    SQLiteDatabase db = (SQLiteDatabase) UiUtils.assertNonNull(mDb);
                    String _result = entity.queryName(db, id, entity.getTitleColumn());
                    result = _result;
                }
                catch (Exception e)
                {
                    Log.e("RestNowPlaying", "", e);
                }
            }
            finally
            {
                catCursor.moveToPosition(oldPos);
            }
        }
        return result;
    }

    @Nullable
    private String getNextTrackInfoStringFromCursor(@NonNull Cursor c)
    {
        StringBuilder s = mStringBuilder;

        s.setLength(0);

        String tag_title1 = c.getString(1);
        String path = UiUtils.emptyIfNull(c.getString(0));
        String tag_artist = c.getString(3);
        String tag_album = c.getString(2);

        long artistId = c.getLong(13);
        long albumArtistId = c.getLong(20);
        long albumId = c.getLong(12);
        String albumArtist = c.getString(19);


        String untitled = mContext.getString(R.string.untitled);
        String title = Track.resolveDisplayName(tag_title1, null, path, untitled, TypedPrefs.title_filename);
        String artist = Track.resolveAlbumName(artistId, tag_artist, albumArtistId, albumArtist, RestLibrary.LibraryConstants.use_albumartist, "");
        String album = Track.resolveArtistName(albumId, tag_album, untitled, TypedPrefs.hide_unknown_album);
        // Empty parts are left out together with their separator; for example "Song - Artist" when
        // the album text is empty.
        s.append(title);
        if (artist.length() > 0)
        {
            s.append(" - ").append(artist);
        }
        if (album.length() > 0)
        {
            s.append(" - ").append(album);
        }

        return s.toString();
    }

    @Nullable
    private String getNextTrackInfoStringFromRes(int res, @Nullable String cat)
    {
        String dogMessageBugTheSystemShit51232 = null;

        switch (res)
        {
            case -10:
                dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.dogmsg_play_queue);
                break;

            case -9:
                dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.dogmsg_last_queue);
                break;

            case -8:
                dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.dogmsg_last_song);
                break;

            case -3:
                dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.start_of_category);
                break;
            case -11:
                if (cat != null)
                {
                    dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.repeating_start_of_category, cat);
                }
                else
                {
                    dogMessageBugTheSystemShit51232 = mContext.getResources().getString(R.string.repeating_songs);
                }
                break;
        }
        return dogMessageBugTheSystemShit51232;
    }

    @Nullable
    private Uri resolveTrackFilesUriForCatUriMatch(int catUriMatchCode, long id, long folderId, long albumId, long artistId, long albumArtistId)
    {
        Uri fileListUri = null;
        if (mCatUriMatch.entity instanceof LibraryEntity.CategoryEntity)
        {
            LibraryEntity.CategoryEntity navEntity = (LibraryEntity.CategoryEntity) mCatUriMatch.entity;
            SQLiteDatabase db = (SQLiteDatabase) UiUtils.assertNonNull(mDb);
            fileListUri = navEntity.resolveUri(db, id, folderId, albumId, artistId, albumArtistId);
        }
        return fileListUri;
    }

    /**
     * The first call runs the query and caches the cursor. Later calls rebind the id and requery
     * the same cursor, giving null if requery fails. A caller must finish reading before the next
     * call, since only one instance exists.
     */
    private Cursor getCurrentTrackCursor(final long id)
    {
        mOneArg[0] = Long.toString(id);

        Cursor results = mTrackCursor;
        if (results == null)
        {
            // Column indexes used by readers: 0 full path, 1 title, 2 album, 3 artist, 4 duration,
            // 5 tag status, 6 file type, 7 folder id, 9 is_cue, 10 offset, 11 track tag, 12 album
            // id, 13 artist id, 14 to 17 preset data, 18 rating, 19 album artist, 20 album artist
            // id, 21 waveform, 22 last position.
            String sql = "SELECT folders.path||folder_files.name, folder_files.title_tag, albums.album, artists.artist, folder_files.duration," +
                    " folder_files.tag_status, folder_files.file_type, folder_files.folder_id, folder_files._id, folders.is_cue," +
                    " folder_files.offset_ms, folder_files.track_tag," +
                    " folder_files.album_id," +
                    " folder_files.artist_id," +
                    " eq_preset_songs.preset_id," +
                    " eq_presets.preset," +
                    " eq_presets._data," +
                    " eq_presets.name," +
                    " folder_files.rating," +
                    " album_artists.album_artist," +
                    " folder_files.album_artist_id," +
                    " folder_files.wave," +
                    " folder_files.last_pos" +
                    "";

            String from = " FROM folder_files" +
                    " INNER JOIN folders ON folders._id=folder_files.folder_id" +
                    " LEFT JOIN albums ON albums._id=folder_files.album_id" +
                    " LEFT JOIN artists ON artists._id=folder_files.artist_id" +
                    " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" +
                    " LEFT JOIN eq_preset_songs ON eq_preset_songs.file_id=folder_files._id" +
                    " LEFT JOIN eq_presets ON eq_presets._id=eq_preset_songs.preset_id";
            String where = " WHERE folder_files._id=?";


            String SQL = sql + from + where;

            results = mContentProvider.rawQueryWithArgs(SQL, mOneArg);
            mTrackCursor = results;
        }
        else
        {
            // Reuse the cursor with the new id
            ((SQLiteCursor) results).setSelectionArguments(mOneArg);
            if (!((SQLiteCursor) results).requery())
            {
                results = null;
            }
        }

        return results;
    }

    // Converts the waveform blob into floats; 100-float waveforms reuse cached buffers
    @NonNull
    private float[] bytesToFloats(byte[] bytes)
    {
        // Four bytes make one float, read big-endian as ByteBuffer does by default. Trailing bytes
        // beyond a multiple of four are ignored; for example 40 bytes give 10 floats.
        final int floatLen = bytes.length / (Float.SIZE / Byte.SIZE);

        final float[] result = new float[floatLen];


        if (floatLen == 100)
        {
            ByteBuffer byteBuf;
            FloatBuffer floatBuf;
            // The cached buffers are rewound to position 0 before reuse; the float view keeps its
            // own position apart from the byte buffer.
            if (mDefaultByteBuffer != null && mDefaultFloatBuffer != null)
            {
                floatBuf = mDefaultFloatBuffer;
                byteBuf = mDefaultByteBuffer;

                ((Buffer) floatBuf).position(0);
                ((Buffer) byteBuf).position(0);
            }
            else
            {
                byteBuf = ByteBuffer.allocate(400);
                mDefaultByteBuffer = byteBuf;
                floatBuf = byteBuf.asFloatBuffer();
                mDefaultFloatBuffer = floatBuf;
            }
            byteBuf.put(bytes);
            floatBuf.get(result);
        }
        else
        {
            final ByteBuffer buf = ByteBuffer.wrap(bytes);
            final FloatBuffer bufFl = buf.asFloatBuffer();
            bufFl.get(result);
        }
        return result;
    }

    /**
     * Reads the current row's file id, loads its details, and builds a TrackEntry. Null is
     * returned for no row, no entity, or any failure, which is logged.
     */
    private TrackEntry getCurrentTrack()
    {
        Cursor filesCursor = mFilesCursor;
        TrackEntry result = null;
        if (filesCursor == null || filesCursor.isAfterLast() || filesCursor.isBeforeFirst())
        {
            return null;
        }

        RestFilesBase filesEntity = mFilesEntity;
        if (filesEntity == null)
        {
            return null;
        }

        long id = filesCursor.getLong(0);

        TrackEntry cached = mCurrentTrack;

        try
        {
            Cursor cursor = getCurrentTrackCursor(id);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {

                    String path = UiUtils.assertNonNull(cursor.getString(0));

                    String title = cursor.getString(1);
                    title = UiUtils.emptyIfNull(title);

                    String album = cursor.getString(2);
                    String artist = cursor.getString(3);
                    String albumArtist = cursor.getString(19);

                    int duration = cursor.getInt(4);

                    int tagStatus = cursor.getInt(5);
                    int fileType = cursor.getInt(6);

                    boolean isCue = cursor.getInt(9) != 0;
                    int trackOffset = cursor.getInt(10);

                    final int playbackOrder = cursor.getInt(11);

                    final long presetId = cursor.getLong(14);
                    final String presetData = cursor.getString(16);
                    final String presetName = cursor.getString(17);
                    final int rating = cursor.getInt(18);


                    // Total count and position describe the files cursor. The virtual id comes
                    // from its last column when it has more than one column.
                    int totalCount = filesCursor.getCount();
                    int position = filesCursor.getPosition();


                    // Last column of the files cursor
                    long virtualId = 0;
                    final int columnCount = filesCursor.getColumnCount();
                    if (columnCount > 1)
                    {
                        virtualId = filesCursor.getLong(columnCount - 1);
                    }


                    long folderId = cursor.getLong(7);


                    long artistId = cursor.getLong(13);
                    long albumArtistId = cursor.getLong(20);
                    long albumId = cursor.getLong(12);


                    float[] waveformArray = null;


                    byte[] waveform = cursor.getBlob(21);
                    if (waveform != null)
                    {
                        waveformArray = bytesToFloats(waveform);
                    }

                    int lastPosHint = cursor.getInt(22);


                    LibraryEntity catEntity = mCatUriMatch.entity;

                    Uri trackFilesUri;
                    // In mode 1 outside the queue, the track's own category list is used when it
                    // can be resolved. Otherwise the whole files list and its entity are used.
                    if (mShuffle == 1 && !isQueueMode())
                    {
                        // Whole library shuffle: resolve the files list of the track's category, if possible
                        int entityResId = catEntity.getUriCode();

                        trackFilesUri = resolveTrackFilesUriForCatUriMatch(entityResId, id, folderId, albumId, artistId, albumArtistId);
                        if (trackFilesUri == null)
                        {
                            catEntity = mRestLibrary.files;
                            trackFilesUri = mRestLibrary.files.getContentUri();
                            filesEntity = mRestLibrary.files;
                        }
                    }
                    else
                    {
                        trackFilesUri = (Uri) UiUtils.assertNonNull(mFilesUri);
                    }

                    final TrackEntry lastStoredStateTrack = this.mLastStoredStateTrack;
                    Uri loadedListUri = (Uri) UiUtils.assertNonNull(mActualLoadedFilesListUri);
                    int newTrackEntityFilesEntityUriCode = catEntity.getUriCode();

                    // Keep the stored serial if this is the same track as the stored state
                    if (lastStoredStateTrack != null)
                    {
                        // A matching stored state keeps its serial only if the shuffle mode equals
                        // its sourceId. Either way the stored state is dropped after this first
                        // build.
                        if (TrackEntry.matchesTrack(lastStoredStateTrack, id, virtualId, folderId, artistId, albumId, totalCount, position, path, newTrackEntityFilesEntityUriCode, fileType, isCue, trackOffset, loadedListUri) && mShuffle == lastStoredStateTrack.sourceId)
                        {
                            forceNPSerial(lastStoredStateTrack.npSerial);
                        }

                        mLastStoredStateTrack = null;
                    }


                    String nextTrackInfoString = null;


                    // Must come after every column above is read, because getNextTrackInfoString
                    // requeries the same shared details cursor for the next row's id.
                    nextTrackInfoString = getNextTrackInfoString();

                    TrackEntry newTrackEntry = new TrackEntry(
                            id, virtualId, folderId, artistId, albumArtistId, albumId, mNPSerialId, totalCount, position, path, null,
                            newTrackEntityFilesEntityUriCode,
                            UiUtils.nonNull(mContext.getString(catEntity.getTitleRes())),
                            UiUtils.resolveContextResourceId(mContext, catEntity.getColorRes()),
                            mShuffle,
                            title, album, artist, albumArtist, duration,
                            lastPosHint, playbackOrder, rating,
                            tagStatus,
                            nextTrackInfoString, mPrevCategoryLabel, mNextCategoryLabel, supportsCategoryNavigation(),
                            waveformArray,
                            fileType,
                            isCue, trackOffset,
                            presetId, presetData, presetName,
                            trackFilesUri, loadedListUri,

                            mNextTrackSerial.getAndIncrement(),

                            filesEntity);


                    if (newTrackEntry.equals(cached))
                    {
                        // keep the existing instance for an unchanged track
                        result = cached;
                    }
                    else
                    {
                        result = newTrackEntry;
                    }


                }
                else
                {
                    Log.e("RestNowPlaying", "getCurrentTrack empty cursor");
                }
            }
            else
            {
                Log.e("RestNowPlaying", "getCurrentTrack null cursor");
            }
        }
        catch (Throwable e)
        {
            Log.e("RestNowPlaying", "id=" + id, e);
        }

        return result;
    }
    // endregion
}
