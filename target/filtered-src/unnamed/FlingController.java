package unnamed;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Touch callback that turns drags into scrolling, flinging and overshoot, reporting through the
 * nested listener types.
 */
public interface FlingController extends TouchCallback {
	interface ScrollFinishListener {
		void onScrollFinished();
	}

	interface ScrollingSizeProvider {
		int getHorizontalScrollingSize();
		int getVerticalScrollingSize();
	}

	interface OvershootListener {
		void indicateFlingOvershoot(int horizontalPixels, int verticalPixels, float horizontalVelocity);
		void indicateOvershoot(int horizontalPixels, int verticalPixels, float horizontalVelocity, float horizontalPixels2, float verticalPixels2);
		void releaseOvershoot();
	}
	
	interface ItemRequester {
		void onRequest(int what, @NonNull ScrollPositionable view);
	}

	interface OvershootStatusProvider {
		int getOvershootStatus();
		
		int getOvershoot();
		int getMaxOvershoot();
	}
		
	interface Settler {
		interface ProgressListener {
			void onProgress(float diff);
		}

		void stop();
	
		/**
		 * The listener receives progress differences while settling. stop() ends settling early.
		 */
		void settle(boolean backward, float progress, Settler.ProgressListener lis);
	}

	interface AnimationHost {
		/**
		 * A runnable posted here can later be withdrawn through removeCallbacks.
		 */
		void postOnAnimation(@NonNull Runnable r);

		boolean removeCallbacks(Runnable r);
	}

	
	void reset();
	
	void release();

	void setListener(@NonNull TouchTarget view);
	
	boolean handleTouch(final MotionEvent ev, @NonNull PointF touchPos, float xMovement, float yMovement);
	
	void cancel();
}
