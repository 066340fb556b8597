/*
 * Runs list queries against a provider and writes the results into argument objects. A
 * ListForUriOperation from createChain queries the provider. It then optionally finds a target
 * row, section start positions and one metadata row, and finally calls a ResultHandler.
 * SearchListOperation instead runs a filtered search on the readable database. The argument
 * objects own the cursors stored in them and close them when their reference count reaches zero.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import com.lanvobex.audioplayer.rest.RestProvider;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class CursorQueries extends _u5c5.DataApi {
	@NonNull public final RestProvider provider;
	@NonNull public final ExecutorProvider executor;
	@NonNull public final RestLibrary dataApi;

	/**
	 * Throws AssertionError when the provider has no REST library, so dataApi is never null
	 * afterwards.
	 */
	public CursorQueries(@NonNull final RestProvider provider, final ExecutorProvider executor){
		this.provider = provider;
		this.executor = executor;
		final RestLibrary restLibrary = provider.restLibrary;
		if(restLibrary == null){
			throw new AssertionError();
		}
		dataApi = restLibrary;
	}

	@NonNull
	public final ListForUriOperation createChain(){
		final ListForUriOperation chain = new ListForUriOperation();
		chain.setExecutor(executor.getExecutor());
		return chain;
	}

	/**
	 * Keeps the last error passed to onError, replacing any earlier one, even with null.
	 */
	public abstract static class ErrorHolder implements Operation.ErrorCallback {
		@Nullable public Throwable error;

		@Override
		public final void onError(@Nullable final Throwable error){
			this.error = error;
		}
	}

	public static class CursorHolder extends ErrorHolder {
		@Nullable public final String[] projection;
		protected Cursor cursor;
		/**
		 * Starts at 1 for the creator; release closes only when the count reaches exactly 0, so
		 * calls past that point close nothing.
		 */
		public int refCount = 1;

		public CursorHolder(@Nullable final String[] projection){
			this.projection = projection;
		}

		public final void release(){
			if(--refCount == 0){
				close();
			}
		}

		public void close(){
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}

		public int getCount(){
			return cursor != null? cursor.getCount(): 0;
		}

		@Nullable
		public final Cursor getCursor(){
			return cursor;
		}

		@Override
		public String toString(){
			return super.toString() + " [projection=" + Arrays.toString(projection) + " cursor=" + cursor + "]" +
					(error != null? " exp=" + error: "");
		}
	}

	/**
	 * Carries query inputs in and, after runQuery, the cursor, target position, section starts and
	 * metadata cursor out.
	 */
	public static class QueryArgs extends CursorHolder {
		@Nullable public final String az; // azString
		/**
		 * Column read to find each section start; a negative value turns the section scan off.
		 */
		public final int azColumn;
		@Nullable public String sortOrder;

		/** Cached results */
		public int[] azPoses;
		public int targetPos = -1;
		public long scannedTargetPosId = 0; // caches the id found while scanning for targetPos

		@NonNull
		public final Uri uriToQuery;
		/**
		 * When false and a cursor comes back, runQuery sets targetPos to -1 and the cached id to
		 * 0.
		 */
		public final boolean scanTargetPos;

		@Nullable public Uri metaUri;
		@Nullable public Cursor metaCursor;
		@Nullable public String[] metaProjection;

		public QueryArgs(@Nullable final String[] projection, @NonNull final Uri uriToQuery, final boolean scanTargetPos, @Nullable final String az, final int azColumn){
			super(projection);
			this.uriToQuery = uriToQuery;
			this.scanTargetPos = scanTargetPos;
			this.az = az;
			this.azColumn = azColumn;
		}

		@Override
		public void close(){
			super.close();
			if(metaCursor != null){
				metaCursor.close();
				metaCursor = null;
			}
		}

		@Override
		public String toString(){
			return super.toString() + " [uriToQuery=" + uriToQuery + " targetPos=" + targetPos + " scanTargetPos=" + scanTargetPos + " scannedTargetPosId=" + scannedTargetPosId + " azColumn=" + azColumn + " az=" + az + " azPoses=" + Arrays.toString(azPoses) + " metaUri=" + metaUri + " metaProjection=" + Arrays.toString(metaProjection) + " metaCursor=" + metaCursor + "]";
		}
	}

	/** Extension of QueryArgs that allows to handle results by additional callback */
	public interface ResultHandler {
		/**
		 * Called last in runQuery, after every result field is set, when the argument object
		 * implements this interface.
		 */
		void handle(@NonNull ListForUriOperation listForUriOperation);
	}

	/**
	 ! Arguments for SearchListOperation */
	public static class SearchArgs extends QueryArgs {
		@NonNull public final String[][] separators;
		@Nullable public int[] separatorPoses;
		public int separatorCount;

		public SearchArgs(@NonNull final Uri uriToQuery, @NonNull final String[][] separators){
			super(null, uriToQuery, false, null, -1);
			this.separators = separators;
		}

		@Override
		public String toString(){
			return super.toString() + " separatorPoses=" + (separatorPoses != null? Arrays.toString(separatorPoses): "null");
		}
	}

	public final class ListForUriOperation extends Operation {
		/** The queries this operation runs on (LocalFileListItem reads its provider's context). */
		@NonNull public final CursorQueries owner = CursorQueries.this;

		@Override
		public final boolean process(final Object arg){
			return runQuery((QueryArgs)arg);
		}
		
		/**
		 * Leaves every field untouched when the provider returns null; otherwise stores the cursor
		 * and fills the derived fields in order.
		 */
		public final boolean runQuery(final QueryArgs args){
			final Cursor cursor = provider.query(args.uriToQuery, args.projection, null, null, args.sortOrder);
			if(cursor != null){
				args.cursor = cursor;
				/* touch count */ cursor.getCount();

				if(args.scanTargetPos){
					int target = -1;
					final String fragment = args.uriToQuery.getEncodedFragment();
					// A cached id and position take precedence; the fragment and its "pos" query
					// parameter are read only while no id is cached.
					int tmpPos = args.targetPos;
					long tmpId = args.scannedTargetPosId;
					if(tmpId == 0 && fragment != null && fragment.length() > 0){ // id resolved from fragment, eg ...#12345
						tmpId = DataUtils.parseLongOrZero(fragment);
						tmpPos = DataUtils.getIntQueryParam(args.uriToQuery, "pos");
					}
					// An id that no longer matches any row is dropped, so the next run falls back
					// to the URI fragment.
					if(tmpId != 0 && (target = DataUtils.findPositionById(cursor, 0, tmpId, tmpPos, -1, -1, false)) == -1){
						tmpId = 0; // ids are not actual
					}
					args.targetPos = target;
					args.scannedTargetPosId = tmpId;
				}else{
					args.targetPos = -1;
					args.scannedTargetPosId = 0;
				}
				// One start position is computed per az character, the map sparing a repeated
				// character a second search; e.g. "A#C" searches A, B and C.
				if(args.az != null && args.az.length() > 0 && args.azColumn >= 0){
					final SparseIntArray map = new SparseIntArray(args.az.length());
					final int[] azPoses = new int[args.az.length()];
					final int azColumn = args.azColumn;
					// '#' stands for the char following the previous one
					char ch = 0;
					for(int i = 0; i < args.az.length(); i++){
						final char azChar = args.az.charAt(i);
						if(azChar == '#'){
							ch++;
						}else{
							ch = azChar;
						}
						azPoses[i] = findSectionIndex(map, cursor, ch, azColumn);
					}
					args.azPoses = azPoses;
					// The section search moves the cursor around, so it is rewound before being
					// handed out.
					cursor.moveToFirst();
				}
				if(args.metaUri != null){
					try{
						// The sort string carries LIMIT 1, so when it follows ORDER BY in SQL at
						// most one row comes back.
						Cursor metaCursor = provider.query(args.metaUri, args.metaProjection, null, null, "NULL LIMIT 1");
						if(metaCursor != null){
							// An empty result is closed and not stored; a kept cursor is left on
							// its first row.
							if(metaCursor.getCount() == 0 || !metaCursor.moveToNext()){
								metaCursor.close();
								metaCursor = null;
							}
							args.metaCursor = metaCursor;
						}
					}catch(final Exception e){
						Log.e("DataAPI ListForUriChain", "", e);
					}
				}

				if(args instanceof ResultHandler){
					((ResultHandler)args).handle(this);
				}
			}
			return true;
		}
	}

	public final class SearchListOperation extends Operation {
		@Override
		public final boolean process(final Object arg){
			final SearchArgs args = (SearchArgs)arg;

			final SQLiteDatabase db = provider.getReadableDatabase();
			if(db == null){
				Log.e("DataAPI SearchListForUriChain", "doOperation no DB cursor args=" + args, new Exception());
				return true;
			}
			final Cursor cursor = dataApi.searchProvider.queryFiltered(provider.getContext(), db, NullChecks.assertNonNull(args));
			if(cursor != null){
				args.cursor = cursor;
				/* touch count */ cursor.getCount();
				args.targetPos = -1; // no target position scan here
				args.scannedTargetPosId = 0;
			}
			return true;
		}
	}

	public static final class NpSerialArgs extends QueryArgs {
		public final int npSerial;

		public NpSerialArgs(@Nullable final String[] projection, @NonNull final Uri uriToQuery, final int npSerial){
			super(projection, uriToQuery, false, null, -1);
			this.npSerial = npSerial;
		}

		@Override
		public final String toString(){
			return super.toString() + " [npSerial=" + npSerial + "]";
		}
	}

	/** Binary search for the first position whose azColumn value starts with ch; results are cached in map */
	static int findSectionIndex(final SparseIntArray map, final Cursor cursor, char ch, final int azColumn){
		final int count = cursor.getCount();
		// A cached entry is reused; Integer.MIN_VALUE marks a character not searched yet.
		int position = map.get(ch, Integer.MIN_VALUE);
		if(Integer.MIN_VALUE == position){
			int start = 0;
			int end = count;
			position = (start + end) / 2;

			// Yields the first row whose upper-cased initial equals ch, else its insertion point;
			// e.g. initials A,A,B,C with ch B: row 2 matches so end becomes 2, row 1 is A so start
			// becomes 2, result 2.
			while(position < end){
				cursor.moveToPosition(position);
				String s = cursor.getString(azColumn);
				// A null value sorts before every letter, so the search continues after it.
				if(s == null){
					start = position + 1;
					if(start >= count){
						position = count;
						break;
					}
					position = (start + end) / 2;
					continue;
				}

				// Finding Target Letter
				char targetLetter;
				if(s.length() == 0){
					targetLetter = ' ';
				}else{
					targetLetter = Character.toUpperCase(s.charAt(0));
				}
				final char upperCh = Character.toUpperCase(ch);

				final int compare = ((targetLetter > upperCh)? 1: ((targetLetter < upperCh)? -1: 0)); // assuming sorting is done ascending
				if(compare != 0){
					if(compare < 0){
						start = position + 1;

						if(start >= count){
							position = count;
							break;
						}
					}else{
						end = position;
					}
				}else{
					// A match at start is the leftmost one, since every row before start compared
					// lower.
					if(start == position){
						break;
					}
					end = position;
				}
				position = (start + end) / 2;
			}

			// Misses are cached too, as the insertion point or count.
			map.put(ch, position);
		}
		return position;
	}
}
