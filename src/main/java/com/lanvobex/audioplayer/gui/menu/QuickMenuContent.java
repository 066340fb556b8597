/*
 * Root view of a quick menu. It takes focus when attached and routes input. The menu's key and
 * touch listeners get the first chance at each event. Back dismisses the menu on release, D-pad
 * and Enter go to focusable children, and other keys go to the owning activity's decor view. A
 * touch outside the view's bounds also dismisses the menu. It reads the fields keyListener and
 * touchListener of QuickMenu and calls its dismiss.
 */
package com.lanvobex.audioplayer.gui.menu;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class QuickMenuContent extends FrameLayout
{
	private QuickMenu menu;

	public QuickMenuContent(final Context context, final QuickMenu menu)
	{
		super(context);
		this.menu = menu;

		setFocusable(true);  // keys are handled on this level
		setFocusableInTouchMode(true);
		// Children get focus first; this view takes it only when no descendant does, and it still
		// receives keys through dispatchKeyEvent.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		requestFocus();
	}

	/**
	 * Handles keys here, but only if the menu's key listener didn't consume them
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		if(menu.keyListener == null || !menu.keyListener.onKey(QuickMenuContent.this, event.getKeyCode(), event))
		{
			int keyCode = event.getKeyCode();
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				// A first Back press starts tracking and is consumed, so the release can be
				// matched to it. A repeated press, or a release that was not tracked or was
				// canceled, falls through to the switch below and reaches the decor view.
				if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				{
					if(state != null)
					{
						state.startTracking(event, null);
					}
					return true;
				}
				else if(event.getAction() == KeyEvent.ACTION_UP && state != null && state.isTracking(event) && !event.isCanceled())
				{
					menu.dismiss();
					return true;
				}
			}

			switch(keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					return super.dispatchKeyEvent(event);  // Let focusables handle this
				default:
					final Context context = getContext();
					if(context instanceof Activity)
					{
						final View view = ((Activity)context).getWindow().getDecorView();
						// When the context is not an Activity, other keys go to the default
						// dispatch below.
						return view.dispatchKeyEvent(event);  // Pass other keys on to the activity's window
					}
					return super.dispatchKeyEvent(event);
			}
		}

		// Reached only when the menu's key listener consumed the event.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		if(menu.touchListener != null && menu.touchListener.onTouch(QuickMenuContent.this, ev))
		{
			return true;  // Intercepted by this listener
		}
		else
		{
			return super.dispatchTouchEvent(ev);  // Default
		}
	}

	/**
	 * Close the menu when we touch outside of its window view area
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		final int x = (int)event.getX();
		final int y = (int)event.getY();

		// Coordinates are relative to this view, so a press at x = -5 or at x = getWidth() counts
		// as outside and dismisses the menu.
		if(event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || (x >= getWidth()) || y < 0 || y >= getHeight()))
		{
			menu.dismiss();
			return true;
		}
		else if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			menu.dismiss();
			return true;
		}
		else
		{
			return super.onTouchEvent(event);
		}
	}
}
