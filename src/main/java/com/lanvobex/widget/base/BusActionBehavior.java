/*
 * Turns clicks, long clicks and touch releases on a view into messages posted to a MsgBus, using
 * bus, message, argument and confirmation settings read once from the view's styled attributes
 * into public fields. onClick and onLongClick both go through performActionWithConfirm, which
 * drops the action while the GUI state bus reports navigation animating, resolves the bus id and
 * then either calls performAction at once or shows a confirmation dialog whose positive button
 * carries the resolved values. performAction fills in default arguments and payload, may disable
 * the view, and posts now or after delayMs. The alertDialog field is shared state: while it is
 * non-null, later actions post without asking again.
 */
package com.lanvobex.widget.base;

import shared.SwitchDismissListener;
import common.StyleAttrs;
import shared.BusIdHolder;
import shared.PopupTargetHolder;
import shared.SwitchClickListener;
import shared.ConfirmClickListener;
import shared.DelayedMsgPost;
import shared.ViewBehavior;
import shared.PrefsEntry;
import shared.ListSlots;
import shared.ContextRunnable;
import shared.RepeatPressListener;
import shared.PermissionCounter;
import shared.Prefs;
import shared.PrefsRegistry;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.player.EqPresetPopupListLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Behavior for views which post messages to a bus on click, long click and touch release,
 * optionally after a confirmation dialog.
 */
public class BusActionBehavior implements ViewBehavior, View.OnClickListener,
		View.OnLongClickListener, BusIdHolder {
	public final View view;

	/**
	 * Holds the confirmation dialog once shown; while non-null, performActionWithConfirm posts
	 * directly instead of building another dialog.
	 */
	public PseudoAlertDialogAPI alertDialog;

	public String confirmTitle;
	public String confirmMessage;
	public String confirmButtonText;
	public String longClickConfirmTitle;
	public String longClickConfirmMessage;
	public String longClickButtonText;

	/**
	 * -1 when the attribute is absent, 0 when attributes were never read; 0 makes
	 * performActionWithConfirm take the bus id from an enclosing popup holder's target view.
	 */
	public int busId;
	public int clickMsgId;

	/**
	 * -1 means no long-click action: the constructor then also sets longClickBusId and touchMsgId
	 * to -1 and installs no long-click listener.
	 */
	public int longClickMsgId;
	public int touchMsgId;

	/**
	 * Holds a plain int, a color, a resource id or the raw bits of a float; on a Checkable view -1
	 * means send the checked state as 1 or 0.
	 */
	public int arg1;
	public int arg2;
	public String clickPayload;
	public int longClickBusId;
	public RepeatPressListener pressListener;
	public boolean disableOnClick;
	public boolean disableOnLongClick;
	/**
	 * When positive, performAction posts through view.postDelayed instead of posting at once.
	 */
	public int delayMs;
	public String firstPressHintKey;
	/**
	 * Hosts such as BusActionButton read this to decide whether to create a state behavior.
	 */
	public final boolean hasStateBus;

	/**
	 * Looked up lazily on the first performActionWithConfirm and cached.
	 */
	public StateBus stateBus;

	/**
	 * Installs the click listeners, and reads attributes only when attrs is non-null.
	 */
	public BusActionBehavior(Context context, AttributeSet attrs,
			int defStyleatrr, int defStyleRes, View behaviorView) {
		this(context, attrs, defStyleatrr, defStyleRes, behaviorView, true,
				attrs != null);
	}

	/**
	 * When hasStateBus is false no attributes are read, every int field stays 0 and the
	 * hasStateBus field is false.
	 */
	public BusActionBehavior(Context context, AttributeSet attrs,
			int defStyleatrr, int defStyleRes, View behaviorView,
			boolean setClickListeners, boolean hasStateBus) {
		this.view = behaviorView;

		if (hasStateBus) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					StyleAttrs.busActionBehavior, defStyleatrr, defStyleRes);
			// Indices into StyleAttrs.busActionBehavior; -1 marks an absent value.
			this.busId = ListSlots.readInt(a, 0, -1);
			this.clickMsgId = ListSlots.readInt(a, 1, -1);

			longClickMsgId = ListSlots.readInt(a, 2, -1);

			if (longClickMsgId != -1) {
				// The long-click bus defaults to the click bus, and the touch-release message is
				// read only when a long-click message exists.
				longClickBusId = ListSlots.readInt(a, 15, busId);

				touchMsgId = ListSlots.readInt(a, 11, -1);
			} else {
				longClickBusId = touchMsgId = -1;
			}

			final int resId = 3;
			int type = a.getType(resId);
			// Colors and ints are stored as is; dimensions, floats and fractions are stored as raw
			// float bits, e.g. a dimension of 24.0 pixels becomes 0x41C00000; any other type is
			// read as a resource reference, and a result of 0 is logged.
			if (type != TypedValue.TYPE_NULL) {
				if (type >= TypedValue.TYPE_INT_COLOR_ARGB8
						&& type <= TypedValue.TYPE_INT_COLOR_RGB4) {
					// color
					arg1 = a.getInteger(resId, 0);
				} else if (type >= TypedValue.TYPE_FIRST_INT
						&& type <= TypedValue.TYPE_LAST_INT) {
					// int
					arg1 = a.getInteger(resId, 0);
				} else if (type == TypedValue.TYPE_DIMENSION) {
					// dimen
					arg1 = Float.floatToRawIntBits(a.getDimension(resId, 0));
				} else if (type == TypedValue.TYPE_FLOAT) {
					// float
					arg1 = Float.floatToRawIntBits(a.getFloat(resId, 0));
				} else if (type == TypedValue.TYPE_FRACTION) {
					// fraction
					arg1 = Float.floatToRawIntBits(a.getFraction(resId, 1, 1,
							0));
				} else {
					arg1 = a.getResourceId(resId, 0);
					if (arg1 == 0) {
						// value
						Log.e("BusActionBehavior", "bad arg1 type=" + type
								+ " parent=" + view + " "
								+ attrs.getPositionDescription());
					}
				}
			}

			final int resId2 = 4;
			type = a.getType(resId2);

			// Same decoding as arg1, for the second argument.
			if (type != TypedValue.TYPE_NULL) {
				if (type >= TypedValue.TYPE_INT_COLOR_ARGB8
						&& type <= TypedValue.TYPE_INT_COLOR_RGB4) {
					// color
					arg2 = a.getInteger(resId2, 0);
				} else if (type >= TypedValue.TYPE_FIRST_INT
						&& type <= TypedValue.TYPE_LAST_INT) {
					// int
					arg2 = a.getInteger(resId2, 0);
				} else if (type == TypedValue.TYPE_DIMENSION) {
					// dimen
					arg2 = Float.floatToRawIntBits(a.getDimension(resId2, 0));
				} else if (type == TypedValue.TYPE_FLOAT) {
					// float
					arg2 = Float.floatToRawIntBits(a.getFloat(resId2, 0));
				} else if (type == TypedValue.TYPE_FRACTION) {
					// fraction
					arg2 = Float.floatToRawIntBits(a.getFraction(resId2, 1, 1,
							0));
				} else {
					arg2 = a.getResourceId(resId2, 0);
					if (arg2 == 0) {
						// value
						Log.e("BusActionBehavior", "bad arg2 type=" + type
								+ " parent=" + view + " "
								+ attrs.getPositionDescription());
					}
				}
			}

			clickPayload = a.getString(5);
			confirmTitle = a.getString(6);
			// Message and button text are read only with a title, since a non-null title is what
			// turns on the confirmation dialog.
			if (confirmTitle != null) {
				confirmMessage = a.getString(7);
				confirmButtonText = a.getString(16);
			}

			longClickConfirmTitle = a
					.getString(13);
			if (longClickConfirmTitle != null) {
				longClickConfirmMessage = a
						.getString(14);
				longClickButtonText = a
						.getString(19);
			}

			delayMs = a.getInteger(8, 0);

			// flag to automatically install behavior
			this.hasStateBus = a.getResourceId(9, -1) != -1;

			int longClickInterval = a.getInteger(
					10, 0);
			// A positive repeat interval installs a RepeatPressListener, which then takes over
			// long clicks in onLongClick and gets touch events from BusActionButton.
			if (longClickInterval > 0) {
				pressListener = new RepeatPressListener(behaviorView,
						longClickInterval, this);
			}
			firstPressHintKey = a.getString(12);

			disableOnClick = a.getBoolean(17, false);
			disableOnLongClick = a.getBoolean(
					18, false);

			// Must come after the last read; the TypedArray can't be used once recycled.
			a.recycle();
		} else {
			// as requested
			this.hasStateBus = false;
		}

		// Passing false lets hosts such as BusActionButton call onClick and onLongClick from their
		// own performClick and performLongClick.
		if (setClickListeners) {

			// setting the listeners makes the view clickable, restore the original state
			final boolean clickable = behaviorView.isClickable();

			behaviorView.setOnClickListener(this);

			// Only views with a long-click message get this listener, so others keep their default
			// long press.
			if (longClickMsgId != -1) {
				behaviorView.setOnLongClickListener(this);
			}

			// A view that was not clickable is made non-clickable again and also non-focusable.
			if (!clickable) {
				behaviorView.setClickable(false);
				behaviorView.setFocusable(false);
			}
		}
	}

	/**
	 * Keys a flag on the view's resource entry name; a view with id 0 or an unresolvable name
	 * never shows the hint. The first call sets and saves the flag, posts a ContextRunnable with
	 * hintKey after 1000 ms and returns true; later calls return false.
	 */
	public static boolean showFirstPressHintOnce(final View view,
			final String hintKey) {
		int resId = view.getId();
		if (resId != 0) {
			final Context context = view.getContext();
			try {
				String srtringId = context.getResources().getResourceEntryName(
						resId);
				if (TUtils.isNotEmpty(srtringId)) {
					final Prefs prefs = PrefsRegistry.INSTANCE
							.getPrefs("BusActionBehavior");

					// E.g. an entry name of play_button gives the key play_button_first_press in
					// the prefs named BusActionBehavior.
					final String key = srtringId + "_first_press";
					if (!prefs.getBoolean(key, false)) {
						// store the flag so the hint is shown only once
						final boolean trackChanges = prefs.trackChanges;
						Thread.currentThread();
						List<String> changedKeys;
						if (trackChanges) {
							changedKeys = new ArrayList<>();
						} else {
							changedKeys = null;
						}
						if (key != null) {
							PrefsEntry entry = prefs.setBoolean(key, true);
							if (trackChanges && entry != null && changedKeys != null) {
								changedKeys.add(key);
							}
						}
						// Saved before the hint is posted, so any later call already sees the flag
						// set.
						prefs.save();

						view.postDelayed(new ContextRunnable(5, context, hintKey), 1000);
						return true;
					}
				}
			} catch (Resources.NotFoundException e) {
				// An id with no resource name is logged and the method returns false.
				Log.e("BusActionBehavior", "", e);
			}
		}
		return false;
	}

	/**
	 * Each has flag picks the caller's value over the behavior's own arg1, arg2 or clickPayload.
	 * The first-press hint check runs on every call, but the hint itself shows once.
	 */
	public final void performAction(int busId, int msgId, boolean hasArg1, int arg1,
			boolean hasArg2, int arg2, boolean hasPayload, Object payload,
			boolean disableOnAfter) {
		View view = this.view;
		final Context context = view.getContext();
		final String firstPressHint = this.firstPressHintKey;
		if (TUtils.isNotEmpty(firstPressHint)) {
			showFirstPressHintOnce(view, firstPressHint);
		}

		// The bus is resolved from the context on every call rather than cached.
		MsgBus bus = MsgBus.MsgBusHelper.fromContext(context, busId);
		if (bus != null) {
			int defArg1 = this.arg1;
			int defArg2 = this.arg2;
			Object defPayload = clickPayload;
			// E.g. a checked box with arg1 of -1 sends arg1 = 1, unchecked sends 0.
			if (view instanceof Checkable) {
				if (defArg1 == -1) {
					defArg1 = ((Checkable) view).isChecked() ? 1 : 0;
				}
				if (this.arg2 == -1) {
					defArg2 = ((Checkable) view).isChecked() ? 1 : 0;
				}
			}

			arg1 = hasArg1 ? arg1 : defArg1;
			arg2 = hasArg2 ? arg2 : defArg2;
			payload = hasPayload ? payload : defPayload;

			// The view is disabled before posting, even when the post itself is delayed.
			if (disableOnAfter) {
				view.setEnabled(false);
			}
			final int delay = delayMs;
			if (delay <= 0) {
				// Immediate posts pass this behavior as sender; delayed ones go through
				// DelayedMsgPost, which is not given the behavior.
				bus.post(this, msgId, arg1, arg2, payload);
			} else {
				final DelayedMsgPost runnable;
				runnable = new DelayedMsgPost(bus, msgId, arg1, arg2,
						payload);
				view.postDelayed(runnable, delay);
			}
		} else {
			// No message is posted when the bus is not found.
			Log.e("BusActionBehavior", "doAction no such bus="
					+ AUtils.getResourceName(context, busId));
		}
	}

	/**
	 * Changes only the click bus; longClickBusId keeps the value read from attributes.
	 */
	@Override
	public final void setBusId(int busId) {
		this.busId = busId;
	}

	/** {@inheritDoc} */
	@Override
	public final int getBusId() {
		return busId;
	}

	/**
	 * No overrides, so arguments and payload come from the attributes.
	 */
	@Override
	public final void onClick(View v) { // without longClick
		performActionWithConfirm(false, false, 0, false, 0, false, null);
	}

	/**
	 * Always returns true, consuming the long press even when the repeat listener handles it.
	 */
	@Override
	public final boolean onLongClick(View v) {
		final RepeatPressListener pressListener = this.pressListener;
		if (pressListener != null) {
			pressListener.onLongClick(v);
		} else {
			performActionWithConfirm(true, false, 0, false, 0, false, null);
		}
		return true;
	}

	public final void performActionWithConfirm(boolean isLongClick,
			boolean hasArg1, int arg1, boolean hasArg2, int arg2,
			boolean hasPayload, Object payload) {
		final View view = this.view;
		final Context context = view.getContext();

		StateBus stateBus = this.stateBus;
		// If no GUI state bus is found the field stays null and the lookup repeats next time.
		if (stateBus == null) {
			stateBus = StateBus.StateBusHelper.fromContextMainTh(context,
					R.id.bus_gui);
			this.stateBus = stateBus;
		}
		// Actions are dropped silently while the navigation animation state is true; with no state
		// bus they go ahead.
		if (stateBus == null
				|| (!stateBus
						.getBooleanState(R.id.state_gui_nav_animating))) {

			int busId = isLongClick ? longClickBusId : this.busId;

			// Id 0 takes the id of the nearest PopupTargetHolder ancestor's target view, with the
			// holder cast to EqPresetPopupListLayout; a holder without a target gives -1, and no
			// holder leaves 0, both rejected below.
			if (busId == 0) {
				// take the id of the holder's target view
				final PopupTargetHolder dialog = ((PopupTargetHolder) AUtils
						.findViewParentOfClass(view, PopupTargetHolder.class));
				if (dialog != null) {
					View targetView = ((EqPresetPopupListLayout) dialog).targetView;
					if (targetView != null) {
						busId = targetView.getId();
					} else {
						busId = -1;
					}
				}
			}
			final int msgId = isLongClick ? longClickMsgId : clickMsgId;

			// The message id must be positive and the bus id neither -1 nor 0; anything else is
			// logged and nothing happens.
			if (msgId <= 0
					|| busId == -1 || busId == 0) {

				Log.e(
						"BusActionBehavior",
						"doAction FAIL longClick=" + isLongClick
								+ " busId=" + busId + " msgId=" + msgId + " view="
								+ view);
				return;
			}
			// With a touch-release message set, a long click never disables the view here;
			// BusActionButton's touch release passes disableOnLongClick instead.
			boolean disableOnAfter = isLongClick ? (disableOnLongClick && touchMsgId == -1)
					: disableOnClick;

			final String confirmTitle = isLongClick ? longClickConfirmTitle
					: this.confirmTitle;
			// No title means no confirmation; a dialog already held also skips confirmation.
			if (confirmTitle == null || alertDialog != null) {
				// end of story, just do click

				performAction(busId, msgId, hasArg1, arg1, hasArg2, arg2,
						hasPayload, payload, disableOnAfter);
				return;
			}
			final Activity activity = AUtils.requireActivity(context);
			// If the activity is not an AlertDialogBuilderAPIHost nothing is posted at all.
			if (activity instanceof PseudoAlertDialogAPI.AlertDialogBuilderAPIHost) {

				String message = (isLongClick) ? longClickConfirmMessage
						: confirmMessage;
				CharSequence messageText = message;
				// Only messages with tag sequences go through PermissionCounter.formatText; others
				// are shown as is.
				if (TUtils.hasTagSequence(messageText)) {
					messageText = PermissionCounter.formatText(context, message.toString(),
							0, null, null);
				}

				String title = isLongClick ? longClickConfirmTitle
						: confirmTitle;

				String buttonLabel = isLongClick ? longClickButtonText
						: confirmButtonText;
				// An empty or missing button label falls back to the platform's OK string.
				if (TUtils.isEmpty(buttonLabel)) {
					buttonLabel = context.getString(android.R.string.ok);
				}

				// ConfirmClickListener captures the ids, arguments and disable flag resolved now,
				// so confirming later posts these exact values.
				alertDialog = ((PseudoAlertDialogAPI.AlertDialogBuilderAPIHost) activity)
						.getAlertDialogBuilder()
						.setTitle(title)
						.setMessage(messageText)
						.setPositiveButton(
								buttonLabel,
								new ConfirmClickListener(this,
										busId, msgId, hasArg1, arg1, hasArg2,
										arg2, hasPayload, payload,
										disableOnAfter))
						.setNegativeButton(android.R.string.cancel,
								new SwitchClickListener(1))
						.setOnDismissListener(new SwitchDismissListener(3,
								this)).show();

				return;
			}
		}
	}
}
