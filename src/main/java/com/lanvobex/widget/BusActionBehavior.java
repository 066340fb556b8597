/*
 * Turns clicks, long presses and repeated presses on a view into messages posted on a message bus
 * that is looked up by id. The constructor reads the bus id, the message ids, two int arguments, a
 * string, an optional confirmation title and text, a click delay and a repeat interval from styled
 * attributes, and can install itself as the view's click listeners. doAction chooses the message
 * id and may first show a confirmation dialog. doActionImpl then works out the final arguments and
 * posts them at once or after the delay. While a dialog is showing, mAlertDialog stays set, which
 * prevents a second dialog from opening.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlertDialogWrapper;
import unnamed.BusIdAware;
import unnamed.MessageBus;
import unnamed.RepeatClickListener;
import unnamed.UiUtils;

public class BusActionBehavior implements View.OnClickListener, View.OnLongClickListener, Behavior, BusIdAware, RepeatClickListener.OnRepeatListener {
	@NonNull private View mView;
	private int mBusId;
	protected int mMsgId, mLongPressMsgId;
	/**
	 * These are posted with every message unless overridden. On a Checkable view, a value of -1 is
	 * replaced by the checked state.
	 */
	private int mArg1, mArg2;

	private @Nullable String mString;

	private @Nullable String mConfirmTitle;
	private @Nullable String mConfirmText;

	private int mClickDelay;

	final boolean mHasBusDisable;

	private @Nullable RepeatClickListener mRepeater;

	@Nullable DialogInterface mAlertDialog;

	/**
	 * @param view
	 * @param attachListeners If true, click listeners are set on the view.
	 */
	public BusActionBehavior(final Context context, final AttributeSet attrs, int defStyle, int defStyleRes, View view, boolean attachListeners) {
		mView = view;
		// mView is assigned before this check, but construction still fails if the view is null.
		if (view == null) throw new RuntimeException("no parent view");

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBehavior, defStyle, defStyleRes);
			mBusId = a.getResourceId(0, -1);
			mMsgId = a.getResourceId(1, -1);
			mLongPressMsgId = a.getResourceId(2, -1);
			// mArg1, mArg2 can be int / color / dimension / float / fraction values
			int arg1Type = a.getType(3);
			if (arg1Type == TypedValue.TYPE_NULL) { // ignore
			} else if (arg1Type >= TypedValue.TYPE_FIRST_COLOR_INT && arg1Type <= TypedValue.TYPE_LAST_COLOR_INT) {
				mArg1 = a.getInteger(3, 0);
			} else if (arg1Type >= TypedValue.TYPE_FIRST_INT && arg1Type <= TypedValue.TYPE_LAST_INT) {
				mArg1 = a.getInteger(3, 0);
			} else if (arg1Type == TypedValue.TYPE_DIMENSION) {
				// Dimension, float and fraction values are stored as raw float bits, so a receiver
				// has to turn them back with Float.intBitsToFloat.
				mArg1 = Float.floatToRawIntBits(a.getDimension(3, 0));
			} else if (arg1Type == TypedValue.TYPE_FLOAT) {
				mArg1 = Float.floatToRawIntBits(a.getFloat(3, 0));
			} else if (arg1Type == TypedValue.TYPE_FRACTION) {
				// With base and pbase both 1, the fraction comes back as its own value; for
				// example, 50% gives 0.5f.
				mArg1 = Float.floatToRawIntBits(a.getFraction(3, 1, 1, 0));
			} else {
				Log.e("BusActionBehavior", "bad arg1 type=" + arg1Type + " parent=" + view + " " + attrs.getPositionDescription());
			}
			int arg2Type = a.getType(4);
			if (arg2Type == TypedValue.TYPE_NULL) { // ignore
			} else if (arg2Type >= TypedValue.TYPE_FIRST_COLOR_INT && arg2Type <= TypedValue.TYPE_LAST_COLOR_INT) {
				mArg2 = a.getInteger(4, 0);
			} else if (arg2Type >= TypedValue.TYPE_FIRST_INT && arg2Type <= TypedValue.TYPE_LAST_INT) {
				mArg2 = a.getInteger(4, 0);
			} else if (arg2Type == TypedValue.TYPE_DIMENSION) {
				mArg2 = Float.floatToRawIntBits(a.getDimension(4, 0));
			} else if (arg2Type == TypedValue.TYPE_FLOAT) {
				mArg2 = Float.floatToRawIntBits(a.getFloat(4, 0));
			} else if (arg2Type == TypedValue.TYPE_FRACTION) {
				mArg2 = Float.floatToRawIntBits(a.getFraction(4, 1, 1, 0));
			} else {
				Log.e("BusActionBehavior", "bad arg2 type=" + arg2Type + " parent=" + view + " " + attrs.getPositionDescription());
			}

			mString = a.getString(5);

			mConfirmTitle = a.getString(6);
			if (mConfirmTitle != null) {
				// The text is read only when a title is set; the title alone is what turns on the
				// confirmation dialog.
				mConfirmText = a.getString(7);
			}
			mClickDelay = a.getInteger(8, 0);

			// Only records whether the attribute is set. BusActionButton uses this flag to decide
			// whether to create a BusDisabledForStateBehavior.
			mHasBusDisable = a.getResourceId(9, -1) != -1;

			final int repeatInterval = a.getInteger(10, 0);
			if (repeatInterval > 0) {
				// With a positive interval, long presses go to the repeater instead of sending a
				// single long-press message.
				mRepeater = new RepeatClickListener(view, repeatInterval, this);
			}
			a.recycle();
		} else {
			mHasBusDisable = false;
		}
		if (attachListeners) {
			// The flag is read before setOnClickListener, because that call makes the view
			// clickable as a side effect.
			boolean clickable = view.isClickable();
			view.setOnClickListener(this);
			if (mLongPressMsgId != -1) {
				view.setOnLongClickListener(this);
			}
			if (!clickable) view.setClickable(false); // keep the original clickable state
		}
	}

	/**
	 * Replaces the bus id, the click message id, both arguments and the string. The long-press id,
	 * the confirmation and the delay are left unchanged.
	 */
	public void setArgs(int busId, int msgId, int arg1, int arg2, @Nullable String string) {
		mBusId = busId;
		mMsgId = msgId;
		mArg1 = arg1;
		mArg2 = arg2;
		mString = string;
	}

	public void setStringArg(@Nullable String string) {
		mString = string;
	}

	public int getArg1() {
		return mArg1;
	}

	@Override public void onClick(View v) {
		doAction(false, false, 0, false, 0, false, null);
	}

	@Override public boolean onLongClick(View v) {
		RepeatClickListener r = mRepeater;
		if (r != null) {
			r.onLongClick(v);
		} else { // no repeat
			doAction(true, false, 0, false, 0, false, null);
		}
		return true;
	}

	public void onTouchEvent(MotionEvent event) {
		final RepeatClickListener r = mRepeater;
		if (r != null) r.onTouch(mView, event);
	}

	@Override public void onRepeat(View view, int pressed, int previous) {
		// Each repeat sends the long-press message. When mArg2 is 0, arg2 is replaced by the
		// repeater's pressed value.
		doAction(true, false, 0, mArg2 == 0, pressed, false, null);
	}

	/** Does action similar to click/long-press, but with overridden params
	 *
	 * @param longClick If true, perform long click action
	 *
	 * @return true if action was performed (e.g. valid view was specified and a message was sent)
	 */
	public boolean doAction(final boolean longClick, final boolean overrideArg1, final int arg1, final boolean overrideArg2, final int arg2, final boolean overrideString, final Object obj) {

		final int msgId = longClick ? mLongPressMsgId : mMsgId;
		// Returns false and logs when the message id is negative (unset is -1) or the bus id is -1
		// or 0.
		if (msgId < 0 || (mBusId == -1 || mBusId == 0)) {
			Log.e("BusActionBehavior", "doAction longClick=" + longClick + " mBusId=" + mBusId + " msgId=" + msgId + " view=" + mView);
			return false;
		}

		// With a title set, a dialog opens only if none is showing. A call made while one is open
		// sends nothing, and so does a call whose activity is not a BasePowerWidgetActivity. Both
		// cases still return true.
		if (mConfirmTitle != null &&  mAlertDialog == null) {
			Activity activity = UiUtils.requireActivity(mView.getContext());
			if (activity instanceof BasePowerWidgetActivity) {
				// The confirm button posts the message id that was chosen when doAction was
				// called, click or long press.
				final int confirmMsgId = msgId;
				AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder((BasePowerWidgetActivity) activity).setTitle(mConfirmTitle).setMessage(mConfirmText)
				   .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							doActionImpl(confirmMsgId, overrideArg1, arg1, overrideArg2, arg2, overrideString, obj);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.onDismissListener = new DialogInterface.OnDismissListener() {
					@Override public final void onDismiss(DialogInterface dialog) {
						// Clearing this on dismiss lets the next action open a new dialog.
						mAlertDialog = null;
					}
				};
				mAlertDialog = builder.show();
			}
		} else if (mConfirmTitle == null) {
			doActionImpl(msgId, overrideArg1, arg1, overrideArg2, arg2, overrideString, obj);
		}
		return true;
	}

	protected void doActionImpl(final int msgId, final boolean overrideArg1, final int arg1, final boolean overrideArg2, final int arg2, final boolean overrideString, final Object obj) {
		final View v = mView;
		final MessageBus bus = MessageBus.MessageBusHelper.findBus(v.getContext(), mBusId);
		if (bus != null) {
			int finalArg1 = mArg1;
			int finalArg2 = mArg2;
			Object finalObj = mString;
			// A stored -1 is replaced by 1 if the view is checked and 0 if not.
			if (v instanceof Checkable) {
				if (mArg1 == -1) {
					finalArg1 = ((Checkable) v).isChecked() ? 1 : 0;
				}
				if (mArg2 == -1) {
					finalArg2 = ((Checkable) v).isChecked() ? 1 : 0;
				}
			}
			// Explicit overrides are applied after the checked-state substitution, so they take
			// precedence over it.
			if (overrideArg1) finalArg1 = arg1;
			if (overrideArg2) finalArg2 = arg2;
			if (overrideString) finalObj = obj;
			// The delay is in milliseconds; zero or less posts at once. A delayed post uses the
			// view's handler with the values fixed at this point.
			if (mClickDelay <= 0) {
				bus.postNow(this, msgId, finalArg1, finalArg2, finalObj);
			} else {
				final int finalArg1Fin = finalArg1;
				final int finalArg2Fin = finalArg2;
				final Object finalObjFin = finalObj;
				v.postDelayed(new Runnable() {
					@Override public final void run() {
						bus.postNow(BusActionBehavior.this, msgId, finalArg1Fin, finalArg2Fin, finalObjFin);
					}
				}, mClickDelay);
			}
		} else {
			// Logs the resource name of the bus id that could not be found.
			Log.e("BusActionBehavior", "doAction no such bus=" + v.getResources().getResourceName(mBusId));
		}
	}

	public int getMsgBusId() {
		return mBusId;
	}

	@Override public void setMsgBusId(int msgBusId) {
		mBusId = msgBusId;
	}
}
