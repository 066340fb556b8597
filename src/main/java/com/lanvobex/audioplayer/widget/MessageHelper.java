package com.lanvobex.audioplayer.widget;

import com.lanvobex.app.base.BaseApplication;

import unnamed.Dialogs;

/** Shows a short message over the app (the app bus's message, as Dialogs.showMessage posts it). */
public final class MessageHelper {
	/** The default kind: shown for 2 s. */
	public static final int TYPE_DEFAULT = 2000;
	/** An information: shown for 5 s, as Dialogs.showInfo shows it. */
	public static final int TYPE_INFO = 5000;

	private MessageHelper() {
	}

	public static void show(int iconId, CharSequence text, CharSequence subText, int type) {
		Dialogs.showMessage(BaseApplication.getInstance(), iconId, text, subText, type);
	}

	/** The same without an icon. */
	public static void show(CharSequence text, CharSequence subText, int type) {
		show(0, text, subText, type);
	}
}
