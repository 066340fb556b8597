package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RatingBar;

public class PowerRatingBar extends RatingBar {
    public PowerRatingBar(Context context) {
        super(context);
    }

    public PowerRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PowerRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // A null value is passed on unchanged.
        if (params != null) {
            // width always wraps the content
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        super.setLayoutParams (params);
    }

    // measured width is extended by the horizontal padding
    @Override
    protected synchronized void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        // Example: a measured width of 120 with left and right padding of 8 is resolved as 136
        // against the width spec.
        int padding = this.getPaddingLeft() + this.getPaddingRight();

        // resolveSizeAndState exists from API 11; no child measured state is passed.
        if (Build.VERSION.SDK_INT >= 11) {
            setMeasuredDimension (resolveSizeAndState (getMeasuredWidth () + padding, widthMeasureSpec, 0), getMeasuredHeight ());

        } else {
            setMeasuredDimension (resolveSize (getMeasuredWidth () + padding, widthMeasureSpec), getMeasuredHeight ());
        }
    }
}
