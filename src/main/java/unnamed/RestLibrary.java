/*
 * Exposes a music library as a tree of content URIs under one authority, with itself as the root
 * entity and a fixed set of child entities built in the constructor. Each entity constructor
 * receives this instance, and addUri puts a path, code and handler into the one shared matcher;
 * getMatchCode, findHandler, findEntity, findUriEntity and findResult then resolve incoming URIs
 * against it. Static helpers parse numeric ids out of URI paths, move a trailing numeric segment
 * into the fragment, build LIKE, IN and equality SQL clauses, and run one-value queries.
 * fixDatabaseCounts recomputes stored counts and removes empty rows, and LibraryConstants holds
 * process-wide sort, limit and zoom settings with version-based defaults.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.KeepClassMembers;

/**
 * The root node of the URI tree: it is also the registry that child entities add their paths to,
 * and the search entity that decides which handlers take part in search.
 */
public class RestLibrary implements UriHandler.UriRegistry, LibraryEntity.SearchEntity, LibraryEntity.ZoomSettings, LibraryEntity.UriBuilderOps {
	/**
	 * One shared zero-length array, so callers can return an empty result without allocating a new
	 * one each time.
	 */
	@SuppressWarnings({"MismatchedReadAndWriteOfArray", "NullableProblems"})
	@NonNull
	public static final int[] EMPTY_INTS = new int[0];

	/**
	 * Always ends in ".data" because the constructor appends it to the given name.
	 */
	public final String authority;
	@NonNull
	public final Uri rootUri;
	/**
	 * Tree of registered paths; each node carries an int code and a handler value, and every
	 * lookup method in this class goes through it.
	 */
	private final UriMatcherNode uriMatcher;

	@NonNull
	public final UriEntity rootSource;

	@NonNull
	public final RestFilesBase.Files files;
	@NonNull
	public final RestFilesBase.MostPlayedFiles mostPlayedFiles;
	@NonNull
	public final RestFilesBase.TopRatedFiles topRatedFiles;
	@NonNull
	public final RestFilesBase.LowRatedFiles lowRatedFiles;
	@NonNull
	public final RestFilesBase.RecentlyAddedFiles recentlyAddedFiles;
	@NonNull
	public final RestFilesBase.RecentlyPlayedFiles recentlyPlayedFiles;
	@NonNull
	public final RestFilesBase.LongFiles longFiles;
	@NonNull
	public final RestFilesBase.RawFiles rawFiles;

	@NonNull
	public final GenreTable genreTable;
	@NonNull
	public final GenreTable.GenreFilesTable genreFilesTable;
	@NonNull
	public final AlbumList.GenreAlbums genreAlbums;
	@NonNull
	public final AlbumList.GenreAlbumFiles genreAlbumFiles;

	@NonNull
	public final StorageProvider storageProvider;
	
	@NonNull
	public final ArtistsSource.ArtistsList artistsList;
	@NonNull
	public final ArtistsSource.ArtistFiles artistFiles;

	@NonNull
	public final AlbumList.ArtistAlbums artistAlbums;
	@NonNull
	public final AlbumList.ArtistAlbumFiles artistAlbumFiles;

	@NonNull
	public final AlbumArtistsSource albumArtistsSource;
	@NonNull
	public final AlbumArtistsSource.AlbumArtistFiles albumArtistFiles;

	@NonNull
	public final AlbumList.AlbumsByArtist albumsByArtist;
	@NonNull
	public final AlbumList.AlbumsByArtistFiles albumsByArtistFiles;

	@NonNull
	public final ComposerHandler composerHandler;
	@NonNull
	public final ComposerHandler.ComposerFiles composerFiles;
	@NonNull
	public final AlbumList.ComposerAlbums composerAlbums;
	@NonNull
	public final AlbumList.ComposerAlbumFiles composerAlbumFiles;

	@NonNull
	public final AlbumList.Albums albums;
	@NonNull
	public final AlbumList.AlbumFiles albumFiles;

	@NonNull
	public final AlbumList.AlbumArtistAlbums albumArtistAlbums;
	@NonNull
	public final AlbumList.AlbumArtistAlbumFiles albumArtistAlbumFiles;

	@NonNull
	public final Folders folders;
	@NonNull
	public final Folders.FolderFiles folderFiles;

	@NonNull
	public final FolderHierarchyTable folderHierarchyTable;
	@NonNull
	public final FolderHierarchyTable.FolderHierarchyFiles folderHierarchyFiles;

	@NonNull
	public final Playlists playlists;
	@NonNull
	public final Playlists.PlaylistEntries playlistEntries;

	@NonNull
	public final QueueEntity queueEntity;

	@NonNull
	public final SearchProvider searchProvider;
	@NonNull
	public final EntityTable entityTable;
	@NonNull
	public final EqPresets eqPresets;
	@NonNull
	public final ReverbPresetProvider reverbPresetProvider;
	@NonNull
	public final MassOps massOps;

	@NonNull
	public static RestLibrary get(Context context) {
		// The application object is asked rather than any other Context, so the application's
		// getSystemService must answer the name "RestLibrary" with this instance.
		RestLibrary svc = (RestLibrary)(!(context instanceof Application) ? context.getApplicationContext() : context).getSystemService("RestLibrary");
		// A missing instance is treated as a setup error and fails at once, never as a null
		// result.
		if(svc == null) throw new AssertionError();
		return svc;
	}

	public RestLibrary(String authority) {
		this.authority = (authority + ".data");
		rootUri = (new Uri.Builder().scheme("content").authority(this.authority).build());

		if(rootUri == null) throw new AssertionError();
		
		// The matcher and the root entry exist before any child entity receives this, so addUri
		// calls made while those constructors run find the matcher already in place.
		uriMatcher = new UriMatcherNode();
		// Registers the root itself with code 0, the same value getUriCode returns.
		uriMatcher.addPath(this.authority, "//", 0, this);

		rootSource = new UriEntity(this, rootUri);

		System.nanoTime();

		// The child entities are created in a fixed order, and each one is given this library as
		// its owner.
		files = new RestFilesBase.Files(this);
		mostPlayedFiles = new RestFilesBase.MostPlayedFiles(this);
		topRatedFiles = new RestFilesBase.TopRatedFiles(this);
		lowRatedFiles = new RestFilesBase.LowRatedFiles(this);
		recentlyAddedFiles = new RestFilesBase.RecentlyAddedFiles(this);
		recentlyPlayedFiles = new RestFilesBase.RecentlyPlayedFiles(this);
		longFiles = new RestFilesBase.LongFiles(this);
		rawFiles = new RestFilesBase.RawFiles(this);

		// genres
		genreTable = new GenreTable(this);
		genreFilesTable = new GenreTable.GenreFilesTable(this);
		genreAlbums = new AlbumList.GenreAlbums(this);
		genreAlbumFiles = new AlbumList.GenreAlbumFiles(this);

		// storages
		storageProvider = new StorageProvider(this);

		artistsList = new ArtistsSource.ArtistsList(this);
		artistFiles = new ArtistsSource.ArtistFiles(this);
		artistAlbums = new AlbumList.ArtistAlbums(this);
		artistAlbumFiles = new AlbumList.ArtistAlbumFiles(this);

		albumArtistsSource = new AlbumArtistsSource(this);
		albumArtistFiles = new AlbumArtistsSource.AlbumArtistFiles(this);

		albumsByArtist = new AlbumList.AlbumsByArtist(this);
		albumsByArtistFiles = new AlbumList.AlbumsByArtistFiles(this);

		// composers
		composerHandler = new ComposerHandler(this);
		composerFiles = new ComposerHandler.ComposerFiles(this);
		composerAlbums = new AlbumList.ComposerAlbums(this);
		composerAlbumFiles = new AlbumList.ComposerAlbumFiles(this);

		albums = new AlbumList.Albums(this);
		albumFiles = new AlbumList.AlbumFiles(this);

		albumArtistAlbums = new AlbumList.AlbumArtistAlbums(this);
		albumArtistAlbumFiles = new AlbumList.AlbumArtistAlbumFiles(this);

		folders = new Folders(this);
		folderFiles = new Folders.FolderFiles(this);

		folderHierarchyTable = new FolderHierarchyTable(this);
		folderHierarchyFiles = new FolderHierarchyTable.FolderHierarchyFiles(this);

		// playlists
		playlists = new Playlists(this);
		playlistEntries = new Playlists.PlaylistEntries(this);

		queueEntity = new QueueEntity(this);
		searchProvider = new SearchProvider(this);
		entityTable = new EntityTable(this);
		eqPresets = new EqPresets(this);
		reverbPresetProvider = new ReverbPresetProvider(this);
		massOps = new MassOps(this);
	}

	@NonNull
	@Override
	public Uri getContentUri() {
		return rootUri;
	}

	/** The root has no path segment of its own: its path is the authority's root. */
	@NonNull
	@Override
	public String getPathSegment() {
		return "";
	}

	@NonNull
	@Override
	public LibraryEntity getParentEntity() {
		// The root is its own parent, so a walk up the parent chain stops here instead of reaching
		// null.
		return this;
	}

	@Override
	public LibraryEntity asEntity() {
		// Used as an entity, the root stands for the plain files list.
		return files;
	}

	@Override
	public RestLibrary getLibrary() {
		return this;
	}

	@Override
	public int getUriCode() {
		// Matches the code the root was registered with in the constructor.
		return 0;
	}

	@Override
	public int getTitleRes() {
		return R.string.r;
	}

	@Override
	public int getPluralsRes() {
		return R.plurals.l11l;
	}

	public int[] getDescRes() {
		return R.styleable.iIiI;
	}

	@Override
	public int getColorRes() {
		return R.attr.true_;
	}

	@Override
	public int getIconAttr() {
		return 0;
	}

	@Override
	public long getIdFromUri(Uri uri) {
		// The root URI carries no id, so id, match type, parent and root lookups give 0 or null.
		return 0;
	}

	@Override
	public long getMatchType(Uri uri) {
		return 0;
	}

	@Override
	public Uri getParentUri(Uri uri) {
		return null;
	}

	@Override
	public Uri getRootUri(Uri uri) {
		return null;
	}

	@Override
	public Object accept(Visitor visitor, Object in) {
		return visitor.visitLibrary(this, in);
	}

	@Override
	public @NonNull Class getEntityClass() {
		return getClass();
	}

	@Override
	public Uri.Builder buildItemUri(long id, int flags) {
		// The root has no items, columns or table of its own, so each of these calls is a usage
		// error and throws.
		throw new AssertionError();
	}

	public String getDisplayColumn() {
		throw new AssertionError();
	}

	@Override
	public String getIdColumn() {
		throw new AssertionError();
	}

	@Override
	public String getTableKey() {
		throw new AssertionError();
	}

	@Override
	public String getTitleColumn() {
		throw new AssertionError();
	}

	@Override
	public String getSubtitleColumn() {
		throw new AssertionError();
	}

	@Override
	public String getExtraColumn() {
		throw new AssertionError();
	}

	@Override
	public Uri.Builder buildFilesUri(long libType, long fragmentId, int flags) {
		// All three arguments are ignored; the result is always a builder on the files URI.
		return files.getContentUri().buildUpon();
	}

	@Override
	public Uri resolveUri(SQLiteDatabase db, long uriCode, long fragmentId, long libType, long ownerId, long itemId) {
		// Only the code -2 is resolved here, to the raw files URI; every other code gives null.
		if(uriCode == -2L) {
			return rawFiles.getContentUri();
		}
		return null;
	}

	@Override
	public long resolveId(SQLiteDatabase db, long id) {
		// Ids need no translation at the root level, so the input id is returned unchanged.
		return id;
	}

	@Override
	public int getQueryType() {
		return 1;
	}

	@Override
	public int getListZoom() {
		// The zoom level lives in the static LibraryConstants field, so every RestLibrary instance
		// in the process shares one value.
		return LibraryConstants.list_zoom_library;
	}

	@Override
	public void setListZoom(int list_zoom) {
		LibraryConstants.list_zoom_library = list_zoom;
	}

	@Override
	public Uri buildUri(Uri fileUri, boolean shuffle) {
		throw new AssertionError();
	}

	@Override
	public LibraryEntity withFlag(boolean limited) {
		throw new AssertionError();
	}

	/** get the top-level category entity for the given type, null for unknown types */
	public LibraryEntity.Category getCategory(int type) {
		// For example, type 5 gives folders, type 11 gives genreTable, and 0 or 12 fall through to
		// default and return null.
		LibraryEntity.Category category = null;
		switch(type) {
			case 1:
				category = files;
				break;
			case 2:
				category = rawFiles;
				break;
			case 3:
				category = albums;
				break;
			case 4:
				category = albumsByArtist;
				break;
			case 5:
				category = folders;
				break;
			case 6:
				category = folderHierarchyTable;
				break;
			case 7:
				category = artistsList;
				break;
			case 8:
				category = albumArtistsSource;
				break;
			case 9:
				category = playlists;
				break;
			case 10:
				category = composerHandler;
				break;
			case 11:
				category = genreTable;
				break;
			default:
				break;
		}
		return category;
	}

	/** get the internal int code of our uri */
	public int getMatchCode(Uri uri) {
		UriMatcherNode node = uriMatcher.findNode(uri);
		// A URI with no matching node gives -1, which is distinct from the root's code 0.
		return (node != null ? node.code : -1);
	}

	/** match a uri and get the handler */
	@Nullable
	public UriHandler findHandler(Uri uri) {
		// The stored node value is cast to UriHandler, so only handlers should be registered
		// through addUri.
		return (UriHandler)uriMatcher.match(uri);
	}

	/** The entity of a table name as the public API names it ("files", "queue" ...): the entity of its uri. */
	@Nullable
	public LibraryEntity entityForTable(@Nullable String table) {
		return table != null ? findEntity(rootUri.buildUpon().appendEncodedPath(table).build()) : null;
	}

	@Nullable
	public LibraryEntity findEntity(Uri uri) {
		UriHandler h = (UriHandler)uriMatcher.match(uri);
		// A match whose handler is not a LibraryEntity is treated as no entity and gives null.
		return h instanceof LibraryEntity ? (LibraryEntity)h : null;
	}

	@Nullable
	public UriEntity findUriEntity(@NonNull Uri uri) {
		UriMatcherNode node = uriMatcher.findNode(uri);
		if(node != null) {
			UriHandler handler = (UriHandler)node.value;
			// Both checks must pass: a node with code -1 or a handler that is not a LibraryEntity
			// gives null, not a wrapper.
			if(node.code != -1 && handler instanceof LibraryEntity) {
				return new UriEntity((LibraryEntity)handler, uri);
			}
		}
		return null;
	}

	@Nullable
	public UriResult findResult(@NonNull Uri uri) {
		// Returns the raw matcher node, so callers can read both its type and its value.
		return uriMatcher.findNode(uri);
	}

	@SuppressWarnings("UnusedDeclaration")
	public interface UriResult {
		public int getType();
		public Object getValue();
	}

	@NonNull
	public static final String afterFirstDot(@NonNull String fullFilename) {
		int pos = fullFilename.indexOf('.');
		// For example, "a.b.c" gives "b.c", "abc." gives the empty string, and a name with no dot
		// is returned unchanged.
		return pos >= 0 && pos + 1 <= fullFilename.length() ? Utils.nonNull(fullFilename.substring(pos + 1)) : fullFilename;
	}

	public static final long parseSegmentId(@Nullable Uri uri) {
		// Only the second path segment is read: "/files/42/x" gives 42, while "/files/abc", a
		// single segment or a null uri all give 0.
		long id = 0;
		if(uri == null) return id;
		List<String> segs = uri.getPathSegments();
		if(segs.size() >= 2) { // "/files/<id>/"
			String seg = segs.get(1);
			try {
				id = Long.parseLong(seg);
			} catch(Exception ignored) {}
		}
		return id;
	}

	// parse the last segment as id, 0 if it is missing or not a number
	public static final long parseLastSegmentId(@NonNull Uri uri) {
		long id = 0;
		List<String> segs = uri.getPathSegments();
		int num = segs.size();
		if(num > 0) { // "/files/<id>"
			String seg = segs.get(num - 1);
			try {
				// Overflow and non-digits are both swallowed here, leaving id at 0.
				id = Long.parseLong(seg);
			} catch(Exception ignored) {}
		}
		return id;
	}

	@NonNull
	public static Uri.Builder stripQuery(@NonNull Uri uri) {
		// Only the query is dropped; the path and fragment are kept as they are.
		Uri.Builder b = (Uri.Builder)Utils.nonNull(uri.buildUpon());
		b.encodedQuery(null);
		return b;
	}

	/**
	 * Clears the fragment and moves a trailing numeric path segment into it
	 *
	 * @param uri the uri
	 * @return the builder
	 */
	@NonNull
	public static Uri.Builder stripFragment(@NonNull Uri uri) {
		// The old fragment is cleared first, so if the last segment is not numeric the result has
		// no fragment at all.
		Uri.Builder b = (Uri.Builder)Utils.nonNull(uri.buildUpon().encodedFragment(null));
		setFragmentFromLastSegment(uri.getEncodedPath(), b);
		return b;
	}

	@Nullable
	public static Uri.Builder getParentUri(@NonNull Uri uri, @NonNull String fragmentSeg) {
		Uri.Builder b = null;
		String path = uri.getEncodedPath();
		// The last occurrence of fragmentSeg is used, and a match at index 0 counts as not found,
		// which gives null.
		int idx = path.lastIndexOf(fragmentSeg);
		if(idx != -1 && idx != 0) {
			// Cuts off fragmentSeg together with the character before it, which is taken to be the
			// separating slash. For example, "/albums/5/files" with "files" gives "/albums/5", and
			// the step below turns that into path "/albums" with fragment "5".
			String parentPath = path.substring(0, idx - 1); 
			b = uri.buildUpon();
			b.encodedFragment(null);
			b.encodedQuery(null);
			b.encodedPath(parentPath);
			setFragmentFromLastSegment(parentPath, b);
		}
		return b;
	}

	@Nullable
	private static String parseNumberSegment(@NonNull String path, int pos) {
		int len = path.length();
		if(pos < len) {
			int end = pos;
			if(path.charAt(pos) == '-') {
				end = pos + 1;
				if(end >= len) {
					return null; // a lone trailing "-"
				}
			}
			for(; end < len; end++) {
				char c = path.charAt(end);
				if(c == '/') {
					break;
				}
				if(!(c >= '0' && c <= '9')) {
					return null;
				}
			}
			// The segment is empty, as in "//", so there is no number to return.
			if(pos == end) {
				return null;
			}
			return path.substring(pos, end);
		}
		return null;
	}

	/**
	 * Moves a trailing numeric segment from the path into the fragment; a null path or one ending
	 * in '/' leaves the builder unchanged.
	 */
	private static void setFragmentFromLastSegment(@Nullable String path, @NonNull Uri.Builder b) {
		if(path != null) {
			int len = path.length();
			int idx = path.lastIndexOf('/');
			if(idx != len - 1) {
				String fragment = parseNumberSegment(path, idx + 1);
				if(fragment != null) {
					// With no slash at all, as in "42", the whole path is the number, so the path
					// is cleared and the fragment becomes "42".
					if(idx >= 0) {
						b.encodedPath(path.substring(0, idx));
					} else {
						b.encodedPath(null);
					}
					b.encodedFragment(fragment);
				}
			}
		}
	}

	/**
	 * path must not be null. "/files/42" gives 42, while "/files/42/", "/files/x" or a value too
	 * large for a long give 0.
	 */
	public static long parseTrailingId(String path) {
		long id = 0;
		int len = path.length();
		int idx = path.lastIndexOf('/');
		if(idx != len - 1) {
			boolean has_digit = parseNumberSegment(path, idx + 1) != null;

			if(has_digit) {
				// parseNumberSegment only checks the format here; the text up to the end of the
				// path is what gets parsed.
				String fragment = path.substring(idx + 1);
				try {
					id = Long.parseLong(fragment, 10);
				} catch(Exception ignored) {}
			}
		}
		return id;
	}

	public static long getPathSegmentId(int segIdx, @NonNull Uri uri) {
		return getPathSegmentIdFrom(segIdx, Utils.emptyIfNull(uri.getEncodedPath()));
	}

	/**
	 * segIdx counts from 0 after the leading slash: for "/albums/5/files", segIdx 1 gives 5, and
	 * segIdx 0 gives 0 because "albums" is not a number.
	 */
	public static long getPathSegmentIdFrom(int segIdx, @Nullable String path) {
		if(path == null || path.length() == 0) return 0;
		int idx = 0;
		if(path.charAt(0) == '/') {
			idx++;
		}
		for(int i = 0; i < segIdx; i++) {
			// The search starts one character past idx, so each step jumps to the slash that ends
			// the current segment.
			idx = path.indexOf('/', ++idx);
			// Asking for more segments than the path has gives 0.
			if(idx == -1) {
				return 0;
			}
			idx++;
		}
		String digits = parseNumberSegment(path, idx);
		if(digits == null) {
			return 0;
		} else {
			try {
				return Long.parseLong(digits, 10);
			} catch(Exception ignored) {}
		}
		return 0;
	}

	@Nullable
	public static String getLastPathSegment(@NonNull Uri uri) {
		String path = uri.getEncodedPath();
		int len = path.length();
		int idx = path.lastIndexOf('/');
		//noinspection ConstantConditions,MagicNumber
		return idx != -1 && idx != --len ? path.substring(idx + 1) : null;
	}

	@Override
	public void addUri(@NonNull String path, int code, @NonNull UriHandler handler) {
		// Every path is registered under this library's own authority, so entities never name it
		// themselves.
		uriMatcher.addPath(authority, path, code, handler);
	}

	/** do full data fixing */
	public static boolean fixDatabaseCounts(@NonNull SQLiteDatabase db) {
		boolean needEmptyViewUpdate = false;

		// Cue folders that no file points to through cue_folder_id are removed first.
		db.delete("folders", "is_cue>=1 AND (SELECT COUNT(*) FROM folder_files WHERE cue_folder_id=folders._id)=0 ", null);

		// remove empty folders without any subfolders, repeated until none is left
		while(db.delete("folders", "(SELECT COUNT(*) FROM folder_files WHERE folder_id=folders._id)=0  AND (SELECT COUNT(*) FROM folders AS folders2 WHERE folders2.parent_id=folders._id)=0", null) > 0) {
		}

		// num_all_files is recomputed after the pruning, and the next delete depends on it to find
		// cue folders that are now empty.
		db.execSQL("UPDATE folders SET num_all_files=(SELECT COUNT(*) FROM folder_files WHERE folder_id=folders._id)");

		db.delete("folders", "is_cue>=1 AND num_all_files=0", null);

		// reset invalid cue folders
		db.execSQL("UPDATE folder_files SET cue_folder_id=NULL WHERE cue_folder_id IS NOT NULL AND (SELECT COUNT(*) FROM folder_files AS ff2 WHERE ff2.folder_id=folder_files.cue_folder_id)=0");

		// Subfolder counts are taken after every folder delete, so removed children are not
		// counted.
		db.execSQL("UPDATE folders SET num_subfolders=(SELECT COUNT(*) FROM folders AS folders2 WHERE folders2.parent_id=folders._id)");

		// num_files leaves out entries that belong to a cue folder, and num_cue_files counts only
		// those entries, so the two add up to num_all_files.
		db.execSQL("UPDATE folders SET num_files=(SELECT COUNT(*) FROM folder_files WHERE folder_id=folders._id AND folder_files.cue_folder_id IS NULL)");

		db.execSQL("UPDATE folders SET num_cue_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.folder_id=folders._id AND cue_folder_id IS NOT NULL)");

		// When joining is on, each file whose album_artist_id is 1000 is moved to an album with
		// the same title (ignoring case) whose album artist name equals the file's artist name. If
		// there is no such album, ifnull keeps the current album_id. This runs before the album
		// counts below, so those counts reflect the new links.
		if(LibraryConstants.join_albums) {
			System.currentTimeMillis();
			// link albums with non-exact album artists with exact album artist counterpart if exists (same album)
			db.execSQL("UPDATE folder_files SET album_id=ifnull((SELECT albums._id FROM album_artists INNER JOIN albums ON album_artists._id=albums.album_artist_id INNER JOIN artists ON album_artists.album_artist=artists.artist INNER JOIN albums AS albums2 ON albums2.album=albums.album COLLATE NOCASE WHERE albums.album_artist_id!=1000 AND artists._id=folder_files.artist_id AND albums2._id=folder_files.album_id LIMIT 1), folder_files.album_id) WHERE album_artist_id=1000");
		}

		db.execSQL("UPDATE albums SET num_files=(SELECT COUNT(*) FROM folder_files WHERE album_id=albums._id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM folder_files WHERE album_id=albums._id)");

		// Only rows with _id above 1000 are deleted when they have no files; rows at or below that
		// are kept even when empty. Any row deleted here or in the deletes below sets the result
		// to true.
		needEmptyViewUpdate |= db.delete("albums", "_id > 1000 AND (SELECT COUNT(*) FROM folder_files WHERE album_id=albums._id)=0", null) > 0;

		db.execSQL("UPDATE composers SET num_files=(SELECT COUNT(*) FROM folder_files WHERE composer_id=composers._id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM folder_files WHERE composer_id=composers._id)");

		needEmptyViewUpdate |= db.delete("composers", "_id > 1000 AND (SELECT COUNT(*) FROM folder_files WHERE composer_id=composers._id)=0", null) > 0;

		db.execSQL("UPDATE artists SET num_files=(SELECT COUNT(*) FROM folder_files WHERE artist_id=artists._id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM folder_files WHERE artist_id=artists._id)");

		needEmptyViewUpdate |= db.delete("artists", "_id > 1000 AND (SELECT COUNT(*) FROM folder_files WHERE artist_id=artists._id)=0", null) > 0;

		db.execSQL("UPDATE album_artists SET num_files=(SELECT COUNT(*) FROM folder_files WHERE album_artist_id=album_artists._id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM folder_files WHERE album_artist_id=album_artists._id)");

		needEmptyViewUpdate |= db.delete("album_artists", "_id > 1000 AND (SELECT COUNT(*) FROM folder_files WHERE album_artist_id=album_artists._id)=0", null) > 0;

		db.execSQL("UPDATE genres SET num_files=(SELECT COUNT(*) FROM genre_entries INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id WHERE genre_entries.genre_id=genres._id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM genre_entries INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id WHERE genre_entries.genre_id=genres._id)");

		// Genres are pruned by their genre_entries rows, not by a join with folder_files as their
		// counts are.
		needEmptyViewUpdate |= db.delete("genres", "_id > 1000 AND (SELECT COUNT(*) FROM genre_entries WHERE genre_id=genres._id)=0", null) > 0;

		db.execSQL("UPDATE artist_albums SET num_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.artist_id=artist_albums.artist_id AND folder_files.album_id=artist_albums.album_id AND folder_files.cue_folder_id IS NULL), num_all_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.artist_id=artist_albums.artist_id AND folder_files.album_id=artist_albums.album_id)");

		// Pairs are kept when artist_id is 1000 or below or album_id is 1 or below, whatever their
		// file count.
		needEmptyViewUpdate |= db.delete("artist_albums", "artist_id > 1000 AND album_id > 1 AND (SELECT COUNT(*) FROM folder_files WHERE folder_files.album_id=artist_albums.album_id AND folder_files.artist_id=artist_albums.artist_id)=0", null) > 0;
		
		// Playlist counts and album years are refreshed last, after all file links and deletes are
		// final.
		Playlists.refreshAllCounts(db);

		AlbumList.updateAlbumYears(db);

		// Reports only album, composer, artist, album artist, genre and artist-album deletions;
		// folder deletions never set it.
		return needEmptyViewUpdate;
	}

	public static void resetTagStatus(SQLiteDatabase db) {
		// Sets tag_status to 0 for every file whose album_artist_id is 1000; no other rows are
		// touched.
		db.execSQL("UPDATE folder_files SET tag_status=0 WHERE album_artist_id=1000");
	}
	
	@Override
	public void registerUris(UriHandler.UriRegistry reg) {
		throw new AssertionError();
	}

	@Override
	public int getMinDepth() {
		return 0;
	}

	@Override
	public void fillPluralIds(@NonNull int[] pluralIds, @NonNull UriAndIds values) {
		throw new AssertionError();
	}

	@Override
	public boolean accepts(@NonNull UriHandler handler) {
		// exclude self
		return !(handler instanceof RestLibrary) && handler instanceof LibraryEntity.SearchEntity;
	}

	@Override
	public String queryName(@NonNull SQLiteDatabase db, long id, @Nullable String filter) {
		// The root has no name of its own, so this always gives null.
		return null;
	}

	public static boolean appendLikeClauses(CharSequence constraint, String[] columns, @Nullable StringBuilder out_sb, @Nullable ArrayList args) {
		// Returns false and adds nothing when the constraint is empty or either output is null.
		if(constraint == null || constraint.length() == 0 || out_sb == null || args == null) {
			return false;
		}
		// Splits on single spaces, and each keyword becomes one bound argument of the form
		// %keyword%, escaped.
		String[] keywords = constraint.toString().split(" ");

		int origLen = out_sb.length();
		for(int i = 0; i < keywords.length; i++) {
			// The arguments are added before the clause text, so the caller must keep args in the
			// same order as the ? placeholders in out_sb.
			args.add('%' + escapeLike(keywords[i]) + '%');
		}

		StringBuilder word = new StringBuilder();
		// The columns are joined with || into one expression, so a keyword may match across column
		// boundaries. For example, {title, artist} gives "title||artist LIKE ? ESCAPE '\'".
		for(int i = 0; i < columns.length; i++) {
			word.append(columns[i]);
			if(i < columns.length - 1) {
				word.append("||");
			} else {
				word.append(" LIKE ? ESCAPE '\\'");
			}
		}
		// Repeats the same LIKE test once per keyword, joined by AND: "a b" gives two tests and
		// the arguments "%a%" and "%b%".
		for(int i = 0; i < keywords.length; i++) {
			if(i != 0) out_sb.append(" AND ");
			out_sb.append(word);
		}
		return out_sb.length() > origLen;
	}

	@NonNull
	public static String escapeLike(@NonNull String like) {
		// Backslashes are doubled first so that the escapes added for % and _ are not doubled
		// again: "5%_a" becomes "5\%\_a".
		return like.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	public static String makeEqualsClause(String expr, String key, String value) {
		StringBuilder buf = new StringBuilder();
		buf.append(key).append('=');

		// The value is quoted, with inner single quotes doubled, so for example ("x>1", "name",
		// "O'Neil") gives name='O''Neil' AND (x>1).
		DatabaseUtils.appendEscapedSQLString(buf, value);

		// A null or empty expr leaves only the equality test.
		if(!(expr == null || expr.length() <= 0)) {
			buf.append(" AND (").append(expr).append(')');
		}
		return buf.toString();
	}

	public static void appendInClause(StringBuilder sb, String column, long[] ids) {
		// Covers the whole array.
		appendInClauseRange(sb, column, ids, 0, ids.length);
	}

	public static void appendInClauseRange(StringBuilder buf, String column, long[] ids, int offset, int numIds) {
		int end = offset + numIds - 1;
		// The range is clamped to the end of the array, so a numIds that is too large only reads
		// up to the last element.
		if(end > ids.length - 1) {
			end = ids.length - 1;
		}
		if(end < offset || offset >= ids.length) {
			return;
		}
		// A 0 at offset means nothing is appended at all, so the caller must check whether buf
		// changed.
		if(ids[offset] == 0) {
			return;
		}
		buf.append(column + " IN(");
		buf.append(ids[offset]);
		for(int i = offset + 1; i <= end; i++) {
			// Zero ids after the first are skipped: {3, 0, 5} gives "col IN(3,5)".
			if(ids[i] == 0) continue;
			buf.append(',').append(ids[i]);
		}
		buf.append(')');
	}

	public static long queryLongById(@NonNull BaseRestLibraryEntity ent, @NonNull SQLiteDatabase db, long id) {
		// Reads the entity's key column from its table for the row with the given _id.
		String query = "SELECT " + ent.getTableKey() + " FROM " + ent.getTableName() + " WHERE _id=?";
		return simpleQueryLong(db, query, id);
	}

	public static long simpleQueryLong(@NonNull SQLiteDatabase db, @NonNull String query, long id) {
		// The query must contain exactly one ? placeholder, which is bound to id.
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.bindLong(1, id);
		try {
			return stmt.simpleQueryForLong();
		} catch(SQLiteDoneException ignored) {
		} finally {
			stmt.close();
		}
		return 0;
	}

	@Nullable
	public static String queryStringById(@NonNull SQLiteDatabase db, @NonNull String query, long id) {
		// Same contract as simpleQueryLong, but a query with no row gives null.
		SQLiteStatement stmt = db.compileStatement(query);
		stmt.bindLong(1, id);
		try {
			return stmt.simpleQueryForString();
		} catch(SQLiteDoneException ignored) {
		} finally {
			stmt.close();
		}
		return null;
	}

	@SuppressWarnings({"PMD.FieldDeclarationsShouldBeAtStartOfClass"})
	@KeepClassMembers
	public static final class LibraryConstants {

		public static boolean join_albums;
		public static int files_sort;
		public static int folders_files_sort;
		public static int folders_sort;
		public static int folders_hier_files_sort;
		public static int albums_sort;
		public static int album_files_sort;
		public static int artists_sort;
		public static int artists_files_sort;
		public static int genres_sort;
		public static int genres_files_sort;
		public static int genres_albums_sort;
		public static int genres_albums_files_sort;
		public static int composers_sort;
		public static int composers_files_sort;
		public static int composers_albums_sort;
		public static int composers_albums_files_sort;
		public static int album_artists_sort;
		public static int album_artists_files_sort;
		public static int album_artists_albums_sort;
		public static int album_artists_albums_files_sort;
		public static int albums_by_artist_sort;
		public static int albums_by_artist_files_sort;
		public static int artists_albums_sort;
		public static int artists_albums_files_sort;
		public static int playlists_sort;
		public static int recently_added_files_limit;
		public static int recently_played_files_limit;
		public static int most_played_files_limit;
		public static int top_rated_files_limit;
		public static int low_rated_files_limit;
		public static int most_played_files_sort;
		public static int recently_added_files_sort;
		public static int recently_played_files_sort;
		// recently_played_from and recently_added_from are long values, unlike the int sorts and
		// limits around them.
		public static long recently_played_from;
		public static long recently_added_from;
		public static int folders_view;
		public static boolean no_sort_field;
		public static boolean show_cue_source;
		public static boolean use_albumartist;
		public static int long_files_min_duration;
		public static int long_files_sort;
		public static boolean pl_no_dups;
		public static boolean queue_no_shuffle;
		public static int search_cats;
		public static boolean sort_date_fs;

		//list zoom settings
		public static int list_zoom_library;
		public static int list_zoom_files;
		public static int list_zoom_most_played_files;
		public static int list_zoom_recently_added_files;
		public static int list_zoom_recently_played_files;
		public static int list_zoom_top_rated_files;
		public static int list_zoom_low_rated_files;
		public static int list_zoom_long_files;
		public static int list_zoom_folders;
		public static int list_zoom_folder_files;
		public static int list_zoom_folders_hier;
		public static int list_zoom_albums;
		public static int list_zoom_album_files;
		public static int list_zoom_artists;
		public static int list_zoom_artist_files;
		public static int list_zoom_artists_albums;
		public static int list_zoom_artists_albums_files;
		public static int list_zoom_albums_by_artist;
		public static int list_zoom_albums_by_artist_files;
		public static int list_zoom_album_artists;
		public static int list_zoom_album_artists_files;
		public static int list_zoom_album_artists_albums;
		public static int list_zoom_album_artists_albums_files;
		public static int list_zoom_composers;
		public static int list_zoom_composers_files;
		public static int list_zoom_composers_albums;
		public static int list_zoom_composers_albums_files;
		public static int list_zoom_genres;
		public static int list_zoom_genres_files;
		public static int list_zoom_genres_albums;
		public static int list_zoom_genres_albums_files;
		public static int list_zoom_playlists;
		public static int list_zoom_queue;
		public static int list_zoom_playlists_files;

	/** sets default sorts and limits for settings older than the given db version, returns true if any was set */
	public static boolean setDefaultSorts(int dbVer) {
		// The thresholds are cumulative. For example, dbVer 780 runs all three blocks, dbVer 795
		// runs only the last one, and 796 or above sets nothing and returns false.
		boolean ret = false;
		if(dbVer < 790) {
			ret = true;
			files_sort = 1;
			folders_sort = 0;
			folders_files_sort = 1;
			albums_sort = 0;
			album_files_sort = 0;
			artists_sort = 0;
			genres_sort = 0;
			composers_sort = 0;
			most_played_files_sort = 6;
			recently_added_files_sort = 4;
			recently_played_files_sort = 7;
			most_played_files_limit = 200;
			top_rated_files_limit = 200;
			low_rated_files_limit = 200;
			recently_added_files_limit = 200;
			recently_played_files_limit = 200;
		}
		// The blocks run in order, so these copies take the base sorts just set in the first block
		// when dbVer is below 790, or the values already present otherwise. For example,
		// artists_files_sort becomes 1 when the first block has run.
		if(dbVer < 795) {
			ret = true;

			folders_hier_files_sort = folders_files_sort;

			// artist files
			artists_files_sort = files_sort;
			// genres files
			genres_files_sort = files_sort;
			// genres albums
			genres_albums_sort = albums_sort;
			genres_albums_files_sort = album_files_sort;
			// composer files
			composers_files_sort = files_sort;
			// composer albums
			composers_albums_sort = albums_sort;
			composers_albums_files_sort = album_files_sort;
			// albums by artist
			albums_by_artist_sort = albums_sort;
			albums_by_artist_files_sort = files_sort;
			// artist albums
			artists_albums_sort = albums_sort;
			artists_albums_files_sort = album_files_sort;
			// album artist files
			album_artists_sort = artists_sort;
			album_artists_files_sort = files_sort;
			// album artists albums
			album_artists_albums_sort = albums_sort;
			album_artists_albums_files_sort = album_files_sort;
		}
		if(dbVer < 796) {
			ret = true;
			// 0xff sets all of the low eight bits, and long_files_sort copies the current
			// files_sort.
			search_cats = 0xff;
			long_files_sort = files_sort;
			// Stored in milliseconds, so 15 minutes is 900000.
			long_files_min_duration = 15 * 60000; // 15 mins
		}
		return ret;
	}
	}
}
