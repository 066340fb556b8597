/*
 * Popup host button whose whole popup state is the popupShowing flag: dismiss clears it and
 * isPopupShowing reports it. Nothing in this class sets the flag to true.
 */
package com.lanvobex.widget.base;

import common.PopupHost;

import android.content.Context;
import android.util.AttributeSet;

public class PopupButton extends BusActionButton implements PopupHost {

    public boolean popupShowing;

    public PopupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Like the five-argument one, this constructor starts with popupShowing
        // false.
        popupShowing = false;
    }

    @Override public final void dismiss() {
        popupShowing = false;
    }

    @Override public final boolean isPopupShowing() {
        return popupShowing;
    }

    public PopupButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes, boolean skinAttrs) {
        super(context, attrs, defStyle, defStyleRes, skinAttrs);
    }

}
