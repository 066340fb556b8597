/*
 * Pools detached views per view type: getView takes one queued view of that type or returns null,
 * and queueView adds a view unless it carries ITEM_TAG or its queue has no free slots.
 * RecyclerAccess finds the pool through the hosting activity, which must implement
 * RecyclerProvider.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class ViewRecycler {

	public static final Object ITEM_TAG = new Object();

	@NonNull
	private SparseStateCache cache = new SparseStateCache(8); // type -> RingBuffer

	public final View getView(int type) {
		final RingBuffer queue = (RingBuffer) cache.get(type);
		return queue != null ? (View) queue.poll() : null;
	}

	/**
	 * @return true if view was successfully queued.
	 */
	public final boolean queueView(int type, View view) {
		if (view.getTag() == ITEM_TAG) {
			return false;
		}
		var cache = this.cache;
		RingBuffer queue = (RingBuffer) cache.get(type);
		if (queue == null) {
			queue = new RingBuffer();
			cache.put(type, queue);
		} else if (queue.freeSlots <= 0) {
			return false;
		}
		// If the view can't be queued, drop the oldest queued view and retry once.
		if (!queue.offer(view)) {
			queue.poll();
			if (!queue.offer(view)) throw new RuntimeException("Can't queue item="+ view);
		}

		return true;
	}

	public static final class RecyclerAccess {
		@NonNull
		public static ViewRecycler get(Context context) {
			final Activity activity = UiUtils.findActivity(context);
			// A context whose activity is not a RecyclerProvider fails with an AssertionError
			// carrying the context.
			if (!(activity instanceof RecyclerProvider)) {
				throw new AssertionError(context);
			}
			return ((RecyclerProvider) activity).getRecycler();
		}
	}

	public interface RecyclerProvider {
		@NonNull
		ViewRecycler getRecycler();
	}
}
