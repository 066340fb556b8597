/*
 * Searches across several library entities and maps a selection made in the search results back
 * onto those entities. queryFiltered runs the "flt" query parameter against up to eight child
 * entities, placing a header row before each non-empty result, merging the results into one cursor
 * and writing the header positions into the SearchArgs. queryCursor and queryListItems take a flat
 * id array plus a "types" array of per-entity counts. They slice the ids with a running offset and
 * pass each slice to that entity's QueryByIds methods. Index i means the same entity throughout:
 * bit i of search_cats, args.separators[i], types[i] and entities[i].
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SearchProvider extends RestFilesBase implements LibraryEntity.Positioned {
	/**
	 * The _id given to every header row placed in front of a result section.
	 */
	private static final String HEADER_ID = "-2";
	/**
	 * Columns of the one-row header cursors; each row holds HEADER_ID and the entity's title
	 * string.
	 */
	private static final String[] ID_TITLE_PROJECTION = new String[] {"_id", "title"};

	@NonNull
	private final Uri contentUri;
	@NonNull
	final BaseRestLibraryEntity[] entities;

	public SearchProvider(@NonNull final RestLibrary library) {
		super(library);
		contentUri = NullChecks.nonNull(library.rootUri.buildUpon().appendEncodedPath("search").build());
		entities = new BaseRestLibraryEntity[] {
				library.folders, library.albums, library.artistsList, library.albumArtistsSource,
				library.composerHandler, library.genreTable, library.playlists, library.files,
		};
	}

	@Override
	public void registerUris(final UriHandler.UriRegistry registry) {
		// Code 700 equals getUriCode; the massops pattern matches the URI that buildUri returns.
		registry.addUri("search", 700, this);
		registry.addUri("search/massops", 536871613, this);
	}

	@Override
	public int getUriCode() { return 700; }

	@Override
	public Class getEntityClass() {	return SearchProvider.class; }

	@Override
	protected boolean isValidSelector(final int sel) { return false; }

	@NonNull
	@Override
	public String getPathSegment() { return "search"; }

	@NonNull
	@Override
	public LibraryEntity getParentEntity() { return library; }

	@Override
	public long getIdFromUri(final Uri uri) { return 0; }

	@Override
	public long getMatchType(final Uri uri) { return 0; }

	@Override
	public LibraryEntity getSource() { return this; }

	@Override
	public Uri getParentUri(final Uri uri) { return library.getContentUri(); }

	@Override
	public Uri getRootUri(final Uri uri) { return library.getContentUri(); }

	@Override
	public Uri getContentUri() { return contentUri; }

	@Override
	public int getTitleRes() { return R.string.search_title; }

	public int[] getDescRes() { return R.styleable.search_icon; }

	@Override
	public int getColorRes() { return R.attr.search_color; }

	public int getSortOrder() { return -1; }

	public void setSortOrder(final int val) { }

	@Override
	public int getQueryType() { return 0; }

	public int getListZoom() { return 0; }

	public void setListZoom(final int position) { }

	@Override
	public Object accept(final Visitor visitor, final Object arg) { return visitor.visitSearchProvider(this, arg); }

	@Override
	public Uri buildUri(@NonNull final Uri parentUri, final boolean massOpsFlag) {
		// Always the search mass-ops uri, whatever parentUri is
		return NullChecks.nonNull(contentUri.buildUpon().appendEncodedPath("massops").build());
	}

	@Override
	public LibraryEntity withFlag(final boolean massOpsFlag) { return this; }

	@Nullable
	public LibraryEntity entityAt(final int pos) {
		// An out-of-range position gives null instead of throwing.
		return pos >= 0 && pos < entities.length ? entities[pos] : null;
	}

	public int indexOfEntity(@NonNull final LibraryEntity entity) {
		// Matches by reference identity, not equals; returns -1 when the entity is not one of the
		// listed ones.
		final BaseRestLibraryEntity[] entities = this.entities;
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == entity) { return i; }
		}
		return -1;
	}

	@Nullable
	public Cursor queryFiltered(final Context context, @NonNull final SQLiteDatabase db, @NonNull final CursorQueries.SearchArgs args) {
		final Uri uri = args.uriToQuery;
		final String query = uri.getQueryParameter("flt");
		Cursor filtered = null;
		// A missing query or one shorter than two characters skips all searching and clears the
		// separator data in args.
		if (query != null && query.length() >= 2) {
			final String[][] seps = args.separators;
			final IntArraySet sepPoses = new IntArraySet(8);
			final ArrayList<String> qargs = new ArrayList<>();
			final StringBuilder filter = new StringBuilder();

			// Build global filter, args, etc.
			final String[] qqargs = new String[3];
			final SQLiteQueryBuilder filterQb = new SQLiteQueryBuilder();
			library.folders.buildQuery(library.folders.getContentUri(), filterQb, query, filter, qargs, qqargs);

			// Loop over the entities and filter them using entity-specific criteria
			// Append the filter-specific conditions
			// Merge all the cursors into one
			final ArrayList<Cursor> cursors = new ArrayList<>(8);
			int curPos = 0;
			// RestLibrary.LibraryConstants.search_cats = bitmask of 8 categories.
			int searches = RestLibrary.LibraryConstants.search_cats;
			int separators = -1;
			final BaseRestLibraryEntity[] entities = this.entities;
			for (int i = 0; i < entities.length; i++) {
				// if this search category isn't enabled in settings, skip it
				if ((searches & (1 << i)) == 0) { continue; }
				// if there are no columns for this category - skip too
				final String[] seps2 = seps[i];
				// A null column set means the category has nothing to show, so it is skipped like
				// a disabled one.
				if (seps2 == null) { continue; }
				// query this entity cursor
				final BaseRestLibraryEntity entity = NullChecks.assertNonNull(entities[i]);
				final Cursor subCursor = queryEntity(db, entity, seps2, query);
				// if there are any items in this entity, then add them
				if (subCursor != null) {
					final int scnt = subCursor.getCount();
					if (scnt > 0) {
						// Positions count the header rows: with 3 folder rows and then 2 album
						// rows, the headers land at 0 and 4, the rows at 1-3 and 5-6, and curPos
						// ends at 7.
						sepPoses.add(curPos);// pos of separator
						final MatrixCursor cursor = new MatrixCursor(ID_TITLE_PROJECTION);
						final int titleRes = entity.getTitleRes();
						cursor.addRow(new Object[] { HEADER_ID, context.getString(titleRes) });
						cursors.add(cursor);
						cursors.add(subCursor);
						curPos += scnt + 1;
						// Only the files section (index 7) sets this, to the position of its first
						// data row: with its header at 7 and 5 rows, curPos becomes 13 and the
						// value is 8; otherwise it stays -1.
						separators = i == 7 ? curPos - scnt : separators;
					} else {
						// Empty sub-cursors are closed here because they are not added to the
						// merge.
						subCursor.close();
					}
				}
			}

			// Null when no enabled category returned rows.
			filtered = cursors.size() > 0 ? new MergeCursor(cursors.toArray(new Cursor[cursors.size()])) : null;
			if (sepPoses.size > 0) {
				final int[] sepPoses2 = new int[sepPoses.size];
				// The values are copied into an array of exactly size elements, since the set's
				// backing array can be longer.
				System.arraycopy(sepPoses.values, 0, sepPoses2, 0, sepPoses.size);
				args.separatorPoses = sepPoses2;
			}
			args.separatorCount = separators;
		} else {
			args.separatorCount = -1;
			args.separatorPoses = null;
		}
		return filtered;
	}

	/**
	 * Lets the entity fill the builder, selection and arguments, then replaces qargs[1] with a
	 * case-insensitive sort column chosen by the entity's URI code; an unknown code throws
	 * IllegalArgumentException. The rows are read with the caller's seps columns; the entity's
	 * returned projection is only checked for null, which logs and returns null.
	 */
	private static Cursor queryEntity(final SQLiteDatabase db, @NonNull final BaseRestLibraryEntity entity, @NonNull final String[] seps, final String query) {
		Cursor cursor = null;
		// [0] group by, [1] sort order, [2] limit
		final String[] qargs = new String[3];
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final ArrayList<String> args = new ArrayList<>();

		final int sourceType = entity.getUriCode();
		final StringBuilder where = new StringBuilder();
		final String[] proj;
		switch (sourceType) {
			case 268435466:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = "folders.name COLLATE NOCASE";
				break;
			case 268435486:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = "title_tag COLLATE NOCASE";
				break;
			case 268435556:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = "playlists.playlist COLLATE NOCASE";
				break;
			case 268435656:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = AlbumList.getAlbumSortField() + " COLLATE NOCASE";
				break;
			case 268435776:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = "genre COLLATE NOCASE";
				break;
			case 268435956:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = ArtistsSource.getSortColumn() + " COLLATE NOCASE";
				break;
			case 268435976:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = AlbumArtistsSource.getAlbumArtistSortColumn() + " COLLATE NOCASE";
				break;
			case 268436056:
				proj = entity.buildQuery(entity.getContentUri(), qb, query, where, args, qargs);
				qargs[1] = ComposerHandler.getSortColumn() + " COLLATE NOCASE";
				break;

			default: throw (new IllegalArgumentException("queryCore FAIL match " + sourceType + " entity=" + entity));
		}
		if (proj == null) { Log.e("RestSearch", "query() defaultColumn == null"); }
		else {
			final String selection = where.toString();
			final String[] selArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
			final String where2 = qargs[0];
			final String sort = qargs[1];
			final String limit = qargs[2];
			try {
				// qargs[0] is passed as the GROUP BY clause and qargs[2] as the row limit.
				cursor = qb.query(db, seps, selection, selArgs, where2, null, sort, limit);
			} catch (final Throwable th) {
				throw th;
			}
		}
		return cursor;
	}

	@Nullable
	public Cursor queryTitles(@NonNull final SQLiteDatabase db, @NonNull final String[] proj, @NonNull final String query) {
		final String[] qargs = new String[3];
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final ArrayList<String> args = new ArrayList<>();
		final StringBuilder where = new StringBuilder();

		final Uri ucontent = library.files.getContentUri();

		library.files.buildQuery(ucontent, qb, query, where, args, qargs);
		qargs[1] = "title_tag COLLATE NOCASE";
		final String selection = where.toString();
		final String[] selArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
		final String where2 = qargs[0];
		final String sort = qargs[1];
		return qb.query(db, proj, selection, selArgs, where2, null, sort, "1");
	}

	@Override
	public String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection
			, final StringBuilder sel, final ArrayList<String> args, final String[] qargs) {
		throw new AssertionError();
	}

	@Override
	public void fillPluralIds(final int[] ids, final UriAndIds uriAndIds) {
		// Slot 0 gets the main plural resource and slot 1 the secondary one.
		ids[0] = R.plurals.search_items;
		ids[1] = R.plurals.search_items_secondary;
	}

	@Override
	public boolean appendIdsWhere(final long[] arr, final int off, final int len, final int queryType
			, final StringBuilder where, final StringBuilder sel) {
		throw new AssertionError();
	}

	@Override
	public Cursor queryIds(final RestProvider provider, final Uri uri, final long[] ids, final int idsOffset, final int idsLen
			, final int queryType, final int limit) {
		throw new AssertionError();
	}

	@Override
	public String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder qb, final ArrayList<String> args, final String[] qargs) {
		return null;
	}

	@Override
	public Cursor queryCursor(final RestProvider provider, final UriAndIds uriAndIds, final int limit) {
		// Returns null for no ids, for several ids without extras, or when "types" is missing or
		// its length is not 8. Ids are consumed in entity order: with types {2,0,3,0,0,0,0,0},
		// folders gets ids[0..1] and artistsList gets ids[2..4].
		final long[] ids = uriAndIds.ids;
		final Bundle extraData = uriAndIds.extraParams;
		if (ids.length == 0) { return null; }

		if (ids.length >= 2 && extraData == null) { return null; }// multiple ids must always have extras!

		// extraData -> IntArray "types" - the number of selected items per entity
		final int[] types;
		if (extraData != null) {
			types = extraData.getIntArray("types");
			if (types == null || types.length != 8) { return null; }// wrong extras
		} else {
			// a single id without extras -> results from the last entity only
			types = ids.length == 1 ? new int[8] : null;
			if (types == null) { return null; }// can't have many ids without extra
			types[7] = 1;
		}

		int offset = 0;
		final ObjectList cursors = new ObjectList(false, 8, Cursor.class);
		// A limit of zero or less means no limit; each cursor's count is subtracted, so with a
		// limit of 10 and 6 folder rows, 4 remain for the later entities and the loop stops once
		// none remain.
		int limit2 = limit <= 0 ? Integer.MAX_VALUE : limit;
		for (int i = 0; i < types.length; i++) {
			final int len = types[i];
			if (len > 0) {
				final BaseRestLibraryEntity entity = NullChecks.assertNonNull(entities[i]);
				final LibraryEntity eSource = entity.withFlag(false);
				// UriBuilderOps entities get the slice length as the query type; the others get 0.
				int type = entity instanceof LibraryEntity.UriBuilderOps ? len : 0;
				final Cursor cursor;
				if (eSource instanceof LibraryEntity.QueryByIds) {
					final Uri eUri = entity.buildUri(entity.getContentUri(), false);
					cursor = ((LibraryEntity.QueryByIds)eSource).queryIds(provider, eUri, ids, offset, len, type, limit2);
				} else {
					// The offset still advances past the skipped slice so later entities read
					// their own ids.
					offset += len;
					continue;
				}
				offset += len;
				if (cursor != null) {
					final int count = cursor.getCount();
					if (limit2 > 0) {
						limit2 -= count;
					}
					if (count > 0) {
						// Empty cursors are closed rather than merged.
						cursors.add(cursor);
					} else {
						cursor.close();
					}
					if (limit2 <= 0) { break; }
				}
			}
		}

		return cursors.size == 0 ? null : new MergeCursor((Cursor[])cursors.items);
	}

	@Override
	public IdList queryListItems(final RestProvider provider, final UriAndIds uriAndIds) {
		final long[] ids = uriAndIds.ids;
		final Bundle extraData = uriAndIds.extraParams;
		// multiple items, no filter - can't list
		if (ids.length == 0 || extraData == null) { return null; }
		// extraData -> IntArray "types" - the number of selected items per entity
		final int[] types;
		final IdList idlins;
		types = extraData.getIntArray("types");
		if (types == null || types.length != 8) { return null; }// wrong extras
		int offset = 0;
		idlins = new IdList(ids.length);
		for (int i = 0; i < types.length; i++) {
			final int len = types[i];
			if (len > 0) {
				final LibraryEntity baseEntity = NullChecks.assertNonNull(entityAt(i));
				final LibraryEntity eSource = baseEntity.withFlag(true);
				int type = baseEntity instanceof LibraryEntity.UriBuilderOps ? len : 0;
				final IdList ids2;
				if (eSource instanceof LibraryEntity.QueryByIds) {
					final Uri eUri = baseEntity.buildUri(baseEntity.getContentUri(), true);
					try {
						ids2 = ((LibraryEntity.QueryByIds)eSource).queryItems(provider, eUri, ids, offset, len, type);
						if (ids2 != null && !(eSource instanceof LibraryEntity.ExtendedOps) && !(eSource instanceof LibraryEntity.Flagged)) {
							idlins.addAll(ids2);
						}
					} catch (final MassOps.ConflictException e) {
						if (e.conflicts != null && !(eSource instanceof LibraryEntity.ExtendedOps) && !(eSource instanceof LibraryEntity.Flagged)) {
							idlins.addAll(e.conflicts);
						}
						throw new MassOps.ConflictException(this, idlins, e.message);
					}
				}
				// The offset advances whether or not the entity supports QueryByIds, which keeps
				// the slices aligned with "types".
				offset += len;
			}
		}

		return idlins;
	}
}
