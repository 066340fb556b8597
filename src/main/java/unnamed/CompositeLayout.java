/*
 * Presents the child item providers as one sequence of positions. cumulativeEnds[i] holds the last
 * global position of child i. It is rebuilt together with the total count in detachFromOwner,
 * which onDetach triggers for any child. getView and accepts scan it to turn a global position
 * into a child and a local position, and lifecycle calls fan out to the children counted in
 * attach.
 */
package unnamed;

import android.view.View;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Combines several item providers into one, mapping each position to the child provider that holds it.
 */
public final class CompositeLayout extends ItemProvider implements ItemProvider.ViewListener, ItemProvider.AttachOwner {

	/**
	 * Must be packed from index 0, because counting stops at the first null slot.
	 */
	@NonNull
	public ItemProvider[] children = new ItemProvider[4];

	public int[] cumulativeEnds;
	/**
	 * -1 means no child receives onViewBound or onViewRecycled.
	 */
	public int activeIndex = -1;
	private int childCount, totalSize;

	private int countChildren() {
		int n = 0;
		while(n < children.length && children[n] != null) {
			n++;
		}
		return n;
	}

	{
		// Grow the children array and allocate the matching range ends
		int capacity = children.length * 2;
		ItemProvider[] grown = new ItemProvider[capacity];
		System.arraycopy(children, 0, grown, 0, children.length);
		children = grown;
		int[] cumulativeEnds = new int[capacity + 1];
		// Unfilled slots stay at MAX_VALUE, so the scan in getView and accepts always stops by the
		// first slot past the counted children.
		Arrays.fill(cumulativeEnds, Integer.MAX_VALUE);
		if(this.cumulativeEnds != null) {
			System.arraycopy(this.cumulativeEnds, 0, cumulativeEnds, 0, this.cumulativeEnds.length);
		}
		this.cumulativeEnds = cumulativeEnds;
	}

	/*****************************************************************
	 * ItemProvider methods
	 *****************************************************************/
	@Override public final int getCount() {
		return totalSize;
	}

	/**
	 * Finds the first i with position <= cumulativeEnds[i], then subtracts the end of child i-1
	 * plus one. Example: child counts 3, 0 and 5 give ends 2, 2 and 7. Position 3 passes slots 0
	 * and 1 and maps to child 2 at local 3 - (2 + 1) = 0, so the empty child is skipped. Positions
	 * must be below getCount.
	 */
	@Override public final ListItem getView(int what, ListItem resource) {
		ItemProvider[] scrolls = children;
		int endIndex = 0;
		// Find the child whose range contains the position
		for(int[] cumulativeEnds = this.cumulativeEnds; what > cumulativeEnds[endIndex]; endIndex++) {
		}

		return scrolls[endIndex].getView(endIndex > 0 ? what - (cumulativeEnds[endIndex - 1] + 1) : what, resource);
	}

	@Override public final void attach(ItemProvider.AttachOwner target) {
		super.attach(target);

		// Recounts the children here so that release and onViewRemoved cover the same set that was
		// attached.
		for(int i = 0, size = childCount = countChildren(); i < size; i++) {
			children[i].attach(this);
		}
	}

	@Override public final void release() {
		for(int i = 0, size = childCount; i < size; i++) {
			children[i].release();
		}
		super.release();
	}

	@Override public final boolean accepts(int what, int anIndex) {
		ItemProvider[] scrolls = children;
		int indexCheck = 0;
		int[] index = cumulativeEnds;
		for(; anIndex > index[indexCheck]; indexCheck++) {
		}
		return scrolls[indexCheck].accepts(what, indexCheck > 0 ? anIndex - (index[indexCheck - 1] + 1) : anIndex);
	}

	@Override public final void removeView(ListItem convertView, int anIndex, View view) {
		// Forwards to the provider recorded on the item instead of searching by position.
		if(convertView.provider != null) {
			convertView.provider.removeView(convertView, anIndex, view);
		}
	}

	@Override public final void detachFromOwner() {
		int totalSize = 0;
		for(int i = 0, pos = 0, size = childCount = countChildren(); i < size; i++) {
			// Child i ends at pos + count - 1. An empty child gets pos - 1, which equals the
			// previous end, so no position maps to it.
			int count = children[i].getCount(), last = (pos + count - 1);
			cumulativeEnds[i] = last;
			pos = last + 1;
			totalSize += count;
		}
		this.totalSize = totalSize;
		super.detachFromOwner();
	}

	@Override public final boolean onAttach(ItemProvider source) {
		return updateAttached();
	}

	@Override public final void onDetach(ItemProvider source) {
		detachFromOwner();
	}

	@Override public final boolean isReleasable() {
		return owner == null || owner.isReleasable();
	}

	@Override public final void onViewRemoved(@NonNull ListItem content) {
		for(int i = 0, size = childCount; i < size; i++) {
			children[i].onViewRemoved(content);
		}
	}

	/*****************************************************************
	 * ViewListener methods
	 *****************************************************************/
	@Override public final void onViewBound(ListItem listItem, View view) {
		if(this.activeIndex != -1) {
			ItemProvider child = children[activeIndex];
			if(child instanceof ItemProvider.ViewListener) {
				((ItemProvider.ViewListener) child).onViewBound(listItem, view);
			}
		}
	}
	
	@Override public final void onViewRecycled(ListItem listItem, View view) {
		if(this.activeIndex != -1) {
			ItemProvider child = children[activeIndex];
			if(child instanceof ItemProvider.ViewListener) {
				((ItemProvider.ViewListener) child).onViewRecycled(listItem, view);
			}
		}
	}
}
