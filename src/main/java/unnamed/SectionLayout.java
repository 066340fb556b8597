/*
 * Lays out a grid of list items in rows of a fixed column count. It starts at the row holding the
 * requested index and fills down to the viewport end, then fills rows upward when no row reached
 * the padding top. It then classifies the pass into a status and an overshoot, which it either
 * stores and passes to the optional section callback or corrects by setting an overshoot and
 * laying the range out again. Subclasses supply the geometry: item sizes, padding, viewport end,
 * cell spacing and how item views and the header are placed. The class also keeps a children list,
 * drives per-frame animation of item metrics in one of four modes chosen by settle, rect and
 * recycle callbacks, and forwards data queries to the section when one is attached.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Most interface methods here either forward to the section callback, returning 0, null or false
 * when it is null, or switch the animation mode that applyAlpha reads.
 */
public abstract class SectionLayout extends LayoutItem implements LayoutItem.Measurer,
                                                                  LayoutItem.RectListener,
                                                                  LayoutItem.LayoutInfoProvider,
                                                                  LayoutItem.AlphaAware,
                                                                  LayoutItem.Tag,
                                                                  LayoutItem.OffsetAware,
                                                                  LayoutItem.Painter,
                                                                  LayoutItem.ItemLifecycle,
                                                                  LayoutItem.LayoutHost,
                                                                  LayoutItem.Recyclable,
                                                                  LayoutItem.ItemConsumer,
                                                                  LayoutItem.ItemInfoReceiver,
                                                                  ScrollPositionable
{
	/**
	 * Fraction of the content width that one unit of setAlpha's argument maps to; getAlpha divides
	 * by the same product. Example: content width 800 and pos 1 give offsetPx 200.
	 */
	private static float DEFAULT_SCALE_FACTOR = 0.25f;

	/**
	 * Per-row multiplier in measureItems: a row index times this value plus the header size gives
	 * an offset.
	 */
	public int visibleCount;
	/**
	 * Base scale given to every item through applyItemScale and multiplied into the zoom, transit
	 * and recycle scales; set by setOffset, read by getOffset, reset to 1 by resetPosition.
	 */
	protected float scale = 1;

	/**
	 * Offset in px.
	 */
	public int offsetPx;
	/**
	 * Owns the header, item data and views; requestLayout3 detaches it and removes its items from
	 * children.
	 */
	public @Nullable PowerListCallback section;
	/**
	 * Added to the last row end for the clip range, and to measured end offsets in notifyLayout
	 * and fillLayoutInfo.
	 */
	protected int scrollOffset;
	/**
	 * Running y of the current row while layoutRange walks rows; each pass resets it.
	 */
	protected int itemsEnd;
	/**
	 * Overshoot kept from the last layoutRange pass that did not lay out again; fillLayoutInfo
	 * shrinks the view size by its magnitude.
	 */
	protected int overshoot;
	protected int cellSpacing;
	/**
	 * Starting y of the last layoutRange pass; zoom mode subtracts it, scaled by the zoom ratio,
	 * from each item's target top.
	 */
	int lastEnd;
	/** Stand-in child at position -4, kept in children from construction on. */
	@Nullable ListItem sStubItem;

	/**
	 * ORed into the stored layout status; measureItem and fillLayoutInfo branch on it.
	 */
	protected final int orientation;
	public final int columns;
	private boolean zoomOut;
	/**
	 * Depth of layoutRange re-entries through layoutNested; a depth of exactly 1 picks the other
	 * formula for a positive overshoot correction.
	 */
	private int direction;
	/**
	 * When true, a trailing gap beyond the limit is recorded instead of corrected by another pass.
	 */
	protected boolean overshootLocked;

	/**
	 * Chooses the branch in applyAlpha: onSettleChanged sets alpha mode, onRectChanged zoom,
	 * setTransition transit and recycle recycle.
	 */
	private int animationMode = MODE_ALPHA;

	/**
	 * Pivot and target scale for transit mode, stored by setTransition.
	 */
	private float pivotX;
	private float pivotY;
	private float pivotScale;

	/**
	 * Target rectangle for zoom mode, allocated by the first onRectChanged and reused afterwards.
	 */
	@Nullable private Rect zoomRect;
	/**
	 * Zero means not yet computed: applyAlpha then calls zoomAsPictureInPicture, and
	 * onSettleChanged sets it back to zero.
	 */
	private float zoomRatio;
	private float zoomOffset;

	private static final int MODE_ALPHA = 1;
	private static final int MODE_ZOOM = 2;
	private static final int MODE_RECYCLE = 3;
	private static final int MODE_TRANZIT = 4;

	/**
	 * Largest gap in px accepted without another layout pass, derived from density: density 2
	 * gives (int)(228.57 + 0.5) = 229.
	 */
	private int maxOvershoot;
	/**
	 * appendChildren writes straight into the backing array, and getChildren returns that array,
	 * which may be longer than the child count.
	 */
	@NonNull public ObjectList children = new ObjectList(false, 4, ListItem.class);

	/**
	 * Rejects a non-positive column count because the row math divides by columns. Section items
	 * are added to children before the item at position -4, so that item comes after them.
	 */
	public SectionLayout(final int columns, @Nullable final PowerListCallback section, final float density) {
		if (columns <= 0) {
			throw new RuntimeException("Bad cols=" + columns);
		}
		this.columns = columns;

		this.section = section;
		if (section != null) {
			appendChildren(section);
		}

		// Only assignment of the final orientation, so every branch on it takes the same path.
		orientation = 4096;
		maxOvershoot = (int)(114.28571f * density + .5f);

		sStubItem = new ListItem(true);
		sStubItem.position = -4;
		children.add(sStubItem);
	}

	/**
	 * Appends the section's items after the current children in one bulk copy. When capacity is
	 * short the array grows to 1.75 times the new size, at least 8: 3 children plus 6 items need 9
	 * slots, so an array of 4 grows to (int)15.75 = 15.
	 */
	public final void appendChildren(@NonNull final PowerListCallback section) {
		ObjectList children = this.children;
		final ListItem[] items = section.getItems();
		final int len = items.length;
		final Object[] old = children.items;
		final int newSize = children.size + len;
		final Object[] newItems = newSize > old.length ? children.resize(Math.max(8, (int)(newSize * 1.75f))) : old;
		System.arraycopy(items, 0, newItems, children.size, len);

		// The size is raised only after the copy, so the new slots are filled before they count.
		children.size += len;
	}

	public final int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Runs down from startIndex's row until a row reaches the viewport end, skipping rows whose
	 * first cell ends above the padding top. It then fills upward from the leading edge if nothing
	 * reached the top and rows exist above. Next it reports the final range, places the header,
	 * sets the clip range and classifies the pass. Finally it either sets an overshoot and lays
	 * out again, or stores the status and calls layoutSection.
	 */
	@Override public void layoutRange(final int startIndex, final int endIndex, final int count, @NonNull final LayoutCallbacks layoutCB) {
		final int columns = this.columns;
		final int startRow = startIndex / columns;

		final int itemsStart = getPaddingTop2();
		final int viewportEnd = getViewportEnd();
		final int spacing = getCellSpacing();
		final int maxOvershoot = this.maxOvershoot;

		int paddY;
		// On the first index, a spacing larger than maxOvershoot is capped: spacing 300 with
		// maxOvershoot 229 gives a top padding of 229. Otherwise the spacing is used as is.
		if (startIndex == 0 && spacing > 0 && spacing > maxOvershoot) {
			paddY = maxOvershoot;
		} else {
			paddY = spacing;
		}
		final int paddX = offsetPx;
		int posY = itemsStart + paddY;
		final PowerListCallback section = this.section;
		final int headerSize = getHeaderSize(section);
		if (headerSize > 0) {
			posY += headerSize;
		}

		// Both ends start at the first row's top, below the padding top, the spacing and the
		// header.
		itemsEnd = posY;
		lastEnd = posY;

		int idx = 0;
		boolean itemsVisible = false;
		// This layout's position selects the metrics slot of each item.
		final int region = position;
		int row = startRow;
		int leadingY = paddY;
		int firstRow = startRow;
		boolean hasData = false;

		// Lay out rows downwards until the viewport end is reached
		loop:
		while (idx < count) {
			LayoutResult info = null;
			int theMax = 0;
			int k = 0;
			// Each turn handles column k of the current row. Once k reaches columns, the row
			// advances by its tallest cell and the outer loop starts the next row.
			while (true) {
				int size;
				if (k < columns) {
					idx = row * columns + k;
					// Past the last item, a partly filled row still advances by its tallest cell
					// before the pass ends.
					if (idx >= count) {
						if (info != null) {
							itemsEnd = posY = posY + theMax;
						}
						break;
					}
					posY = itemsEnd;
					size = getItemSize(idx);

					// A row's first cell is laid out only if the row holds the last columns items
					// or the cell reaches below the padding top. Later cells of a started row are
					// laid out whenever a child exists.
					if (k != 0 || count - idx <= columns || posY + size > itemsStart) {
						final ListItem item = layoutCB.getChild(this, idx);
						// A null child ends the whole downward pass.
						if (item != null) {
							info = item.getOrCreateMetrics(region);
							if (!hasData && posY <= itemsStart) {
								hasData = true;
							}
							applyItemScale(info, cellSpacing);
							layoutItemView(item, info, row, k, idx, posY, size, paddX);

							if (size > theMax) {
								theMax = size;
							}
							k++;
							if (posY > itemsStart && posY - size < viewportEnd) {
								itemsVisible = true;
							}
							continue;
						}
						break;
					}

					// The whole row lies above the visible area, skip it
					firstRow++;
					// The first cell's size moves into the top padding and leading offset, and the
					// callback is told the range now starts at the next row, with the end raised
					// to that start if endIndex is lower. Example: 3 columns, skipping row 0,
					// reports start 3.
					final int objY = firstRow * columns;
					layoutCB.onRangeChanged(this, objY, endIndex > objY ? endIndex : objY);
					paddY += size;
					leadingY += size;
					hasData = true;
				} else {
					size = theMax;
				}
				posY += size;
				itemsEnd = posY;
				// Stops after the row that reaches or crosses the viewport end; a row that starts
				// above it still counts as visible.
				if (posY >= viewportEnd) {
					if (posY - size < viewportEnd) {
						itemsVisible = true;
					}
					break;
				}
				row++;
				itemsVisible = true;
				continue loop;
			}
			break;
		}

		// Last index of the final row visited, clamped to the last item: row 4 with 3 columns
		// gives 14, or 9 when count is 10.
		int lastY = (row + 1) * columns - 1;
		if (lastY >= count - 1) {
			lastY = count - 1;
		}

		// The upward pass places rows ending at this y, the leading edge including the header.
		final int contentH = leadingY + headerSize;
		int y = itemsStart + contentH;
		itemsEnd = y;

		if (count > 0) {
			int rangeEnd;
			// Fills upward only when there is positive leading space, no row was skipped, no
			// laid-out cell started at or above the padding top, and rows exist above firstRow.
			if (contentH > 0 && !hasData && firstRow > 0) {
				// Nothing reached the top, fill the rows above upwards
				paddY = y - headerSize;

				upLoop:
				while (true) {
					firstRow--;
					// Above the starting row, the reported range is widened to begin at this row;
					// when nothing was visible it collapses to this row's first index.
					if (firstRow < startRow) {
						final int startItem = firstRow * columns;
						if (!itemsVisible) {
							lastY = startItem;
							rangeEnd = startItem;
						} else if (startItem > lastY) {
							rangeEnd = lastY;
							lastY = startItem;
						} else {
							rangeEnd = lastY;
						}
						layoutCB.onRangeChanged(this, startItem, lastY);
					} else {
						rangeEnd = lastY;
					}

					int k = 0;
					while (true) {
						cells:
						{
							if (k < columns) {
								final int startEx = firstRow * columns + k;
								if (startEx < count) {
									y = itemsEnd;
									final int size = getItemSize(startEx);

									// Only column 0 moves y up, so all cells in a row share one
									// top. A row whose new top is at or past the viewport end is
									// not laid out: above row 0 the walk moves to the row above,
									// and at row 0 it falls through to the end-of-row check.
									if (k == 0) {
										y -= size;
										itemsEnd = y;
										paddY -= size;
										leadingY -= size;
										if (y >= viewportEnd) {
											if (firstRow > 0) {
												lastY = rangeEnd;
												break;
											}
											break cells;
										}
									}
									final ListItem item = layoutCB.getChild(this, startEx);
									// A null child stops the upward walk at once.
									if (item == null) {
										break upLoop;
									}
									final LayoutResult info = item.getOrCreateMetrics(region);

									applyItemScale(info, cellSpacing);

									layoutItemView(item, info, firstRow, k, startEx, y, size, paddX);
								}
								k++;
								continue;
							}
						}
						// After a full row, the walk continues upward while the row top is below
						// the padding top and rows remain above.
						if (y > itemsStart && firstRow != 0) {
							itemsVisible = true;
							lastY = rangeEnd;
							break;
						}
						break upLoop;
					}
				}
			} else {
				rangeEnd = lastY;
			}

			if (sStubItem != null) {
				sStubItem.setCached(true);
			}
			lastY = rangeEnd;
		} else {
			measureChild(layoutCB);
		}
		// The reported range starts no later than count and ends between that start and count - 1,
		// and the callback hears it only when it differs from the request. Example: count 10,
		// firstRow 4, 3 columns: start 12 is cut to 10, lastY is raised to 10, then lowered to 9.
		int stateStart = firstRow * columns;
		if (stateStart > count) {
			stateStart = count;
		}
		if (lastY < stateStart) {
			lastY = stateStart;
		}
		if (lastY >= count) {
			lastY = count - 1;
		}
		if (startIndex != stateStart || endIndex != lastY) {
			layoutCB.onRangeChanged(this, stateStart, lastY);
		}
		// The leading offset leaves out the first spacing.
		setLeadingOffset(leadingY - spacing);
		// The header is placed only from row 0, and only while the top padding has not scrolled
		// past the header's full height.
		final boolean headerRendered = firstRow == 0 && headerSize > 0 && paddY >= -headerSize
				? drawHeader(layoutCB, section, paddY, headerSize) : false;

		final int bottom = contentRect.bottom;
		// Room between the padding top and the viewport end, less the content rect's bottom inset.
		final int offset = viewportEnd - itemsStart - bottom;
		final Rect clipRect = this.clipRect;
		final int size = scrollOffset + (posY - paddY);
		final int end1 = posY + scrollOffset;
		// The clip range runs from the top padding to the last row end shifted by scrollOffset.
		setBoundsRange(clipRect, paddY, end1);

		// Classifies the pass: mode becomes 1, 2 or 4 and the status 0, 16, 32 or 64, ORed with
		// orientation into the stored status. surp is the signed gap that becomes the overshoot.
		int lastLayoutStatus = 0;
		int surp = 0;
		int mode;

		if (size == 0) {
			if (count > 0) {
				if (leadingY < 0) {
					mode = 4;
					lastLayoutStatus = 32;
					surp = leadingY;
				} else {
					surp = -offset;
					mode = 4;
					lastLayoutStatus = 32;
				}
			} else {
				mode = 1;
				lastLayoutStatus = 32;
				surp = 0;
			}
		} else {
			// A top padding below the padding top at row 0 is a positive leading gap, mode 2.
			if (paddY > itemsStart) {
				if (firstRow == 0) {
					mode = 2;
					surp = paddY - itemsStart;
				} else {
					mode = 4;
				}
			} else if (paddY == 0) {
				mode = firstRow == 0 ? 1 : 4;
			} else if (size >= offset) {
				mode = 4;
			} else if (firstRow == 0) {
				mode = 4;
				lastLayoutStatus = 32;
				surp = paddY - itemsStart - bottom;
			} else {
				mode = 4;
				lastLayoutStatus = 32;
				surp = -(viewportEnd - end1 - bottom);
			}

			// With no gap found yet, the content end is compared with the viewport end less the
			// bottom inset. Short content gives 32 with a negative gap unless the mode is 2; an
			// exact fit that reaches the last item gives 16; anything else gives 64.
			if (lastLayoutStatus == 0) {
				if (end1 < viewportEnd - bottom) {
					if (mode != 2 && lastLayoutStatus != 32) {
						lastLayoutStatus = 32;
						surp = -(viewportEnd - end1 - bottom);
					}
				} else if (end1 == viewportEnd - bottom && lastY >= count - 1) {
					lastLayoutStatus = 16;
				} else {
					lastLayoutStatus = 64;
				}
			}
		}

		// A trailing gap beyond maxOvershoot in mode 4 is corrected by an overshoot and the same
		// range is laid out again, unless overshootLocked. Example: surp -300, maxOvershoot 229,
		// leadingY 0 sets 71.
		if (lastLayoutStatus == 32 && -surp > maxOvershoot && mode == 4 && !overshootLocked) {
			setOvershootAmount(-surp - maxOvershoot + leadingY);
			layoutNested(stateStart, lastY, count, layoutCB);
		} else if (surp > maxOvershoot) {

			// A leading gap beyond maxOvershoot is corrected too. Example: surp 300 and
			// maxOvershoot 229 give -71 at depth 0 and -529 at depth 1, each plus leadingY.
			final int target = direction == 1 ? -surp - maxOvershoot : maxOvershoot - surp;

			setOvershootAmount(target + leadingY);

			layoutNested(stateStart, lastY, count, layoutCB);

		} else {
			// Only a pass with no further layout records its status and overshoot and notifies the
			// section.
			this.lastLayoutStatus = lastLayoutStatus | mode | orientation;
			overshoot = surp;
			layoutSection(layoutCB, section, region, this.lastLayoutStatus, surp, headerRendered);
		}
	}

	/**
	 * Passes the stored layout status, the overshoot and the header flag to the section's
	 * scrollToPosition; does nothing without a section.
	 */
	public void layoutSection(@NonNull final LayoutCallbacks layoutCB, @Nullable final PowerListCallback section, final int region, final int status, final int doneY, final boolean hasHeader) {
		if (section != null) {
			section.scrollToPosition(layoutCB, region, lastLayoutStatus, doneY, hasHeader);
		}
	}

	/**
	 * Raises direction around a recursive layoutRange so the nested pass sees its depth; the
	 * decrement restores it after a normal return.
	 */
	private void layoutNested(final int startIndex, final int endIndex, final int count, @NonNull final LayoutCallbacks layoutCB) {
		direction++;
		layoutRange(startIndex, endIndex, count, layoutCB);
		direction--;
	}

	/**
	 * The header size is the section's item count, or 0 without a section.
	 */
	public int getHeaderSize(final PowerListCallback section) {
		if (section != null) {
			return section.getItemCount();
		}
		return 0;
	}

	/**
	 * Places the header from the section's metrics at the current top padding and offsetPx, then
	 * scales it with its own scene value; returns false only without a section.
	 */
	public boolean drawHeader(@NonNull final LayoutCallbacks layoutCB, @Nullable final PowerListCallback section, final int doneY, final int headerSize) {
		if (section == null)
			return false;

		final LayoutResult headerInfo = section.getItemInfo(position);
		layoutSectionItem(headerInfo, doneY, headerSize, offsetPx);
		applyItemScale(headerInfo, headerInfo.scene);
		return true;
	}

	protected abstract void setLeadingOffset(int _y);

	/**
	 * Every item and header laid out here goes through this, so a new scale reaches all of them on
	 * the next pass.
	 */
	final public void applyItemScale(@NonNull final LayoutResult info, final int scene) {
		info.setAll(scene, 1, scale);
	}

	@Override public int getOvershoot() {
		return overshoot;
	}

	public abstract int getItemSize(int idx);

	@Override public int getMaxOvershoot() {
		return maxOvershoot;
	}

	public abstract int getViewSize();

	@Override public void setMaxOvershoot(final int maxOvershoot) {
		this.maxOvershoot = maxOvershoot;
	}

	protected abstract void setOvershootAmount(int overshootAmount);

	protected abstract void setBoundsRange(@NonNull Rect output, int startIndex, int endIndex);

	protected abstract void layoutSectionItem(@NonNull LayoutResult headerInfo, int doneY, int headerSize, int paddX);

	/**
	 * The pivot values persist, but onSettleChanged sets the mode back to alpha.
	 */
	@Override final public void setTransition(final float pivotX, final float pivotY, final float pivotScale) {
		animationMode = MODE_TRANZIT;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.pivotScale = pivotScale;
	}

	protected abstract void layoutItemView(@NonNull ListItem sStubItem, @NonNull LayoutResult info, int firstX, int k, int idx, int y, int size, int paddX);

	protected abstract int getPaddingTop2();

	protected abstract int getViewportEnd();

	/**
	 * Returns an edge for a cell: a single column uses left, the first and last columns their
	 * outer edges, middle columns the center. Example: with 3 columns, index 4 is a middle column
	 * and gets (left + right) / 2.
	 */
	@Override public final float measureItem(final LayoutResult position, final int index) {
		final int columns = this.columns;
		float pos;
		if (columns <= 1) {
			pos = position.left;
		} else {
			if (orientation != 0) {
				final int r = index % columns;
				if (r == 0) {
					return position.left;
				}
				if (r == columns - 1) {
					return position.right;
				}
			}

			float m = (position.right + position.left) / 2;
			pos = m;
		}

		return pos;
	}

	@Override public int getPos() {
		return startIndex;
	}

	/**
	 * Pivots on the bounds center shifted by x and y; the scale reached at full progress is 0.5
	 * when appearing and 1.5 otherwise.
	 */
	@Override public final void onSettleStart(final boolean isAppearing, final int x, final int y) {
		final float scale = isAppearing ? .5f : 1.5f;
		setTransition(bounds.width() / 2f + x, bounds.height() / 2f + y, scale);
	}

	/**
	 * Collapses the item's metrics for that animation type to alpha 0 and scale 0.001; an item
	 * without such metrics is left alone.
	 */
	@Override public final void accept(@NonNull final ListItem item, final int animType) {
		final LayoutResult child = item.getMetrics(animType);
		if (child != null) {
			child.setAlpha(0);
			child.setScaleX(0.001f);
			child.setScaleY(0.001f);
		}
	}

	/**
	 * Applies progress f to one item's metrics according to animationMode. Alpha mode only slides
	 * the item by f times the bounds width, right when appearing and left when disappearing: width
	 * 800 and f 0.25 give 200 px.
	 */
	@Override public final void applyAlpha(@NonNull final LayoutResult guide, final float f, final boolean disappear) {
		float target = f;
		switch (animationMode) {
			case MODE_ALPHA:
				final int index = bounds.width();
				guide.offset((int)(0 + index * (!disappear ? target : -target)), 0);
				break;
			case MODE_ZOOM:
				final Rect scrollRect = this.zoomRect;
				if (scrollRect != null) {
					// The ratio and offset are derived on the first frame after the zoom rect is
					// set.
					if (zoomRatio == 0) {
						zoomAsPictureInPicture();
					}

					final float ratio = zoomRatio;
					final float shift = zoomOffset;

					final float originX = guide.left;
					final float originY = guide.top;
					final float targetY = scrollRect.top + originY * ratio - lastEnd * ratio;

					// Moves linearly from the item's origin at f 0 to its place mapped into the
					// zoom rect at f 1, rounding to the nearest px; the scale goes from 1 to the
					// zoom ratio, times the base scale.
					final int x = (int)((scrollRect.left + originX * ratio + guide.getWidth() * shift - originX) * target + originX + 0.5f);
					final int y = (int)((shift * guide.getHeight() + targetY - originY) * target + originY + 0.5f);

					guide.setLocation(x, y);

					final float zoomScale = ((ratio - 1) * target + 1) * scale;
					guide.setScaleX(zoomScale);
					guide.setScaleY(zoomScale);

					guide.setAlpha(PowerList.lerpFloat(target, 1, 0));
				}
				break;
			case MODE_TRANZIT:
				// The scale grows from 1 to pivotScale, and each center moves away from the pivot
				// by (v - 1) times its distance: pivotScale 1.5 at f 1 moves a center 100 px from
				// the pivot by 50 px.
				final float v = 1 + (pivotScale - 1) * target;
				final float l = (guide.left + guide.right) / 2f;
				final float cx = (l - pivotX) * (v - 1);
				final float t = (guide.top + guide.bottom) / 2f;
				final float cy = (t - pivotY) * (v - 1);
				guide.setLocation((int)(guide.left + cx), (int)(guide.top + cy));

				final float t1 = scale * v;

				guide.setScaleX(t1);
				guide.setScaleY(t1);
				guide.setAlpha(PowerList.lerpFloat(target, 1, 0));
				break;
			// Only alpha is animated; the scale is held at the base scale.
			case MODE_RECYCLE:
				guide.setAlpha(PowerList.lerpFloat(target, 1, 0));
				guide.setScaleX(scale);
				guide.setScaleY(scale);
				break;
		}
	}

	/**
	 * Detaches the section and removes its items from children, last to first; a second call does
	 * nothing.
	 */
	@Override public final void requestLayout3() {
		final PowerListCallback section = this.section;
		if (section != null) {
			final ListItem[] items = section.getItems();
			for (int i = items.length - 1; i >= 0; i--) {
				children.removeValue(items[i]);
			}
			this.section = null;
		}
	}

	/**
	 * Lets the section refresh, resets the scale and horizontal offset, and clears a non-zero
	 * overshoot through setOvershootAmount so subclasses see it.
	 */
	@Override public void resetPosition() {
		super.resetPosition();
		final PowerListCallback section = this.section;
		if (section != null) {
			section.refreshLayout();
		}

		scale = 1f;
		offsetPx = 0;
		if (overshoot != 0) {
			setOvershootAmount(0);
			overshoot = 0;
		}
	}

	/**
	 * Requires zoomRect, which applyAlpha checks first. Uses widths when the bounds are taller
	 * than wide and the rect is narrower, otherwise heights: rect height 300 in bounds height 600
	 * gives ratio 0.5. Both branches give zoomOffset (ratio - 1) / 2, so -0.25 here.
	 */
	private void zoomAsPictureInPicture() {
		final Rect rect = this.zoomRect;

		final int w1 = bounds.width();
		final int h1 = bounds.height();
		final int w2 = rect.width();
		float zoomRatio;
		if (h1 > w1 && w2 < w1) {
			zoomRatio = rect.width() / (float)w1;
		} else {
			zoomRatio = rect.height() / (float)h1;
		}
		this.zoomRatio = zoomRatio;
		zoomOut = zoomRatio < 1;
		float zoomOffset;
		if (zoomOut) {
			zoomOffset = (zoomRatio - 1) / 2;
		} else {
			zoomOffset = -(1 - zoomRatio) / 2;
		}
		this.zoomOffset = zoomOffset;
	}

	/**
	 * Stores the value as the base item scale that getOffset returns.
	 */
	@Override public void setOffset(final float offset, final boolean stateAware) {
		scale = offset;
	}

	/**
	 * Turns a fraction of the content width (bounds width less the content rect's left and right)
	 * into offsetPx, truncated toward zero.
	 */
	@Override public void setAlpha(final float pos, final boolean stateAware) {
		offsetPx = (int)(pos * DEFAULT_SCALE_FACTOR * (bounds.right - bounds.left - contentRect.left - contentRect.right));
	}

	@Override public final float getOffset() {
		return scale;
	}

	/**
	 * Inverse of setAlpha up to truncation; a zero content width makes a float division by zero,
	 * which gives infinity or NaN rather than throwing.
	 */
	@Override public float getAlpha() {
		final int idx = (bounds.right - bounds.left - contentRect.left - contentRect.right);
		final float pos = offsetPx;
		return pos / (idx * DEFAULT_SCALE_FACTOR);
	}

	@Override public final @NonNull ListItem[] getChildren() {
		return (ListItem[])children.items;
	}

	/**
	 * Detached items are kept in children, and onAttach removes them again.
	 */
	@Override public final void onDetach(@NonNull final ListItem item) {
		children.add(item);
	}

	@Override public final void onAttach(@NonNull final ListItem item) {
		children.removeValue(item);
	}

	@Override public final LayoutResult getLayout(final int idx) {
		return section != null ? section.getLayout(idx) : null;
	}

	@Override public final boolean isReady() {
		return section != null ? section.isReady() : false;
	}

	@Override public final void setLayout(final int idx, @NonNull final LayoutResult info) {
		if (section != null) {
			section.setLayout(idx, info);
		}
	}

	@Override public final View getView(final int idx, @Nullable final LayoutResult pos) {
		return section != null ? section.getView(idx, pos) : null;
	}

	@Override public final @Nullable Object getTag() {
		return section != null ? section.getTag() : null;
	}

	/**
	 * Reports animating whenever a section is attached.
	 */
	@Override public final boolean isAnimating() {
		return section != null;
	}

	@Override public final @Nullable PowerListCallback getHeader() {
		return section;
	}

	@Override public final int getItemCount() {
		return section != null ? section.getItemCount() : 0;
	}

	@Override public final void draw2(final Canvas canvas, @NonNull PowerList owner) {
		final PowerListCallback section = this.section;
		if (section != null) {
			section.drawOverlay(canvas, owner);
		}
	}

	protected abstract int getCellSpacing();

	/**
	 * Tells the section this position only for appearing settles whose type is not 3. It then
	 * returns to alpha mode, sets the zoom rect's left and right to -1 and zeroes the ratio, so
	 * the next zoom recomputes it.
	 */
	@Override public void onSettleChanged(final boolean appearing, final int animationType) {
		super.onSettleChanged(appearing, animationType);
		if (animationType != 3 && appearing) {
			final PowerListCallback section = this.section;
			if (section != null) {
				section.onPositionChanged(position);
			}
		}
		animationMode = MODE_ALPHA;

		if (zoomRect != null) {
			final Rect rect = zoomRect;
			rect.right = zoomRect.left = -1;
			zoomRatio = 0;
		}
	}

	/**
	 * Allocates the rect once and reuses it, then switches applyAlpha to zoom mode.
	 */
	@Override public final void onRectChanged(final int left, final int top, final int right, final int bottom) {
		Rect rect = zoomRect;
		if (rect == null) {
			rect = new Rect();
			zoomRect = rect;
		}

		rect.set(left, top, right, bottom);
		animationMode = MODE_ZOOM;
	}

	@Override public final void recycle() {
		animationMode = MODE_RECYCLE;
	}

	/**
	 * Does nothing when output[0] already equals startIndex. Otherwise output[0] is aligned down
	 * to the first index of startIndex's row, no lower than 0. output[1] becomes endIndex unless
	 * the start plus the old span falls outside [start, endIndex) while the start is at or after
	 * startIndex. Example: 3 columns, {2, 6}, startIndex 7, endIndex 20 give {6, 20}.
	 */
	@Override public final void fillSizes(final int startIndex, final int endIndex, @NonNull final int[] output) {
		final int _vis;
		int os1 = output[0];
		int os2 = output[1];
		if (os1 <= os2) {
			_vis = os2 - os1;
		} else {
			_vis = 0;
		}

		if (startIndex != os1) {
			int idx3 = startIndex / columns * columns;
			if (idx3 < 0) {
				idx3 = 0;
			}
			if (idx3 > startIndex && startIndex >= 0) {
				idx3 = startIndex;
			}

			int idx4 = idx3 + _vis;

			if (!((idx4 < idx3 || idx4 >= endIndex) && idx3 >= startIndex)) {
				idx4 = endIndex;
			}

			final int[] objects = output;
			objects[0] = idx3;

			objects[1] = idx4;
		}
	}

	/**
	 * Clamps centerPos to [0, count - 1] and picks a scroll delta to lay out from. For an index in
	 * the first row, a measured start under half the view size, or a content end above the bounds
	 * height, it lays out from 0 with no delta.
	 */
	@Override public final void notifyLayout(final int centerPos, final int count, @NonNull final LayoutCallbacks layoutCB, final boolean smoothScroll) {

		final boolean laidOut = bounds.height() > 0 && bounds.width() > 0;
		int delta;
		int passed;
		final int entire = section != null ? section.getItemCount() : 0;
		int y = centerPos >= count ? count - 1 : centerPos;

		if (y < 0) {
			y = 0;
		}
		if (y >= columns) {
			final int screenH = getViewSize() / 2;
			int lastPos = count > 0 ? count - 1 : 0;
			// Shared scratch pair, measured first as row starts and then as next-row starts, so
			// passed is one row's measured height.
			final int[] position = UiUtils.sTmpInts2;
			position[0] = y;
			position[1] = lastPos;
			measureItems(position, false);
			int startPos = position[0];
			int endPos = position[1];
			position[0] = y;
			position[1] = lastPos;
			measureItems(position, true);
			passed = position[0] - startPos;
			int endY = position[1] + scrollOffset;
			int totalH = endY - startPos;
			// With smooth scrolling, the default delta puts the row's middle at half the view size
			// less the header size. When laid out and the remaining content is short, the delta is
			// taken from the content end or the bounds bottom instead.
			if (smoothScroll) {
				if (laidOut && totalH - passed / 2 < screenH) {
					if (endY <= bounds.bottom - scrollOffset) {
						delta = endPos - entire;
					} else {
						delta = bounds.bottom - totalH - entire;
					}
				} else {
					delta = screenH - passed / 2 - entire;
				}
			} else if (y > 0 && laidOut) {
				if (endY - startPos <= bounds.bottom) {
					delta = bounds.bottom - totalH - entire;
				} else {
					delta = -entire + contentRect.top;
				}
			} else {
				delta = 0;
			}

			if (startPos < screenH || endY < bounds.height()) {
				delta = 0;
				y = 0;
			}
		} else {
			delta = 0;
			y = 0;
		}
		layoutChildren(y, y, count, 0, delta, layoutCB);
	}

	/**
	 * State 3 is not passed on to the section.
	 */
	@Override public void onStateChanged(boolean selected, int state) {
		if (state != 3 && this.section != null) {
			this.section.setSelectionState(selected, state);
		}
	}

	public void setCellSpacing(final int cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	/**
	 * Turns indices in place into offsets: row times visibleCount plus the header size, using the
	 * next row when vertically is true; negative entries stay as they are. Example: 3 columns,
	 * visibleCount 100, header 20: index 4 gives 120, or 220 vertically.
	 */
	@Override public void measureItems(@NonNull final int[] idx, final boolean vertically) {
		final int startPos = getHeaderSize(section);
		final int cols = columns;
		final int vis = this.visibleCount;

		for (int i = 0, len = idx.length; i < len; i++) {
			final int field = idx[i];
			if (field < 0) {
				continue;
			}
			idx[i] = (field + (vertically ? cols : 0)) / cols * vis + startPos;
		}

	}

	/**
	 * Measures idx's row and the row after startPos plus columns - 1 to get a leading edge and a
	 * trailing edge. The leading edge drops the header size and cell spacing and is floored at 0;
	 * the trailing edge adds scrollOffset. The view size is shrunk by the overshoot's magnitude.
	 * With orientation 4096, results land in gravity, right and left, and the other fields are
	 * zeroed.
	 */
	@Override public void fillLayoutInfo(final int idx, final int startPos, @NonNull final Margins output) {

		final PowerListCallback section = this.section;
		final int entire = section != null ? section.getItemCount() : 0;
		int[] pos;
		pos = UiUtils.sTmpInts2;
		pos[0] = idx;
		pos[1] = columns + startPos - 1;
		measureItems(pos, false);
		final int leftEdge = pos[0];
		final int rightEdge = pos[1] + scrollOffset;
		final int left = leftEdge - entire - getCellSpacing();
		final int left_ = left >= 0 ? left : 0;
		final int viewSize = getViewSize();
		final int right = viewSize;
		final int overshoot = this.overshoot;
		final int right_ = overshoot < 0 ? right + overshoot : right - overshoot;
		if (orientation == 4096) {
			output.gravity = rightEdge;
			output.right = left_;
			output.left = right_;
			output.bottom = 0;
			output.flags = 0;
			output.top = 0;
			return;
		}

		output.bottom = rightEdge;
		output.flags = left_;
		output.top = right_;
		output.gravity = 0;
		output.right = 0;
		output.left = 0;
	}

	/**
	 * Without a section, aaType is set to 0.
	 */
	@Override public final void onItemInfo(final ItemInfoReceiver.ItemInfo info) {
		final PowerListCallback section = this.section;
		if (section != null) {
			section.onItemInfo(info);
		} else {
			info.aaType = 0;
		}
	}
}
