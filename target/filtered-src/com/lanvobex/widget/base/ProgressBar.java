package com.lanvobex.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

/**
 * The annotation allows this view in RemoteViews layouts, such as app widgets and notifications.
 */
@RemoteViews.RemoteView
public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context) {
		super(context);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}
