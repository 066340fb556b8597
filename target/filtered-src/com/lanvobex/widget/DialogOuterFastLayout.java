package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Forwards vertical nested scrolls from its children to the DialogBehavior found through the
 * context, so the dialog can react to them.
 */
public class DialogOuterFastLayout extends FastLayout {
	private DialogBehavior behavior;

	public DialogOuterFastLayout(final @NonNull Context context) {
		super(context);
	}

	public DialogOuterFastLayout(final @NonNull Context context, final @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogOuterFastLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	@Override
	public boolean onStartNestedScroll(@NonNull final View child, @NonNull final View target, final int axes) {
		// Only vertical nested scrolls are passed to the dialog behavior
		if( (axes & View.SCROLL_AXIS_VERTICAL) != 0 ){
			// The behavior is looked up again at every scroll start and kept only until the scroll
			// stops. A null result declines the scroll.
			behavior = DialogBehavior.getFromContext(getContext());

			if( behavior != null ){
				return behavior.onStartNestedScroll(child, target, axes);
			}
		}
		return false;
	}

	@Override
	public void onNestedScroll(final @NonNull View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
		if( behavior != null ){
			behavior.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		}
	}

	@Override
	public void onNestedPreScroll(@NonNull final View target, final int dx, final int dy, @NonNull final int[] consumed) {
		if( behavior != null ){
			behavior.onNestedPreScroll(target, dx, dy, consumed);
		}
	}

	@Override
	public void onStopNestedScroll(final @NonNull View target) {
		super.onStopNestedScroll(target);
		if( behavior != null ){
			behavior.onStopNestedScroll(target);
			// Cleared so that later scroll callbacks arriving without a new start are ignored.
			behavior = null;
		}
	}

}
