package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * Popup button layout whose buttons follow the selected state of a state bus: the state, not the
 * first button, is selected on attach.
 */
public class BusSelectablePopupButtonLayout extends SelectablePopupButtonLayout implements MessageBus.BusMessageListener {
	/** state bus the selected state is read from */
	@NonNull private StateBus stateBus;
	/** message bus of the state bus, subscribed while attached */
	@NonNull private MessageBus msgBus;

	private int stateBusId;
	private boolean busDisabled;
	private int msgId;
	private int stateId;
	/** current selected button state */
	private int lastSelectedState;
	private int arg1;
	private boolean hasArg1;
	private int arg2;
	private boolean hasArg2;
	@Nullable private String stringArg;
	private boolean hasStringArg;

	/** label resource id for created buttons, 0 if not set */
	private int labelResId;

	/** icon resource id for created buttons, 0 if not set */
	private int iconResId;

	/** if set, maps button index to the button's arg1 value */
	@Nullable private int[] valueMap;

	public BusSelectablePopupButtonLayout(Context context) {
		this(context, null);
	}

	public BusSelectablePopupButtonLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BusSelectablePopupButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.stateBus = StateBus.NULL;
		this.msgBus = MessageBus.NOOP;
		this.lastSelectedState = -1;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusSelectablePopupButtonLayout);
		stateBusId = a.getResourceId(5, -1);
		msgId = a.getResourceId(0, -1);
		stateId = a.getResourceId(4, -1);

		// The has-flags tell an absent attribute from an explicit 0. Both are passed on to
		// doAction.
		if (a.hasValue(1)) {
			arg1 = a.getInteger(1, 0);
			hasArg1 = true;
		}
		if (a.hasValue(2)) {
			arg2 = a.getInteger(2, 0);
			hasArg2 = true;
		}
		if (a.hasValue(3)) {
			stringArg = a.getString(3);
			hasStringArg = true;
		}

		if (stateBusId != -1) {
			// The bus is resolved once, at construction. Attach and detach only subscribe and
			// unsubscribe.
			StateBus stateBus = StateBus.StateBusLookup.requireBus(context, stateBusId);
			this.stateBus = stateBus;
			this.msgBus = stateBus.getStateMsgBus();
		}

		// Label, icon and value map are read only when the superclass supplies entries.
		CharSequence[] entries = this.labels;
		if (entries != null) {
			labelResId = a.getResourceId(6, 0);
			iconResId = a.getResourceId(7, 0);

			int valueMapResId = a.getResourceId(8, 0);
			if (valueMapResId != 0) {
				int map[] = getResources().getIntArray(valueMapResId);
				// A map whose length differs from the entries is ignored, and buttons then use
				// their index as the value.
				if (map != null && map.length == entries.length) {
					valueMap = map;
				}
			}
		}

		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// busDisabled gates attach and detach alike, so subscribe and unsubscribe stay paired.
		if (!busDisabled) {
			if (msgBus != MessageBus.NOOP) {
				msgBus.subscribe(this);
			}

			selectViewByState(stateBus.getStateIndex(stateId));
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (!busDisabled) {
			if (msgBus != MessageBus.NOOP) {
				msgBus.unsubscribe(this);
			}
		}

		super.onDetachedFromWindow();
	}

	/** The state bus selects the button instead. */
	@Override
	protected final void selectFirstButton() {
	}

	@Override
	protected final FastButton createButton(Context context, int index, int layoutId) {
		PopupButton button = new PopupButton(context, null, 0, layoutId);

		// With valueMap {10, 20, 30}, button 1 gets arg1 20. Without a map it gets 1.
		int value = valueMap != null ? valueMap[index] : index; // mapped value if a value map is set

		button.behavior.setArgs(
				iconResId,
				labelResId,
				value, 0,
				null
		);

		return button;
	}

	@Nullable
	@Override
	protected final View showFirstHiddenButton(boolean fromMessage) {
		View b = super.showFirstHiddenButton(fromMessage);

		if (b instanceof PopupButton) {
			PopupButton button = (PopupButton)b;
			// The newly shown button runs its action at once, using this layout's args where they
			// were set.
			button.behavior.doAction(
					false,
					hasArg1, arg1,
					hasArg2, arg2,
					hasStringArg, stringArg);
		}

		return b;
	}

	/** Remembers the state of the selected button. */
	@Override
	protected final void selectButton(@NonNull View button, boolean scrollTo, boolean skipSmallScroll, boolean fromRight) {
		if (button instanceof PopupButton) {
			PopupButton b = (PopupButton)button;
			int s = b.behavior.getArg1();
			// Keeps lastSelectedState in step with user selection, so a bus message for the same
			// state does not reselect.
			if (s != lastSelectedState) {
				lastSelectedState = s;
			}
		}

		super.selectButton(button, scrollTo, skipSmallScroll, fromRight);
	}

	private void selectViewByState(int state) {
		int lastSelectedState = this.lastSelectedState;
		if (state >= 0 && state != lastSelectedState) {
			int count = getChildCount();
			// With no children, lastSelectedState is left unchanged, so the same state is applied
			// again once buttons exist.
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					View v = getChildAt(i);
					if (v instanceof PopupButton) {
						PopupButton child = (PopupButton)v;
						int s = child.behavior.getArg1();
						if (s == state) {
							// Only the first button with a matching arg1 is selected.
							selectButton(child, false, false, false);
							break;
						}
					}
				}

				// Recorded even when no button matched.
				this.lastSelectedState = state;
			}
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == msgId) {
			// arg1 is the state index. Negative values are ignored by selectViewByState.
			selectViewByState(arg1);
		}
	}
}
