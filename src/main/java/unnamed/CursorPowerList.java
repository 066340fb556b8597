/*
 * Abstract list adapter whose rows come from a database cursor loaded through a query chain.
 * load() cancels any queued query, builds a request through the subclass, stamps it with the row
 * id to position to, and enqueues it; LoadCallback receives the result on the main executor. If
 * updateAttached() reports the list is ready, the cursor is taken at once; otherwise the result is
 * parked in pendingItem until attachTo() applies it. The request whose cursor is shown stays in
 * pendingRequest and is released when a newer one replaces it or on reset(). Row ids from cursor
 * column 0 serve as stable ids and search keys.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BusActionButton;
import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class CursorPowerList extends LayoutTypeAdapter implements ItemProvider.SearchMatcher, ItemProvider.IdSource, ItemProvider.OwnerAttacher, ItemProvider.StableIdProvider {
	@NonNull
	public PowerList powerList;

	@Nullable
	public Cursor cursor; // null when not loaded yet


	protected @Nullable Operation loader;
	/**
	 * Loaded request which arrived while the list was not ready, applied on attach
	 */
	protected @Nullable CursorQueries.QueryArgs pendingItem;
	/**
	 * Request whose cursor is currently shown
	 */
	public @Nullable CursorQueries.QueryArgs pendingRequest;

	private boolean firstLoad = true;

	public long currentId;

	public int resId;

	@NonNull
	public final RestLibrary cache;

	public CursorPowerList(@NonNull Context _context, @NonNull ViewRecycler source, @NonNull PowerList pl, int _resId) {
		super(_context, source);

		cache = RestLibrary.get(_context);
		powerList = pl;
		if(_resId != 0) {
			// The constructor argument is a theme attribute, resolved through the current theme to
			// the resource it points to; passing 0 leaves resId at 0.
			_context.getTheme().resolveAttribute(_resId, UiUtils.sTmpValue, true);
			resId = UiUtils.sTmpValue.resourceId;
		}
	}

	@Override
	public int getViewType(int type) {
		int t;
		// Type -4 maps to the loading-row layout; every other type is resolved by the base
		// adapter.
		if(type == -4) t = R.layout.ltem_loading;
		else {
			t = super.getViewType(type);
		}
		return t;
	}

	@Nullable
	public abstract String getTitle(int listType);

	@Override
	public void reset() {
		cursor = null;
		// Both the shown request and any parked one are released, and count drops to 0, so the
		// list shows no rows.
		if(pendingRequest != null) {
			pendingRequest.release();
			pendingRequest = null;
		}
		count = 0;
		releasePending();
	}

	@NonNull
	public abstract CursorQueries.QueryArgs createRequest();

	/**
	 * Returns the id the list is positioned to after the load
	 */
	public abstract long computeId();

	@NonNull
	public abstract Uri getContentUri();

	@Override
	public long getStableId(int pos) {
		Cursor cursor = this.cursor;
		final long res;
		// Column 0 is read as the row id; a position outside the cursor, or no cursor yet, gives
		// id 0.
		if(cursor != null && cursor.moveToPosition(pos)) {
			res = cursor.getLong(0/*BaseColumns._ID*/);
		} else {
			res = 0;
		}
		return res;
	}

	@Override
	public final void reserveIds(long[] ids) {
		reserveCursorIds(ids, cursor);
	}

	@Override
	public final int fetchIds(@NonNull long[] baseIds, @NonNull int[] outPositions) {
		return fetchCursorIds(baseIds, outPositions, cursor);
	}

	@Override
	public final int match(long id, int positiveDirection, int negativeDirection, int preferredPos, boolean ignoreColumn) {
		// Searches column 0 of the loaded cursor for id, starting near preferredPos; a cursor must
		// already be loaded.
		return DataUtils.findPositionById((Cursor)UiUtils.assertNonNull(cursor), 0/*_ID*/, id, positiveDirection, negativeDirection, preferredPos, ignoreColumn);
	}

	private void releasePending() {
		if(pendingItem != null) {
			pendingItem.release();
			pendingItem = null;
		}
	}

	public final void setCurrentId(long targetId) {
		currentId = targetId;
	}

	public final void load() {
		// A result parked from an earlier load would be stale once a new query starts, so it is
		// released first.
		if(pendingItem != null) {
			releasePending();
		}
		Operation loader = this.loader;
		// The chain is built once from services fetched by these custom names and then reused;
		// later calls cancel whatever is still queued before enqueuing.
		if(loader == null) {
			ExecutorProvider exs = (ExecutorProvider)UiUtils.assertNonNull((ExecutorProvider)context.getApplicationContext().getSystemService("__Executors"));
			CursorQueries cursorQueries = (CursorQueries)UiUtils.assertNonNull((CursorQueries)context.getApplicationContext().getSystemService("__DataAPI"));
			loader = cursorQueries
					.createChain()
					.chain(new LoadCallback())
					.setExecutor(exs.mainExecutor);
			this.loader = loader;
		} else {
			loader.cancelAll();
		}
		final CursorQueries.QueryArgs a = createRequest();
		// currentId is stored on both the adapter and the request, so setPosition() can later tell
		// whether the result still matches the id the list wanted.
		currentId = computeId();
		a.scannedTargetPosId = currentId;
		loader.enqueue(a);
	}

	public final class LoadCallback extends Operation {
		@Override
		public final boolean isStopped() {
			return true;
		}

		@Override
		public final boolean process(Object data) {
			final CursorQueries.QueryArgs a = (CursorQueries.QueryArgs)data;
			// Results that arrive before the list is ready are held in pendingItem and applied
			// later by attachTo().
			if(CursorPowerList.this.updateAttached()) {
				CursorPowerList.this.onDataLoaded(a);
			} else {
				CursorPowerList.this.pendingItem = a;
			}
			return true;
		}
	}

	@Override
	public final void attachTo(ItemProvider.AttachOwner owner) {
		if(pendingItem != null) {
			onDataLoaded(pendingItem);
			pendingItem = null;
		}
	}

	public void onCursorChanged() {
	}

	public void onDataLoaded(@NonNull CursorQueries.QueryArgs request) {
		// The cursor is taken while an owner holds the adapter and while none does (not yet shown: the
		// preset panel's list of all presets loads before the list shows it). The first result can
		// position the list.
		if(!isDetached() || owner == null) {
			// A newer result releases the request shown before it; the same request delivered
			// twice is kept.
			if(pendingRequest != null && pendingRequest != request) {
				pendingRequest.release();
			}
			final Cursor c = request.getCursor();
			// A null cursor counts as zero rows.
			count = c != null ? c.getCount() : 0;
			cursor = c;
			pendingRequest = request;
			onCursorChanged();
			detachFromOwner();
		}
		// Only the first delivered result may move the list, so later reloads leave the scroll
		// position alone.
		if(firstLoad) {
			setPosition(request);
			firstLoad = false;
		}
	}

	public void setPosition(@NonNull CursorQueries.QueryArgs a) {
		int pos = a.targetPos;
		// Example: load() set currentId to 42, and the request carries scannedTargetPosId 42 and
		// targetPos 10, so the list jumps to row 10. If setCurrentId() changed currentId in the
		// meantime, or targetPos is -1, the list does not move.
		if(pos != -1 && a.scannedTargetPosId == currentId) {
			powerList.setPos(pos);
		}
	}

	public final void bindButton(@NonNull View v, @Nullable String titleFormat) {
		final BusActionButton button = (BusActionButton)v.findViewById(R.id.button);
		button.setStringArg(titleFormat);
		button.setVisibility(View.VISIBLE);
		// A click posts go_to_sdcard asynchronously on the app's message bus with zero arguments
		// and no object.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				MessageBus.MessageBusHelper.getBus(context, R.id.message_bus).postAsync(R.id.go_to_sdcard, 0, 0, null);
			}
		});
	}
}
