/*
 * Shows localized player toasts for four control-bus messages and passes all other messages to
 * ToastFrameLayout. Each handled message picks a cache slot plus a string array and an icon array,
 * and arg1 picks the entry in them. The subscription lasts from attach to detach.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.ToastFrameLayout;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;

public class PlayerToastFrameLayout extends ToastFrameLayout {
	@NonNull
	private MessageBus msgBus = MessageBus.NOOP;
	@NonNull
	private MessageCache[] messageCaches = new MessageCache[3];

	public PlayerToastFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		msgBus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_player_control);
		msgBus.subscribe(this);
	}

	@Override
	public void onDetachedFromWindow() {
		msgBus.unsubscribe(this);
		super.onDetachedFromWindow();
	}

	private void showLocalizedToast(int item, int index, int messagesArrayRes, int iconArrayResId, boolean forceIcon, CharSequence icon) {
		MessageCache cache = messageCaches[index];
		// A slot is filled only once, and later calls with the same index keep its first arrays.
		// Both messages that use slot 1 pass the same arrays.
		if(cache == null) {
			cache = messageCaches[index] = new MessageCache();
			cache.messages = getResources().getStringArray(messagesArrayRes);
			if(iconArrayResId != 0) {
				cache.arrayResId = iconArrayResId;
			}
		}

		int resId = 0;
		// Icon entries may be theme attributes, which are resolved against the current theme. An
		// item outside the icon array leaves resId at 0.
		if(cache.arrayResId != 0) {
			final TypedArray arr = getResources().obtainTypedArray(cache.arrayResId);
			if(item >= 0 && item < arr.length()) {
				TypedValue value = arr.peekValue(item);
				if(value.type == TypedValue.TYPE_ATTRIBUTE) {
					getContext().getTheme().resolveAttribute(value.data, value, true);
					resId = value.resourceId;
				} else {
					resId = arr.getResourceId(item, 0);
				}
			}
			arr.recycle();
		}

		// An item outside the message array shows no toast. forceIcon replaces the given icon with
		// the mute icon string.
		if(item >= 0 && item < cache.messages.length) {
			final CharSequence shownIcon;
			if(forceIcon) {
				shownIcon = getContext().getString(R.string.toast_icon_mute);
			} else {
				shownIcon = icon;
			}
			showToast(resId, -1, cache.messages[item], shownIcon, 0);
		}
	}

	// Per-slot cache of toast messages and their icon array
	public static final class MessageCache {
		protected MessageCache() {}

		String[] messages;
		int arrayResId;
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object object) {
		switch(msg) {
			case 2131558487: {
				// Shown whatever arg2 is, with the bus object as the icon text; the object must be
				// a CharSequence or null, or the cast throws.
				showLocalizedToast(arg1, 1, R.array.string_toasts, R.array.string_toast_icons, false, (CharSequence)object);
				break;
			}
			case 2131558491: {
				// These toasts appear only when arg2 is 1; the other values are ignored.
				final boolean disabled = arg2 == 1;
				if(disabled) {
					showLocalizedToast(arg1, 2, R.array.scroll_disabled_toasts, R.array.scroll_disabled_toast_icons, true, null);
				}
				break;
			}
			case 2131558616: {
				final boolean disabled = arg2 == 1;
				if(disabled) {
					showLocalizedToast(arg1, 0, R.array.main_menu_toasts, R.array.main_menu_toast_icons, true, null);
				}
				break;
			}
			case 2131558617: {
				final boolean disabled = arg2 == 1;
				if(disabled) {
					showLocalizedToast(arg1, 1, R.array.string_toasts, R.array.string_toast_icons, true, null);
				}
				break;
			}
			default: {
				super.onBusMsg(bus, msg, arg1, arg2, object);
			}
		}
	}
}
