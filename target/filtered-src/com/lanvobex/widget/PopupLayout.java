package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ExtendedLayoutInflater;
import unnamed.UiUtils;

/**
 * PopupLayout can inflate a layout resource into itself when the popup is prepared. <br>
 * All views from inflated layout get tagged with inflatedTag to be found properly in removePopup().
 */
public class PopupLayout extends BasePopupLayout implements ExtendedLayoutInflater.OnInflateViewListener {
	/**
	 * Tag for simple check of popup views on removing
	 */
	@NonNull private final Object inflatedTag = new Object();
	protected boolean opened;
	protected int layoutResId;

	public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.X);

		// Unlike PopupButtonLayout, opened defaults to true here, so the popup opens on click by
		// default.
		opened = a.getBoolean(3, true);
		animated = a.getBoolean(4, true);
		enterDuration = a.getInteger(0, 350) / 1000f;
		exitDuration = a.getInteger(1, 350) / 1000f;
		anchorViewId = a.getResourceId(2, R.id.top_level);
		layoutResId = a.getResourceId(6, 0);
		popupScrollable = a.getBoolean(5, false);
		closeOnClick = a.getBoolean(7, true);
		transitionsEnabled = a.getBoolean(8, true);

		a.recycle();
	}

	public PopupLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	@Override
	protected final boolean canOpenOnClick() {
		return opened;
	}

	@Override
	protected final boolean canOpenOnLongClick() {
		return !opened;
	}

	@Override
	protected final void preparePopup(@NonNull View anchor, @NonNull Object secondaryAnchor) {
		// With no layout resource, nothing is inflated here and removePopup removes nothing.
		if(layoutResId != 0){
			ExtendedLayoutInflater inflater = (ExtendedLayoutInflater) UiUtils.requireActivity(getContext()).getLayoutInflater();
			// Views are appended at index -1, and this layout is the listener, so each inflated
			// view is tagged in onInflateView.
			inflater.inflateWithAttachIndex(layoutResId, this, -1, this);
		}
	}

	@Override
	protected final void removePopup() {
		if(layoutResId != 0){
			// Iterating backwards keeps indices of unvisited children stable while removing.
			// removeViewsInLayout does not request a new layout.
			for(int i = getChildCount() - 1; i >= 0; i--){
				View v = getChildAt(i);
				// Identity check on the tag: a popup view whose tag is replaced after inflation
				// will not be removed.
				if(v.getTag() == inflatedTag){
					removeViewsInLayout(i, 1);
				}
			}
		}
	}

	/**
	 * Tag every view from inflated layout to be recognized in removePopup()
	 */
	@Override
	public void onInflateView(View v, ViewGroup parentView) {
		v.setTag(inflatedTag);
	}
}
