package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public class CustomListView extends ListView {

	public static final class EmptyState {

	}
	
	public interface LayoutListener {
		void onLayout();
		void onResize();
	}
	
	private EmptyState placeholder = null;
	private LayoutListener layoutListener;


	public CustomListView(final Context context) {
		super(context);
	}

	public CustomListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Skips the call only when gaining focus while in filter mode and not shown.
		if(!hasFocus || !isInFilterMode() || isShown()) {
			super.onWindowFocusChanged(hasFocus);
		}
	}
	
	public void setOnLayoutAndResizeNotification(LayoutListener listener) {
		// Passing null stops both notifications.
		layoutListener = listener;
	}
	
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The listener runs after every children layout pass.
		if (layoutListener != null) layoutListener.onLayout();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (layoutListener != null) layoutListener.onResize();
	}

	public void setIndexerEnabled(boolean enabled) {
		// Acts only below HONEYCOMB; on later versions this method does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Disable and re-enable the fast scroller so it refreshes its state
				boolean old_enabled = isFastScrollEnabled();
				// Toggling twice leaves the enabled flag as it was.
				setFastScrollEnabled(!old_enabled);
				setFastScrollEnabled(old_enabled);
				// This also fires layoutListener.onResize with unchanged dimensions.
				onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight()); // setFastScrollEnabled doesn't trigger a layout
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		// Exceptions thrown by the framework here are logged and ignored
		try {
			super.onInitializeAccessibilityNodeInfo(info);
		} catch (Throwable e) {
			Log.e("CustomListView", "", e);
		}
	}
}
