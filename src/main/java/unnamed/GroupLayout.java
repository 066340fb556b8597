/*
 * Lays out a sequence of child layouts, called slots, as one layout, and maps a combined position
 * space onto each slot's own item indices through the slot's posOffset. The first layoutRange pass
 * splits requestedSize among the slots, capping each by its requestedCount. It measures each
 * child, packs the measured sizes densely after the header's item count, and shifts each child by
 * its packed offset. Every layoutRange call then has the base layout pick the visible slot range
 * through OuterCallbacks. It lays out each visible child through SlotCallbacks, which translate
 * child indices back into outer positions. Scroll, move, rects, position and state changes are
 * forwarded to the used slots; alpha and offset go only to children that accept them.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Layout combining several child layouts (slots), laid out one after another.
 */
public final class GroupLayout extends GridListLayout implements LayoutItem.PositionListener {


    protected GroupLayout() {
        super(0, null, 0, 0, 0.0F);
    }

    /**
     * Only the first slotCount entries are read; every loop here stops at slotCount rather than at
     * the array length.
     */
    GroupLayout.Slot[] slots;

    /** Visible range determined during that layout pass */
    int firstVisible, lastVisible;
    /** Number of used slots */
    int slotCount;
    /**
     * Re-usable scratch array
     */
    @NonNull
    private int[] scratch = new int[1];
    /**
     * Passed to the base layoutRange as its callbacks; its delegate is pointed at the caller's
     * callbacks in layoutRange.
     */
    @NonNull
    OuterCallbacks outerCallbacks;
    /**
     * Passed to each visible child's layoutRange; its slot field is set just before each child is
     * laid out, so its translations use that slot's posOffset.
     */
    @NonNull
    SlotCallbacks slotCallbacks;
    /**
     * Once true, layoutRange skips the measuring pass; that pass shifts children relative to their
     * current place, so running it twice would shift them twice.
     */
    private boolean laidOut;

    /**
     * @return slot/child containing passed position
     */
    public final Slot findSlot(final int pos) {
        Slot slot = null;
        final int count = slotCount;
        final Slot[] slots = this.slots;

        for (int position = 0; position < count; position++) {
            slot = slots[position];
            if (pos >= slot.posOffset && (position == count - 1 || pos < slots[position + 1].posOffset)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Children are shifted by the same delta before the base moves this layout; the result only
     * tells whether this layout's own rounded position changed.
     */
    @Override
    public final boolean scrollBy2(double dx, double dy) {
        shiftChildren(dx, dy);

        return super.scrollBy2(dx, dy);
    }

    /**
     * The absolute move is turned into a delta from the precise position before and after, so
     * children, which keep their own positions, move by exactly the amount this layout moved.
     */
    @Override
    public final boolean moveTo(double x, double y) {
        final double oldX = precisePosition.x, oldY = precisePosition.y;
        final boolean moved = super.moveTo(x, y);

        shiftChildren(precisePosition.x - oldX, precisePosition.y - oldY);
        return moved;
    }

    private void shiftChildren(double dx, double dy) {
        final int count = slotCount;
        for (int i = 0; i < count; i++) {
            slots[i].child.scrollBy2(dx, dy);
        }
    }

    /**
     * On the first call, each slot gets an item budget from what is left of requestedSize. For
     * example, requestedSize 10 and caps 4, uncapped, 3 give 4, 6 and 0, because an uncapped slot
     * takes all that is left. Each child is measured up to its last budgeted index, and its size
     * is stored. The size is forced to 0 when the budget is 0, since index 0 was still measured.
     */
    @Override
    public final void layoutRange(final int min, final int max, final int requestedSize, @NonNull final LayoutCallbacks cb) {
        if (!laidOut) {
            int left = requestedSize;

            final int[] s = scratch;
            final int count = slotCount;
            final Slot[] slots = this.slots;
            int absShift = section == null ? 0 : section.getItemCount(); // relative starting offset for measuring
            int requestedCount;
            Slot slot;
            int availableHeight;
            int lastIndex;

            for (int i = 0; i < count; i++) {
                slot = slots[i];
                requestedCount = slot.requestedCount;

                // convert requestedCount to requestedSize
                if (requestedCount == -1) { // uncapped
                    availableHeight = left;
                    left = 0;
                } else {
                    // Takes the smaller of the cap and what is left. The clamp below catches a
                    // negative remainder, which arises when requestedSize is negative.
                    availableHeight = requestedCount > left ? left : requestedCount;
                    left -= availableHeight;
                }
                if (availableHeight < 0) {
                    availableHeight = 0;
                }

                // decrease real measuring height, but preserve available size for re-measurement etc
                lastIndex = availableHeight - 1;
                if (lastIndex < 0) {
                    lastIndex = 0;
                }
                s[0] = lastIndex;
                slot.child.measureItems(s, true);
                if (availableHeight == 0) {
                    s[0] = 0;
                }


                slot.index = i;
                slot.size = s[0];
                // Offsets are cumulative. With a header count of 2 and slot sizes 15 and 8, the
                // offsets are 2 and 17.
                slot.offset = absShift;
                slot.count = availableHeight;

                // rearrange absolute positions
                slot.child.scrollBy2(0.0, absShift);

                absShift += slot.size; // arrange dense
            }
            laidOut = true;
        }

        // Skipping the copy when the caller is outerCallbacks itself keeps its delegate from
        // pointing back at itself.
        if (cb != outerCallbacks) {
            slotCallbacks.delegate = cb;
            outerCallbacks.delegate = cb;
        }

        // The base reports the new visible slot range through outerCallbacks, which rewrites
        // firstVisible and lastVisible before the loop below reads them.
        super.layoutRange(firstVisible, lastVisible, slotCount, outerCallbacks);
        Slot slot;
        int count;
        // Each visible child gets the budget left after its posOffset, capped at its own count.
        // With requestedSize 10, posOffset 6 and count 6, it gets 4. The loop stops at the first
        // slot starting at or past requestedSize.
        for (int i = firstVisible; i <= lastVisible; i++) {
            slot = slots[i];
            this.slotCallbacks.slot = slot;
            count = requestedSize - slot.posOffset;
            if (count <= 0) {
                break;
            }
            count = slot.count <= count ? slot.count : count;
            slot.child.layoutRange(slot.child.startIndex, slot.child.endIndex, count, slotCallbacks);
        }
    }

    @Override
    protected final void layoutItemView(@NonNull final ListItem vh, @NonNull final LayoutResult res, final int l, final int t, final int parentWidth, final int parentHeight,
                                  final int vg, final int hg) {
        super.layoutItemView(vh, res, l, t, parentWidth, parentHeight, vg, hg);
    }

    /**
     * Marks each non-null holder as cached; null entries are skipped. OuterCallbacks calls this
     * for slots that drop out of the visible range.
     */
    protected static void invalidateChildren(final ListItem[] children) {
        ListItem vh;
        for (int i = 0; i < children.length; i++) {
            vh = children[i];
            if (vh != null) {
                vh.setCached(true);
            }
        }
    }

    /**
     * The index is a slot index, and the result is that slot's size from the measuring pass in
     * layoutRange.
     */
    @Override
    public final int getItemSize(final int index) {
        return slots[index].size;
    }

    /**
     * Sets up range and measures items.
     */
    @Override
    public final void layoutChildren(final int first, final int last, final int orientation, final int baseOffset, final int size, @NonNull final LayoutCallbacks delegate) {
        super.layoutChildren(first, last, orientation, baseOffset, size, delegate);

        // With no slots, the visible range becomes 0..-1 so the loop in layoutRange runs zero
        // times.
        if (slotCount == 0) {
            firstVisible = 0;
            lastVisible = -1;
        } else {
            // Measures up to startIndex, then scrolls back by that extent minus the header count.
            // With a header count of 2 and a measured 17, it scrolls by -15.
            final int[] ms = {startIndex};
            measureItems(ms, false);
            scrollBy2(0.0, - (ms[0] - (section == null ? 0 : section.getItemCount())) );
        }
    }

    /**
     * Kept here so getAlpha returns the last value set, whatever the children hold.
     */
    private float alpha;
    @Override
    public final void setAlpha(final float value, final boolean fromScroller) {
        super.setAlpha(value, fromScroller);
        alpha = value;

        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            final LayoutItem child = slots[i].child;
            if (child instanceof AlphaAware) {
                ((AlphaAware) child).setAlpha(value, fromScroller);
            }
        }
    }

    @Override
    public final float getAlpha() {
        return alpha;
    }

    @Override
    public final void setOffset(final float offset, final boolean fromScroller) {
        super.setOffset(offset, fromScroller);

        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            final LayoutItem child = slots[i].child;
            if (child instanceof OffsetAware) {
                ((OffsetAware) child).setOffset(offset, fromScroller);
            }
        }
    }

    /**
     * With slots, the start is the first visible slot's offset minus the header count and the cell
     * spacing, clamped at 0, and the end is the last slot's offset plus its size. With a header
     * count of 2, an offset of 10 and a spacing of 3, the start is 5. With no slots, the end is
     * the header count. The extent is the view size reduced by the size of overshoot in either
     * direction.
     */
    @Override
    public final void fillLayoutInfo(final int position, final int size, final Margins lp) {
        final PowerListCallback section = this.section;
        int rightOffset = section == null ? 0 : section.getItemCount();
        int leftOffset = 0;
        int slots = this.slotCount;

        if (slots > 0) {
            leftOffset = this.slots[this.firstVisible].offset;
            final int end = this.slots[slots - 1].offset + this.slots[slots - 1].size;

            leftOffset -= rightOffset; // translate it to relative scrolling coordinate
            rightOffset = end;
        }
        if ((leftOffset -= getCellSpacing()) < 0) {
            leftOffset = 0;
        }

        final int baseOffset = getViewSize();
        final int shift = overshoot;
        final int extent = shift < 0 ? baseOffset + shift : baseOffset - shift;

        if (orientation != 4096) {
            throw new AssertionError();
        }
        // The Margins fields carry these values: gravity holds the end, right the start, left the
        // extent, and the rest are zeroed.
        lp.gravity = rightOffset;
        lp.right = leftOffset;
        lp.left = extent;
        lp.bottom = 0;
        lp.flags = 0;
        lp.top = 0;
    }

    /**
     * Each non-negative entry is read as an item index across all slots and overwritten with the
     * extent up to it, starting from the header count; negative entries are left as they are. With
     * caps 3 and 4, index 5 measures all of slot 0 (last index 2), leaves 2, and then measures
     * index 2 of slot 1. The walk stops at an uncapped slot or once the index falls inside a slot.
     */
    @Override
    public final void measureItems(@NonNull final int[] sizes, final boolean addPaddingForLast) {
        int absShift = section == null ? 0 : section.getItemCount();
        int res;
        for (int i = 0; i < sizes.length; i++) {
            res = sizes[i];
            if (res >= 0) {

                // special splitting handling, until iteration is not finished
                int originRes = res;
                res = absShift;
                final int count = slotCount;
                final Slot[] slots = this.slots;
                Slot slot;

                for (int j = 0; j < count; j++) {
                    slot = slots[j];

                    // A cap at or below the remaining index means the whole slot lies before the
                    // target, so it is measured to its last item with padding. An index equal to
                    // the cap leaves 0, and the next slot is measured from index 0.
                    if (slot.requestedCount != -1 && originRes >= slot.requestedCount) {
                        singleIndex[0] = slot.requestedCount - 1;
                        slot.child.measureItems(singleIndex, true);
                        res += singleIndex[0];
                    } else {
                        singleIndex[0] = originRes;
                        slot.child.measureItems(singleIndex, addPaddingForLast);
                        res += singleIndex[0];
                    }
                    originRes -= slot.requestedCount;
                    if (slot.requestedCount == -1 || originRes < 0) {
                        break;
                    }
                }
                sizes[i] = res;
            }
        }
    }

    /**
     * Every child gets the same bounds and content rects as this layout.
     */
    @Override
    public final void setLayoutRects(final int l0, final int t0, final int r0, final int b0, final int l1, final int t1, final int r1, final int b1) {
        super.setLayoutRects(l0, t0, r0, b0, l1, t1, r1, b1);

        final int count = this.slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            slots[i].child.setLayoutRects(l0, t0, r0, b0, l1, t1, r1, b1);
        }
    }

    /**
     * The new spacing is dropped: it reaches neither the base nor the slots.
     */
    @Override
    public final void setCellSpacing(final int spacing) {
    }

    /**
     * Every slot's child is given the same position as this layout.
     */
    @Override
    public final void setPosition(final int index) {
        super.setPosition(index);

        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            slots[i].child.setPosition(index);
        }
    }

    @Override
    public final void resetPosition() {
        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            slots[i].child.resetPosition();
        }
        super.resetPosition();
    }

    @Override
    public final void onStateChanged(final boolean mayAnimate, final int direction) {
        super.onStateChanged(mayAnimate, direction);
        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            slots[i].child.onStateChanged(mayAnimate, direction);
        }
    }

    @Override
    public final void onSettleChanged(final boolean dismissable, final int direction) {
        super.onSettleChanged(dismissable, direction);
        final int count = slotCount;
        final Slot[] slots = this.slots;
        for (int i = 0; i < count; i++) {
            slots[i].child.onSettleChanged(dismissable, direction);
        }
    }


    /**
     * Callbacks passed to the base layout, translating slot ranges to the outer delegate.
     */
    public final class OuterCallbacks implements LayoutItem.LayoutCallbacks {
        public LayoutCallbacks delegate;
        GroupLayout outer;


        @Override
        public final void onRangeChanged(final LayoutItem child, final int min, final int max) {
            final int oldMin = outer.startIndex;
            final int oldMax = outer.endIndex;
            int min2 = oldMin;
            int max2 = oldMax;
            boolean notify = false;

            // Slots leaving the visible range get their items invalidated
            Slot slot;
            if (min > outer.firstVisible) {
                slot = outer.slots[min];
                min2 = slot.posOffset + slot.child.startIndex;
                if (min2 != oldMin) {
                    notify = true;
                }
                for (int i = outer.firstVisible; i < min; i++) {
                    invalidateChildren(outer.slots[i].child.getChildren());
                }
            }
            if (max < outer.lastVisible) {
                slot = outer.slots[max];
                max2 = slot.posOffset + slot.child.endIndex;
                if (max2 != oldMax) {
                    notify = true;
                }
                for (int i = max + 1; i <= outer.lastVisible; i++) {
                    invalidateChildren(outer.slots[i].child.getChildren());
                }
            }

            if (notify) {
                delegate.onRangeChanged(outer, min2, max2);
            }
            outer.firstVisible = min;
            outer.lastVisible = max;
        }

        @Override
        public final ListItem getChild(final LayoutItem caller, final int pos) {
            return outer.slots[pos].item;
        }

        @Override
        public final boolean onChildUpdate(final int position, final ListItem vh, final int flags) {
            return delegate.onChildUpdate(position, vh, flags);
        }
    }

    /**
     * Translates a child's callbacks into outer positions using the slot set by layoutRange. A
     * range change is reported outward only for a visible slot. The first visible slot sets the
     * start, and sets the end too if the outer range is empty (-1). The last visible slot sets the
     * end. With posOffset 10 and a child range of 2..5, the outer range is 12..15, and the end is
     * clamped so it is never below the start.
     */
    public final class SlotCallbacks implements LayoutItem.LayoutCallbacks {
        public LayoutCallbacks delegate;
        public Slot slot;
        GroupLayout outer;

        @Override
        public final void onRangeChanged(final LayoutItem child, final int newMin, final int newMax) {
            slot.child.startIndex = newMin;
            slot.child.endIndex = newMax;

            int min = outer.startIndex;
            int max = outer.endIndex;

            // if the first/last item in range, reflect changed child indexes to the whole range
            if (slot.index >= outer.firstVisible && slot.index <= outer.lastVisible) {
                if (slot.index == outer.firstVisible) {
                    min = newMin + slot.posOffset;
                    if (max == -1) {
                        max = newMax + slot.posOffset;
                    }
                }
                if (slot.index == outer.lastVisible) {
                    max = newMax + slot.posOffset;
                }

                delegate.onRangeChanged(outer, min, max < min ? min : max);
            }
        }

        @Override
        public final ListItem getChild(final LayoutItem caller, final int pos) {
            return delegate.getChild(outer, slot.posOffset + pos);
        }

        /**
         * Updates are reported at the outer position. Non-negative flags are shifted by posOffset,
         * while negative flags, such as the -4 from measureChild, pass through unchanged.
         */
        @Override
        public final boolean onChildUpdate(final int position, final ListItem vh, final int flags) {
            return delegate.onChildUpdate(outer.position, vh, flags >= 0 ? flags + slot.posOffset : flags);
        }
    }

    /**
     * Child layout with its position offset, requested and measured size.
     */
    public static final class Slot {

        /**
         * Set in layoutRange to the slot's place in the slots array; SlotCallbacks compares it
         * with firstVisible and lastVisible.
         */
        public int index;

        /**
         * posOffset is the slot's first position in the combined space. count is the item budget
         * it got in layoutRange, size its measured extent, and offset its packed start after the
         * header and the earlier slots.
         */
        public int posOffset,
                /** Caps by this number of items. -1 == uncapped */
                requestedCount, count, size, offset;
        @NonNull
        public LayoutItem child;

        @NonNull
        public ListItem item;

        @Override
        public final String toString() {
            return super.toString() + " posOffset=" + posOffset + " requestedCount=" + requestedCount + " count=" + count + " size=" + size + " offset=" + offset + " childLE=" + child + " item=" + item;
        }
    }
}
