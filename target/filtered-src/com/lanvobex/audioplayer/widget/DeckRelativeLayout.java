package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvobex.audioplayer.plugin.InternalPluginService;

import unnamed.DeckWidget;
import unnamed.PlayerWidgetController;
import unnamed.PluginItem;
import unnamed.WidgetInfo;
import unnamed.WidgetListener;

/**
 * DeckWidget callbacks are no-ops here. Only the widget listener and the intercept listener hold
 * state.
 */
public class DeckRelativeLayout extends RelativeLayout implements DeckWidget {
	protected WidgetListener listener;
	
	public DeckRelativeLayout(Context context) {
		super(context);
	}
	public DeckRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DeckRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void jasi2169teamuret() {}

	@Override
	public void setListener(WidgetListener l) {
		this.listener = l;
	}

	@Override
	public void release() {
		// Release and reset both only drop the listener.
		listener = null;
	}

	@Override
	public void reset() {
		listener = null;
	}

	@Override
	public void setWidgetInfo(WidgetInfo state) {}

	@Override
	public final void onPluginServiceConnected(InternalPluginService s, int bandId) {}
	@Override
	public final void onBandRemoved(int bandId) {}
	@Override
	public void onAudioSessionChanged(int bandId, int audioSessionId) {}

	@Override
	public void setAudioSessionId(int audioSessionId) {}
	@Override
	public final void onBandSelected(int bandId) {}

	@Override
	public void onPluginItemChanged(PluginItem item, int what) {}
	@Override
	public final void onMessage(int what, int br, int p, Object o) {}
	@Override
	public void setPlayerWidgetController(PlayerWidgetController c) {}
	@Override
	public final void refresh() {}
	
	@Override
	public void setState(String jsonString) {}
	
	/**
	 * When set, this listener decides touch interception in place of RelativeLayout.
	 */
	private OnTouchListener interceptTouchListener;

	public void setOnInterceptTouchEventListener(OnTouchListener l) {
		this.interceptTouchListener = l;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(interceptTouchListener != null) {
			// Its result fully replaces the default. Returning true takes the gesture from child
			// views.
			return interceptTouchListener.onTouch(this, ev);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
