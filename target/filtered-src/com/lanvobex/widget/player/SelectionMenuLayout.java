package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;

public class SelectionMenuLayout extends FastLayout {

	@NonNull private final SelectionMenuBehavior behavior;

	public SelectionMenuLayout(Context context) {
		this(context, null);
	}

	public SelectionMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// false: this view forwards attach and detach to the behavior itself, so registering it as
		// a listener as well would run each callback twice.
		behavior = new SelectionMenuBehavior(context, attrs, this, false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		behavior.onViewAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		behavior.onViewDetachedFromWindow(this);

		super.onDetachedFromWindow();
	}

}
