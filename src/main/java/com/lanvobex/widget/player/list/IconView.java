/*
 * A fixed-icon ImageTarget that shows a bitmap or a drawable resource passed to it. It ignores
 * item binding and image-source calls and reports no bound image. Every getter returns a constant:
 * 0 for type and id, -1 for position, and null for the arena, matrix, bitmap and source.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.lanvobex.widget.FastTextView;

import unnamed.Arena;
import unnamed.ImageTarget;
import unnamed.LayoutItem;
import unnamed.ListItem;

public class IconView extends FastTextView implements ImageTarget {
	public IconView(Context context) {
		this(context, null, 0, 0);
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
	}

	public IconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override public final void onDetached() {

	}

	@Override public final void setItem(ListItem item) {}

	@Override public final void onItemInfo(LayoutItem.ItemInfoReceiver.ItemInfo ii) {
		// Marks the item as having image type 0, consistent with getBoundType.
		ii.aaType = 0;
	}

	@Override public final void clear() {

	}

	@Override public int getBoundType() {
		return 0;
	}

	@Override public long getBoundId() {
		return 0;
	}

	public int getBoundPos() {
		return -1;
	}

	public Arena getAAProviderArena() {
		return null;
	}

	@Override public final void setBitmap(Bitmap bitmap, int vAnim) {
		// A non-null bitmap is wrapped in a drawable. A null bitmap with a nonzero vAnim shows
		// that resource. When both are absent, the current drawable is left unchanged.
		if (bitmap != null) {
			BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
			setDrawable(d);
		} else if (vAnim != 0) {
			setDrawable(vAnim, 0);
		}
	}

	/**
	 * Does nothing, so this view never loads an image from an arena.
	 */
	@Override public final void setImageSource(Arena arena, int boundAAType, long boundAAId, int pos, int aaSize) {

	}

	@Override public final Matrix getImageMatrix() {
		return null;
	}

	@Override public Bitmap getBitmap() {
		return null;
	}

	@Override public String getAASource() {
		return null;
	}
}
