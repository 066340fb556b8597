package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Holds the recycler and factory that PrewarmRunnable uses to create views and queue them.
 */
public class ViewBatcher {
	ViewRecycler adapter;
	ViewFactory viewFactory;
	
	public ViewBatcher(ViewRecycler adapter, ViewFactory viewFactory) {
		this.adapter = adapter;
		this.viewFactory = viewFactory;
	}
	
	/** Creates the view for a view type */
	public interface ViewFactory {
		@NonNull View createView(int type);
	}

	/** Creates and queues the pending views in small batches, one batch per animation frame */
	public static final class PrewarmRunnable implements Runnable {
		final int batchSize;
		private int index;

		final WeakReference viewRef;
		/**
		 * Pairs of view type and count. index points at the pair being processed.
		 */
		final int[] pending;
		final ViewBatcher batcher;
		
		public PrewarmRunnable(ViewBatcher batcher, WeakReference viewRef, int[] pending) {
			this.batcher = batcher;
			this.viewRef = viewRef;
			this.pending = pending;
			// Always 1, so at most one view is created per animation frame.
			this.batchSize = 1;
		}

		@Override public final void run() {
			View view;
			// Stops without rescheduling once the view is collected or detached from its window.
			if((view = (View) viewRef.get()) != null && view.getWindowToken() != null) {
				final int[] pending = this.pending;
				int index = this.index;
				int type = pending[index], count = pending[index + 1];
				int bs = Math.min(batchSize, count);
				int fc = count - bs;
				// The remaining count is stored before creating, so a refused view still leaves the
				// entry consistent.
				pending[index + 1] = fc;

				if(bs > 0) {
					final ViewBatcher batcher = this.batcher;
					boolean success = true;
					for(int i = 0; i < bs; i++) {
						View n = batcher.viewFactory.createView(type);
						// Created views start INVISIBLE.
						n.setVisibility(View.INVISIBLE);
						if(!batcher.adapter.queueView(type, n)) { success = false; break; } // the recycler refused the view, stop this entry
					}
					if(success && fc > 0) {
						view.postOnAnimation(this);
						return;
					}
				}
				// The entry is zeroed when finished or refused, then processing moves to the next
				// pair.
				pending[index + 1] = 0;
				if((index += 2) < pending.length) {
					this.index = index;
					view.postOnAnimation(this);
				}
			}
		}
	}
}
