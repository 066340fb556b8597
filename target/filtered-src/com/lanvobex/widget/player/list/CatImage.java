package com.lanvobex.widget.player.list;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.Nullable;

public class CatImage extends FastTextView {

	/**
	 * The visibility callers asked for. getVisibility reports it even while setImage forces the
	 * view to GONE.
	 */
	private int visibility;
	private boolean hidden;

	public CatImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the image and text; hides the view when both are empty
	 */
	public final void setImage(int catImage, @Nullable String strCatImage) {
		if (catImage == 0 && strCatImage == null) {
			setDrawable(null);
			hidden = true;
			super.setVisibility(GONE);
		} else {
			setText(strCatImage);
			setDrawable(catImage);
			hidden = false;
			super.setVisibility(visibility);
		}
	}

	/**
	 * While setImage keeps the view hidden, the request is only stored; it is applied once an
	 * image is set again.
	 */
	@Override public void setVisibility(int visibility) {
		this.visibility = visibility;

		if (hidden) super.setVisibility(GONE);
		else super.setVisibility(visibility);
	}

	@Override public int getVisibility() {
		return visibility;
	}
}
