/*
 * Drives a paged scroll on a FastLayout and keeps the selected page in step with a state bus and
 * that bus's message bus. The constructor reads the styled attributes, registers this object as
 * the layout's intercept, touch, layout-change, post-draw, compute-scroll and attach listener, and
 * looks up the bus by id. On attach it subscribes to the message bus and moves to the page the
 * state bus holds for mStateId. Messages with mMsgId select a page, and landing on a page posts
 * the selection back on the bus.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.ScrollingPager;
import unnamed.StateBus;
import unnamed.SwipeController;
import unnamed.TouchPager;

public final class BusAAScrollingBehavior extends ScrollingPager implements View.OnAttachStateChangeListener, Behavior, MessageBus.BusMessageListener {
	/**
	 * Both start as the NULL and NOOP buses, so later calls need no null checks; they keep those
	 * values when no bus id is set or the lookup finds nothing.
	 */
	private @NonNull StateBus mStateBus = StateBus.NULL;
	private @NonNull MessageBus mMsgBus = MessageBus.NOOP;
	private int mMsgId, mStateId;

	public BusAAScrollingBehavior(Context context, AttributeSet attrs, View view) {
		super((FastLayout) view);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusAAScrollingBehavior);
		// Defaults to 50 pixels when the attribute is unset.
		mMaxOvershoot = a.getDimensionPixelSize(6, 50);

		final int busId = a.getResourceId(3, -1);
		mMsgId = a.getResourceId(1, -1);
		mStateId = a.getResourceId(2, -1);

		// Page height and page size are given as integers in thousandths; for example, 500 becomes
		// 0.5f.
		if (a.hasValue(4)) {
			((SwipeController) ((TouchPager) mTouchHandler).host).setPageHeight(a.getInteger(4, 0) * .001f);
		}
		if (a.hasValue(5)) {
			((SwipeController) ((TouchPager) mTouchHandler).host).setPageSize(a.getInteger(5, 0) * .001f);
		}
		setColorEdgeEffect(a.getColor(0, 0xff000000));
		a.recycle();

		FastLayout layout = (FastLayout) view;
		layout.setOnInterceptTouchListener(this);
		layout.setOnTouchListener(this);
		layout.addOnLayoutChangeListener(this);
		layout.setOnPostDrawListener(this);
		layout.setComputeScrollSupport(this);
		layout.addOnAttachStateChangeListener(this);

		setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		if (busId != -1) {
			StateBus bus = StateBus.StateBusLookup.findBus(context, busId);
			// A failed lookup falls back to StateBus.NULL, and the message bus is taken from
			// whichever bus results.
			mStateBus = bus != null ? bus : StateBus.NULL;
			mMsgBus = mStateBus.getStateMsgBus();
		}
	}

	@Override public final void onViewAttachedToWindow(View view) {
		if (mMsgBus != MessageBus.NOOP) {
			mMsgBus.subscribe(this);
		}
		// Runs on every attach, even without a message bus, so the page matches the state bus each
		// time the view returns to a window.
		selectViewByState(mStateBus.getStateIndex(mStateId));
	}

	@Override public final void onViewDetachedFromWindow(View view) {
		if (mMsgBus != MessageBus.NOOP) {
			mMsgBus.unsubscribe(this);
		}
	}

	protected final void selectViewByState(int state) {
		// Skips the current page and any index outside 0 to getCount() - 1; for example, a
		// negative index from the state bus leaves the position unchanged.
		if (state != mPos && state >= 0 && state < getCount()) {
			// Animate only when the view is laid out and shown, otherwise jump directly
			if (((FastLayout) mView).isLaidOut() && ((FastLayout) mView).isShown()) {
				((SwipeController) ((TouchPager) mTouchHandler).getFlingController()).onRequest(state, this);
			} else {
				// If the view is not laid out or not shown, the position is set directly, without
				// going through the fling controller.
				setPos(state);
			}
		}
	}

	@Override public final boolean doOnPosChanged(boolean draw, int pos) {
		// The current page is posted as msg_bus_data_selection only when draw is set and pos is 0.
		// The method returns true in every case.
		if (draw && pos == 0) {
			mMsgBus.postNow(this, R.id.msg_bus_data_selection, getPos(), 0, null);
		}
		return true;
	}

	@Override public final void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		// Messages with any other id are ignored.
		if (msg == mMsgId && arg1 != -1) { // arg1=-1 means "no selection"
			selectViewByState(arg1);
		}
	}
}
