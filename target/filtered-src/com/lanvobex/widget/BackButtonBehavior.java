package com.lanvobex.widget;

/**
 * Host must implement {@link BackButtonHost} and return this behavior in {@link BackButtonHost#getHelper()}
 */
@Deprecated
public class BackButtonBehavior extends BackButtonHelper implements Behavior {
}
