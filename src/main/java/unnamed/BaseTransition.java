package unnamed;

import android.graphics.Rect;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Base for transitions between the current and the next layout state of a {@link PowerList}. */
public abstract class BaseTransition implements TransitionManager.TransitionListener, ListClickHandler {
	/**
	 * Receives onBegin and onEnd. It is cleared after onEnd, so it is notified of only one end.
	 */
	@Nullable protected TransitionManager.TransitionListener delegate;

	@Override
	public boolean onLongTap(@NonNull final PowerList list, final float velocity, float offset) {
		// Velocity is converted to dp. A fling of at least 500 dp toward the end commits, and a
		// slower one commits only past a 0.3 ratio. Example: with density 2, velocity -1200 gives
		// -600, which commits when not reversed.
		final float vDps = velocity / list.getResources().getDisplayMetrics().density, ratio = list.getLayoutTransitionRatio();
		final boolean reversed = list.reversed;
		final boolean lockScroll;
		if (Math.abs(vDps) >= 500f) {
			if (reversed) lockScroll = vDps >= 500f;
			else lockScroll = vDps <= -500f;
			offset = !reversed ? -offset : offset;
		} else lockScroll = ratio > 0.3f;

		// keep the fling velocity only while not close to the end the transition settles at
		final float transition = (lockScroll ? !(ratio > 0.8f) : !(ratio < 0.2f)) ? offset : 0f;
		// Commit and cancel use separate animation times.
		list.getTransitionManager().runTransition(lockScroll, true, false, true, lockScroll ? list.getManualCommitAnimTimeS() : list.getManualCancelAnimTimeS(), transition);
		return true;
	}

	@Override
	public void onBegin(final @NonNull PowerList list, final boolean commited) {if (delegate != null) delegate.onBegin(list, commited); }

	@Override
	public void onEnd(final @NonNull PowerList list, final boolean commited) {if (delegate != null) { delegate.onEnd(list, commited); delegate = null; } }

	/** Scrolls the given layout to the position, clamped to the item count of the current (or, while in state 2, the next) layout state.
	 *  @param to : the layout to scroll
	 *  @param position : the position to scroll to, -1 for none */
	protected static void scrollLayoutTo(@NonNull PowerList list, @NonNull LayoutItem to, int position) {
		// -1 means no scroll. Other negative positions clamp to 0, and positions past the end
		// clamp to the last item: with count 10, position 15 becomes 9, and with count 0 it
		// becomes 0.
		if (position == -1) return;
		if (position < 0) position = 0;
		int count = (list.transitionState == 2) ? PowerList.countItems(list.nextLayoutState) : PowerList.countItems(list.layoutState);

		if(count > 0) {
			if(position >= count) position = count - 1;
		} else position = 0;

		to.notifyLayout(position, count, list, true);
	}

	protected static void setTransitionOffsets(@NonNull LayoutItem a, @NonNull LayoutItem b, boolean backwards, int prevPos, int pos, int nextPrevPos, int nextPos) {
		applyOffsets(a, b, prevPos, pos, nextPrevPos, nextPos, !backwards, backwards);
	}

	protected static void applyOffsets(LayoutItem a, LayoutItem b, int prevPos, int pos, int nextPrevPos, int nextPos, boolean forward, boolean forward2) {
		// Each layout receives its own direction flag and positions.
		if(a instanceof LayoutItem.Measurer) ((LayoutItem.Measurer) a).onSettleStart(forward, prevPos, pos);
		if(b instanceof LayoutItem.Measurer) ((LayoutItem.Measurer) b).onSettleStart(forward2, nextPrevPos, nextPos);
	}

	protected static void finishLayouts(LayoutItem a, LayoutItem b) {
		if(a instanceof LayoutItem.Recyclable) ((LayoutItem.Recyclable)a).recycle();
		if(b instanceof LayoutItem.Recyclable) ((LayoutItem.Recyclable)b).recycle();
	}

	/** Scales the given bounds by width / baseWidth (at least 2) and reports them, shifted to the origin. */
	static void setBoundsScaled(LayoutItem.RectListener out, int x, int y, int baseWidth, int width, int height) {
		// A single-column MultifaceLayout is vertical, and x is then left at 0.
		boolean isVerticalLayout = out instanceof SectionLayout && ((SectionLayout) out).columns == 1;
		int headerOffset = out instanceof SectionLayout ? ((SectionLayout) out).offsetPx : 0;
		final Rect tmpRect = new Rect();
		// The scale is never below 2. Example: width 300 and baseWidth 100 give scale 3. With y
		// 50, headerOffset 10 and scale 2, top is -80 and a height of 40 becomes 80.
		float scale = 2f;
		float ratio = (float) width / baseWidth;
		if(!(ratio < 2f)) scale = ratio;
		int transitionedW = (int) (width * scale + 0.5f), transitionedH = (int) (height * scale + 0.5f);
		int transitionedY = 0 - (int) ((y - headerOffset) * scale);
		int transitionedX = 0;
		if(!isVerticalLayout) transitionedX = 0 - (int) (x * scale);

		tmpRect.set(transitionedX, transitionedY, transitionedX + transitionedW, transitionedY + transitionedH);
		out.onRectChanged(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
	}

	static void setBounds(LayoutItem.RectListener out, int column, int dx, int w, int h) {
		out.onRectChanged(column, dx, column + w, dx + h);
	}

	/**
	 * Marks layouts that are recycled, rather than settled, when no shared element animates.
	 */
	public interface Marker {}
}
