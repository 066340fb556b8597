/*
 * Keeps the ListItems for a sliding window of positions in a ring array, so moving the window
 * reuses slots instead of shifting them. setRange moves the window, marks items that fall out of
 * it as cached through recycleRange, and grows the array with copyRing when the window outgrows
 * it. setItem and getItem then map a position to its slot in O(1): position minus (firstPosition -
 * firstVisibleIndex), wrapped once by the array length. setItem throws until setRange has set up a
 * non-empty window.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ItemTable {
    @NonNull
    public static final ListItem[] EMPTY_ITEMS = new ListItem[0];

    // ring buffer of ListItem(s)
    @NonNull
    public ListItem[] items = EMPTY_ITEMS;
    // extra slots required besides the visible range
    private int reservedSlots = 0;
    // number of positions in the current range
    private int visibleCount;
    // reserve memory step
    private int growStep = 4;
    // first visible index in items
    private int firstVisibleIndex = 0;
    // last visible index in items
    private int lastVisibleIndex = -1;

    // position stored at firstVisibleIndex
    private int firstPosition = 0;

    /**
     * Accepts first >= 0 and last >= first - 1, where last == first - 1 means an empty window; any
     * other pair throws. Calling again with the same window does nothing.
     */
    public final void setRange(int first, int last) {
        int oldFirstPos = this.firstPosition;
        int oldFirstVisible = this.firstVisibleIndex;
        int oldLastVisible = this.lastVisibleIndex;
        int oldVisibleCount = this.visibleCount;

        if (first < 0 || (last < first && (last - first) != -1)) {
            throw new RuntimeException("bad fv/lv=" + first + "/" + last);
        }

        if (first != oldFirstPos ||
                last != (oldFirstPos + oldVisibleCount - 1)) {
            // prepare faster access
            ListItem[] items = this.items;

            // whether the new first / last positions lie in the old range
            boolean firstExcluded, lastExcluded;

            int visibleItems;

            if (oldLastVisible >= 0) {
                // fast check for prepared ring buffer

                int itemsLen = items.length;
                // Derives the old span length from the ring indices, counting across the wrap when
                // the first index is past the last. It is checked against visibleCount as a
                // consistency guard, and a zero visibleCount skips the check.
                if (oldFirstVisible <= oldLastVisible)
                    visibleItems = oldLastVisible - oldFirstVisible + 1;
                else
                    visibleItems = (itemsLen - oldFirstVisible) + oldLastVisible + 1;

                if (visibleItems < 0 || visibleItems > itemsLen)
                    throw new RuntimeException("bad visibleItems=" + visibleItems);
                if (visibleItems != oldVisibleCount && oldVisibleCount != 0)
                    throw new RuntimeException("visibleItems=" + visibleItems +
                            " != mVisibleLen=" + oldVisibleCount +
                            " mFirstVisibleIndex=" + oldFirstVisible +
                            " mLastVisibleIndex=" + oldLastVisible +
                            " mItemRing.length=" + itemsLen);
            } else {
                visibleItems = 0;
            }
            // visibleItems calculated

            // evaluate positions
            firstExcluded = lastExcluded = false;

            // used to convert fv/lv to index
            int oldPosToIndex = oldFirstPos - oldFirstVisible;
            // oldPosToIndex (old first position minus its slot) turns any old position into a slot
            // by subtraction; e.g. first position 10 at slot 2 gives 8, so position 12 lives at
            // slot 4.
            if (visibleItems > 0) {
                int oldLastPos = oldFirstPos + visibleItems - 1;

                // When the new first lies inside the old window, the slots for positions dropped
                // from the front are marked cached; to_index is wrapped once if it runs past the
                // array end.
                if (first >= oldFirstPos && first <= oldLastPos) {
                    if (first > oldFirstPos) {
                        // recycle [oldFirstPosition...firstPosition)
                        int itemsLen = items.length;
                        int from_index = (oldFirstPos - oldPosToIndex);
                        int to_index = (first - 1 - oldPosToIndex);
                        if (to_index >= itemsLen) to_index -= itemsLen;
                        recycleRange(from_index, to_index);
                    }
                    firstExcluded = true;
                }

                // In the same way, the slots after the new last, up to the old last slot, are
                // marked cached.
                if (last >= oldFirstPos && last <= oldLastPos) {
                    if (last < oldLastPos) {
                        int itemsLen = items.length;
                        int from_index = (last + 1 - oldPosToIndex);
                        if (from_index >= itemsLen) from_index -= itemsLen;
                        recycleRange(from_index, oldLastVisible);
                    }
                    lastExcluded = true;
                }

                // When neither end of the new window falls inside the old one (including a new
                // window that encloses it), or the window becomes empty (last < 0 is only allowed
                // with first 0), every old slot is marked cached and slots are later reassigned
                // from zero.
                if ((!firstExcluded && !lastExcluded) || last < 0) {
                    // recycle all
                    recycleRange(oldFirstVisible, oldLastVisible);
                    firstExcluded = false;
                    lastExcluded = false;
                }
            } else {
                firstExcluded = false;
            } // if (visibleItems > 0)

            boolean reallocate;

            // itemsLen here is the new window size; reservedSlots is extra capacity the array must
            // hold beyond it.
            int itemsLen = last - first + 1;
            if (items.length < itemsLen + reservedSlots) {
                // reallocate
                reallocate = true;
                if (itemsLen <= 0) {
                    throw new RuntimeException("bad length=" + itemsLen);
                }
                // The new array has growStep spare slots. The old ring is copied so that old items
                // line up with the new window starting at slot 0: moving back by k places the old
                // first item at slot k, and moving forward by k copies from k slots past the old
                // first.
                ListItem[] newItems = new ListItem[itemsLen + growStep];
                if (this.items.length > 0) {
                    if (first <= this.firstPosition) {
                        int offset = this.firstPosition - first;
                        copyRing(this.items, this.firstVisibleIndex, newItems, offset % newItems.length);
                    } else if (first > this.firstPosition) {
                        int offset = first - this.firstPosition;
                        copyRing(this.items, (this.firstVisibleIndex + offset) % this.items.length, newItems, 0);
                    }
                    this.items = newItems;
                } else
                    this.items = newItems;
                // index properties
                this.firstVisibleIndex = 0;
                this.lastVisibleIndex = itemsLen - 1;
            } else {
                reallocate = false;
            }

            if (!reallocate) {
                // Without an overlap that was kept, the window simply restarts at slot 0.
                if (!firstExcluded && !lastExcluded) {
                    this.firstVisibleIndex = 0;
                    this.lastVisibleIndex = itemsLen - 1;
                } else {
                    int itemsLeng = items.length;
                    // Otherwise the slots of items still shown stay where they are, and only the
                    // window ends move: each new end is converted with oldPosToIndex and wrapped
                    // into range. E.g. with length 8 and old positions 10..14 at slots 2..6, a new
                    // window 12..16 gives slots 4 through 0, wrapping.
                    int start_index = (first - oldPosToIndex);
                    if (start_index >= itemsLeng) {
                        start_index -= itemsLeng;
                    } else if (start_index < 0) {
                        start_index += itemsLeng;
                    }
                    this.firstVisibleIndex = start_index;
                    if (last >= 0) {
                        int end_index = (last - oldPosToIndex);
                        if (end_index >= itemsLeng) {
                            end_index -= itemsLeng;
                            if (end_index >= itemsLeng) {
                                end_index -= itemsLeng;
                            }
                        } else if (end_index < 0) {
                            end_index += itemsLeng;
                        }
                        this.lastVisibleIndex = end_index;
                    } else
                        this.lastVisibleIndex = -1;
                }
            }
            // The reallocation branch reads this.firstPosition as the old value, so these fields
            // are assigned only at the end.
            this.firstPosition = first;
            this.visibleCount = itemsLen;
        }
    }

    /**
     * Overwrites the slot for a position in the current window; the old occupant is not marked
     * cached.
     */
    public final void setItem(int position, @NonNull ListItem item) {
        ListItem[] items = this.items; // faster access
        if (lastVisibleIndex < 0)
            throw new RuntimeException("non inited ring");

        // check range
        if (position < firstPosition || position >= (firstPosition + visibleCount))
            throw new RuntimeException("pos=" + position + " is out of visible posses");

        // convert to index
        int mPostToIndex = firstPosition - firstVisibleIndex;
        int index = position - mPostToIndex;
        if (index >= items.length) index -= items.length;

        items[index] = item;
    }

    /**
     * Returns null for a slot in the window that was never filled, and throws outside
     * [firstPosition, firstPosition + visibleCount).
     */
    @Nullable
    public final ListItem getItem(int pos) {
        ListItem[] items = this.items; // faster access

        if (pos < firstPosition || pos >= (firstPosition + visibleCount))
            throw new RuntimeException("pos=" + pos + " is out of visible posses [" +
                    firstPosition + "-" + (firstPosition + visibleCount) + ")");

        // convert to item offset
        int mPostToIndex = firstPosition - firstVisibleIndex;
        int index = pos - mPostToIndex;
        if (index >= items.length) index -= items.length;
        return items[index];
    }

    /**
     * Marks every item in the current window's slots as cached; the items stay in the array and
     * the window is unchanged.
     */
    public final void trimToVisible() {
        // quick and simple way
        int last = firstVisibleIndex + visibleCount - 1;
        if (last >= items.length) last -= items.length;

        if (last >= 0) {
            recycleRange(firstVisibleIndex, last);
        }
    }

    // marks items in the ring range [fromIndex..toIndex] as cached
    private void recycleRange(int fromIndex, int toIndex) {
        ListItem[] items = this.items; // access
        // toIndex below fromIndex means the span wraps, so it covers fromIndex to the end and then
        // 0 to toIndex; null slots are skipped.
        if (toIndex < fromIndex) {
            for (int i = 0; i <= toIndex; i++) {
                ListItem item = items[i];
                if (item != null) item.setCached(true);
            }
            for (int i = fromIndex; i < items.length; i++) {
                ListItem item = items[i];
                if (item != null) item.setCached(true);
            }
        } else { // to >= from
            for (int i = fromIndex; i <= toIndex; i++) {
                ListItem item = items[i];
                if (item != null) item.setCached(true);
            }
        }
    }

    /**
     * Copies min(from.length, to.length) items from ring position fromIndex into ring position
     * toIndex, in chunks cut wherever either array wraps. E.g. from length 4 at 3 into length 9 at
     * 0 copies slot 3 to 0, then slots 0..2 to 1..3.
     */
    private static void copyRing(ListItem[] from, int fromIndex, ListItem[] to, int toIndex) {
        int fLen = from.length, tLen = to.length;
        int i1 = fromIndex, i2 = toIndex;
        while (fLen > 0 && tLen > 0) {
            int copyLen = Math.min(fLen, from.length - i1);
            if (copyLen > tLen) copyLen = tLen;
            if (copyLen > to.length - i2) copyLen = to.length - i2;
            System.arraycopy(from, i1, to, i2, copyLen);
            fLen -= copyLen;
            tLen -= copyLen;
            i1 += copyLen;
            i2 += copyLen;
            if (i1 >= from.length) {
                i1 -= from.length;
            }
            if (i2 >= to.length) {
                i2 -= to.length;
            }
        }
    }
}
