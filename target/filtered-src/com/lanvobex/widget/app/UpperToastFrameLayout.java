package com.lanvobex.widget.app;

import internal.MsgBusFrameLayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Differs from its base only in the two flags set in the constructor.
 */
public class UpperToastFrameLayout extends MsgBusFrameLayout {
    public UpperToastFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        upperAligned = true;
        upperOverlay = true;
    }
}
