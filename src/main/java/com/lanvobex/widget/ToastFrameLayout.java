/*
 * Shows a transient toast made of an icon, a title and an optional subtitle, and hides it after a
 * delay through its CollapsableHelper. While attached it listens on the player message bus. A
 * msg_post_toast_TEXT message carries an icon attribute in arg1, a duration in arg2, and either a
 * title or a {title, subtitle} array in obj. showToast fills the child views found in
 * onFinishInflate, moves the scene according to whether an icon is shown, and schedules
 * hideRunnable. The scene ids returned by the callback methods depend on hasDrawable, so they
 * change only after showToast updates it.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.OutlineProviders;
import unnamed.Scene;
import unnamed.UiUtils;

public class ToastFrameLayout extends FastLayout 
	implements CollapsableHelper.CollapsableCallback, MessageBus.BusMessageListener
{
    private boolean updating;
	@Nullable private FastTextView subtitleView;
	@Nullable private FastTextView titleView;

	@Nullable private FastTextView iconView;
	private boolean hasDrawable;
	/**
	 * Fallback hide delay in ms, taken from field_show_duration and 250 when absent; used when
	 * showToast gets a duration of 0 or less.
	 */
	private int defaultDuration;

	@NonNull protected final CollapsableHelper collapsableHelper;
	/**
	 * Set only by hideRunnable and cleared on each showToast, letting onCollapsed tell an
	 * automatic hide from other collapses.
	 */
	boolean autoHidden;

	private @NonNull MessageBus bus = MessageBus.NOOP;

	/**
	 * Runs once the show duration has passed; marking autoHidden first is what makes onCollapsed
	 * repeat the collapse.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public final void run() {
			autoHidden = true;
			collapsableHelper.collapseCollapsable(false);
		}
	};

	public ToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		collapsableHelper = new CollapsableHelper(context, attrs, this, this);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToastFrameLayout);
		defaultDuration = a.getInteger(R.styleable.ToastFrameLayout_field_show_duration, 250);
		a.recycle();

		if(Build.VERSION.SDK_INT >= 28) {
			setOutlineProvider(OutlineProviders.BACKGROUND_OUTLINE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children are matched by id, and any absent one leaves its field null; showToast requires
		// all three through assertNonNull.
		int N = getChildCount();
		for(int i = 0; i < N; i++) {
			View v = getChildAt(i);
			switch(v.getId()) {
				case R.id.toast_title:
					titleView = (FastTextView)v;
					break;
				case R.id.toast_subtitle:
					subtitleView = (FastTextView)v;
					break;
				case R.id.toast_icon:
					iconView = (FastTextView)v;
					break;
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		collapsableHelper.onViewAttachedToWindow(this);

		// Subscribing here and unsubscribing on detach means the toast receives messages only
		// while it is in a window.
		bus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_player);
		bus.subscribe(this);
	}

	@Override
	public void onDetachedFromWindow() {
		collapsableHelper.onViewDetachedFromWindow(this);
		bus.unsubscribe(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return collapsableHelper.onTouch(this, event);
	}

	@Override
	public void requestLayout() {
		if(!updating) { // Suppressed while the toast views are being updated
			super.requestLayout();
		}
	}

	public final void showToast(int iconResId, int drawableLevel, CharSequence text, CharSequence subText, int duration) {
		// Cancelling the pending hide first lets a new toast restart the timer, so the previous
		// toast's delay cannot cut it short.
		removeCallbacks(hideRunnable);

		// Layout requests from the icon and title updates are swallowed; updating is cleared again
		// before the subtitle is set.
		updating = true;

		FastTextView iconView = UiUtils.assertNonNull(this.iconView);
		if(iconResId != 0) {
			// iconResId is treated as a theme attribute: if the theme resolves it to a resource,
			// that id replaces it; otherwise the value is used as given.
			TypedArray a = getContext().obtainStyledAttributes(new int[] { iconResId });
			int resId = a.getResourceId(0, 0);
			if(resId != 0) {
				iconResId = resId;
			}
			a.recycle();

			// Icon changes animate over 250 ms only when the toast is not collapsed. If the same
			// drawable is already shown, only its level is animated.
			int duration2 = collapsableHelper.isCollapsed() ? 0 : 250;
			if(iconView.getDrawableResId() == iconResId) {
				iconView.setDrawableLevelWithAnim(drawableLevel, duration2, duration2);
			} else {
				iconView.setDrawableWithAnim(iconResId, drawableLevel, duration2);
			}

			hasDrawable = true;
		} else {
			hasDrawable = false;
		}

		FastTextView titleView = UiUtils.assertNonNull(this.titleView);
		titleView.setText(text);

		FastTextView subTitle = UiUtils.assertNonNull(this.subtitleView);
		updating = false;

		if(subText != null && subText.length() != 0) {
			subTitle.setText(subText);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setText(null);
			subTitle.setVisibility(View.GONE);
		}
		// A gone toast is made invisible, and its captured scene params are updated to match.
		// Those params must be stored under sceneCapturedParamsId for the cast to succeed.
		if(getVisibility() == View.GONE) {
			setVisibility(View.INVISIBLE);
			SceneParams.CapturedSceneParams params = (SceneParams.CapturedSceneParams)getTag(R.id.sceneCapturedParamsId);
			params.toVisibility = View.INVISIBLE;
		}

		Scene scene = UiUtils.assertNonNull(collapsableHelper.scenes);
		// When isSceneExpanded reports false, either a different expanded scene is requested by id
		// or, if already in it, the toast is relaid out in place for the new text. Otherwise the
		// collapsed scene is dispatched and the helper expands.
		if(!isSceneExpanded(scene.getSceneMode())) {
			int expandedSceneId = getExpandedSceneId();
			if(scene.getSceneMode() != expandedSceneId) {
				scene.canHandleKey(getExpandedSceneId());
			} else {
				forceLayout();
				UiUtils.relayoutInPlace((View)getParent());
			}
		} else {
			scene.dispatchTouch(this, getCollapsedSceneId(), true, null);
			collapsableHelper.expand();
		}

		// Example: a message with arg2 = 2000 keeps the toast up for 2000 ms, while arg2 = 0 falls
		// back to defaultDuration.
		int tDuration = duration > 0 ? duration : defaultDuration;
		autoHidden = false;
		postDelayed(hideRunnable, tDuration);
	}

	@Override
	public final void expand() {
		removeCallbacks(hideRunnable);
	}

	@Override
	public final void onCollapsed() {
		if(autoHidden) {
			collapsableHelper.collapseCollapsable(false);
		}
	}

	@Override
	public final int getCollapsedSceneId() {
		// Scene 0 serves as the collapsed state when an icon is shown, and R.id.toast_collapsed
		// otherwise.
		return hasDrawable ? 0 : R.id.toast_collapsed;
	}

	@Override
	public int getExpandedSceneId() {
		return hasDrawable ? R.id.toast_expanded_drawable : R.id.toast_expanded;
	}

	@Override
	public final boolean isSceneExpanded(int id) {
		// True for either id that getCollapsedSceneId can return.
		return id == 0 || id == R.id.toast_collapsed;
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			case R.id.msg_post_toast_TEXT: {
				CharSequence text, subText = null;
				if(obj instanceof CharSequence) {
					text = (CharSequence)obj;
				} else if(obj instanceof CharSequence[]) {
					CharSequence[] a = (CharSequence[])obj;
					// An empty array is ignored; a second element, if present, becomes the
					// subtitle.
					if(a.length <= 0) break;

					text = a[0];
					subText = a.length > 1 ? a[1] : null;
				} else break;

				showToast(arg1, 0, text, subText, arg2);
				break;
			}
		}
	}
}
