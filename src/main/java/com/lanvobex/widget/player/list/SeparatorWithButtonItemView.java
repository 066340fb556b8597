/*
 * A list row, built on FastLayout, that shows a label and an optional button found among its
 * children by id after inflation. onTextChanged shows only the label and hides the button,
 * choosing the top padding from its action code. onPlay shows the primary text as the label and
 * the secondary text on a visible button, with default padding. The row's position is stored
 * through setPos and read back with getPos.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.PooledItemAdapter.TrackItemListener;

public class SeparatorWithButtonItemView extends FastLayout implements TrackItemListener {
	private int pos;

	@Nullable private FastTextView textView;
	@Nullable private FastButton button;

	private int specialPaddingTop;
	private int defaultPaddingTop;

	public SeparatorWithButtonItemView(Context context) {
		this(context, null, 0);
	}

	public SeparatorWithButtonItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeparatorWithButtonItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeparatorWithButtonItemView, defStyleAttr, 0);
		// The special top padding defaults to 0 px; the padding in effect at construction is kept
		// so it can be restored later.
		specialPaddingTop = a.getDimensionPixelSize(0, 0);
		defaultPaddingTop = getPaddingTop();
		a.recycle();
	}

	public int getPos() {
		return pos;
	}

	public void noop() {
	}

	@Override
	public final void onTextChanged(int action, String buttonTag) {
		// Only action -101 selects the special top padding; every other value restores the
		// default.
		if (action == -101) {
			setPadding(getPaddingLeft(), specialPaddingTop, getPaddingRight(), getPaddingBottom());
		} else {
			setPadding(getPaddingLeft(), defaultPaddingTop, getPaddingRight(), getPaddingBottom());
		}
		if (textView != null) textView.setText(buttonTag);
		if (button != null) button.setVisibility(GONE);
	}

	@Override
	public final void onPlay(long rowId, int rowPos, String primary, String secondary, int flags) {
		// Resetting the padding undoes any special padding left by an earlier onTextChanged call
		// on the same view.
		setPadding(getPaddingLeft(), defaultPaddingTop, getPaddingRight(), getPaddingBottom());
		if (textView != null) textView.setText(primary);
		if (button != null) {
			button.setText(secondary);
			button.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children with other ids are ignored; if an id is missing, its field stays null and every
		// later use is null-checked.
		final int N = getChildCount();
		for (int i = 0; i < N; i++) {
			View v = getChildAt(i);
			switch (v.getId()) {
				case R.id.text1:
					// The casts require the children with these ids to be a FastTextView and a
					// FastButton.
					textView = (FastTextView) v;
					break;
				case R.id.button:
					button = (FastButton) v;
					break;
			}
		}
	}

	@Override
	public void setPos(int pos) {
		this.pos = pos;
	}
}
