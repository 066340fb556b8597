/*
 * An item layout holding one button whose text, and the stored position, are set through
 * onTextChanged. It delegates window insets to its parent.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.WindowInsets;

import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.ItemSceneFastLayout;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.PooledItemAdapter;

public class BackDecorItemView extends ItemSceneFastLayout implements FastLayout.WindowInsetsProvider,
		PooledItemAdapter.PositionOwner {
	private int pos;
	@Nullable private FastButton button;

	public BackDecorItemView(Context context) {
		this(context, null, 0);
	}

	public BackDecorItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackDecorItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();

		// Looked up once after inflation; it stays null if no child has this id.
		button = (FastButton) findViewById(2131558429);
	}

	@Override public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return pos;
	}

	@Override public final void onTextChanged(int group, String text) {
		// The group argument is stored as the position before the button text is set.
		pos = group;
		if (button != null) {
			button.setText(text);
		}
	}

	@Override public WindowInsets getLastWindowInsets() {
		// Returns the parent's last insets only when the parent provides them; otherwise it
		// returns null.
		ViewParent parent = getParent();
		if (parent instanceof FastLayout.WindowInsetsProvider) {
			return ((FastLayout.WindowInsetsProvider) parent).getLastWindowInsets();
		}
		return null;
	}

}
