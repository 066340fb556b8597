/*
 * Holds up to two cached bitmaps for one source, a low-res and a hi-res wrapper, plus a growable
 * list of (handle, id) pairs registered against the slot. A non-recyclable wrapper in lowRes marks
 * the slot as a placeholder: attach() then refuses every wrapper, getBest() returns the
 * placeholder, and getStatusCode() reports 1. Otherwise attach() fills each resolution once and
 * links the wrapper back to this slot.
 */
package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TextureSlot {
	@Nullable
	BitmapWrapper lowRes;
	@Nullable
	BitmapWrapper hiRes;

	protected int count;
	protected long[] longValues = new long[2];
	protected int[] intValues = new int[2];

	public TextureSlot() {
	}

	public TextureSlot(@NonNull BitmapWrapper.NonRecyclableWrapper placeholder) {
		lowRes = placeholder;
	}

	@Override
	public final String toString() {
		return super.toString() + " lowRes=" + lowRes + " hiRes=" + hiRes;
	}

	public final boolean hasAvailable() {
		// A wrapper whose isNoRef() is true counts as absent, here and in getSourceKey().
		return (lowRes != null && !lowRes.isNoRef()) || (hiRes != null && !hiRes.isNoRef());
	}

	@Nullable
	public final String getSourceKey() {
		// When both wrappers are live, the low-res source wins.
		return lowRes != null && !lowRes.isNoRef() ? ((BitmapWrapper)UiUtils.nonNull(lowRes)).source : hiRes != null && !hiRes.isNoRef() ? ((BitmapWrapper)UiUtils.nonNull(hiRes)).source : null;
	}

	public final boolean isPlaceholder() {
		return lowRes instanceof BitmapWrapper.NonRecyclableWrapper;
	}

	/**
	 * @param pinnedOnly only applicable if this slot has lowRes and not hiRes
	 */
	@Nullable
	public final BitmapWrapper getBest(boolean hr, boolean pinnedOnly) {
		BitmapWrapper w = lowRes;
		if(!(w instanceof BitmapWrapper.NonRecyclableWrapper)) {
			if(hr) {
				if(hiRes != null) {
					w = hiRes;
				} else if(w == null || (pinnedOnly && !w.pinned)) {
					w = null;
				}
			} // else lowRes
		} // else placeholder
		return w;
	}

	final void add(long requestHandle, int id) {
		int newI = count;
		count++;
		// Capacity doubles when full, so the third add grows both arrays from 2 to 4.
		if(count > intValues.length) {
			int newN = intValues.length*2;
			int[] newId = new int[newN];
			long[] newHandle = new long[newN];
			System.arraycopy(intValues, 0, newId, 0, intValues.length);
			System.arraycopy(longValues, 0, newHandle, 0, longValues.length);
			intValues = newId;
			longValues = newHandle;
		}
		intValues[newI] = id;
		longValues[newI] = requestHandle;
	}

	final void remove(long id, int serial) {
		// A pair matches only when both the serial and the id agree.
		if(count == 1) {
			if(intValues[0] == serial && longValues[0] == id) {
				count = 0;
			}
		} else {
			for(int i = 0; i < count; i++) {
				if(intValues[i] == serial && longValues[i] == id) {
					// Every matching pair is removed, and later pairs shift left so the arrays
					// stay packed.
					if(i < count - 1) {
						System.arraycopy(intValues, i + 1, intValues, i, count - i - 1);
						System.arraycopy(longValues, i + 1, longValues, i, count - i - 1);
						count--;
						i--; // recheck the entry shifted into this position
					} else {
						count--;
						break;
					}
				}
			}
		}
	}

	/**
	 * @param hiResFirst whether hi-res is preferred over low-res
	 */
	public static int getStatusCode(@Nullable TextureSlot slot, boolean hiResFirst) {
		int code;
		if(slot == null) {
			code = 0;
		} else if(slot.isPlaceholder()) {
			code = 1;
		} else {
			// Codes: 0 for no slot or an empty one, 1 for a placeholder. When hi-res comes first:
			// 2 for hi-res, 6 for pinned low-res, 3 for unpinned low-res. Otherwise: 4 for
			// low-res, 5 for hi-res only.
			if(hiResFirst) {
				if(slot.hiRes != null) {
					code = 2;
				} else if(slot.lowRes != null) {
					code = ((BitmapWrapper)UiUtils.nonNull(slot.lowRes)).pinned ? 6 : 3;
				} else {
					code = 0;
				}
			} else {
				if(slot.lowRes != null) {
					code = 4;
				} else if(slot.hiRes != null) {
					code = 5;
				} else {
					code = 0;
				}
			}
		}
		return code;
	}

	/**
	 * @return true if the wrapper was attached to this slot
	 */
	public final boolean attach(boolean isHiRes, @NonNull BitmapWrapper cacheRef) {
		boolean b;
		// A placeholder can enter only an empty slot, nothing enters once a placeholder is in, and
		// a filled resolution is never overwritten.
		if((lowRes instanceof BitmapWrapper.NonRecyclableWrapper) || ((this.hiRes != null || lowRes != null) && (cacheRef instanceof BitmapWrapper.NonRecyclableWrapper))) {
			b = false;
		} else {
			if(isHiRes) {
				if(this.hiRes == null) {
					b = true;
					this.hiRes = cacheRef;
					cacheRef.slot = this;
				} else {
					b = false;
				}
			} else {
				if(lowRes == null) {
					b = true;
					lowRes = cacheRef;
					cacheRef.slot = this;
				} else {
					b = false;
				}
			}
		}
		return b;
	}
}
