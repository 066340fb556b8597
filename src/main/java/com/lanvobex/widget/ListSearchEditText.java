/*
 * Connects the field to two buses on attach: the library StateBus's message bus, which receives
 * typed text and carries state updates, and bus_main. A single switch in onBusMsg handles ids from
 * both buses. searchActive gates most of these messages, and lastText stops the same text from
 * bouncing between the field and the state. A focus request made before the window has focus is
 * held in pendingFocus until onWindowFocusChanged.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.UiUtils;

/**
 * Keeps the field in sync with the library list (its state bus, bus_library). Typed text is posted as
 * msg_list_widget_set_searchtext, which filters the search page, and the list's search text is written back without
 * being posted again once the list opens the search page (2131558484 on bus_main).
 */
public class ListSearchEditText extends EditText implements MessageBus.BusMessageListener {

	protected boolean pendingFocus;
	/**
	 * Java field initializers run only after the super constructor returns, so any text callback
	 * during construction sees false here and posts nothing.
	 */
	private boolean notifyTextChanges = true;

	/**
	 * Last text either typed or taken from the state.
	 */
	@Nullable private String lastText;
	/**
	 * Set when the keyboard is requested, so the next state text applied is selected in full;
	 * typing clears it.
	 */
	private boolean selectOnUpdate;
	private boolean searchActive;

	@NonNull
	private StateBus stateBus = StateBus.NULL;

	@NonNull
	private MessageBus stateMessageBus = MessageBus.NOOP;

	@NonNull
	private MessageBus searchMessageBus = MessageBus.NOOP;


	public ListSearchEditText(Context context) {
		this(context, null, 0);
	}

	public ListSearchEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ListSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if (notifyTextChanges) {
			selectOnUpdate = false;

			final String cs = text.toString();

			// Posting only changed text avoids repeat messages when the callback fires with the
			// same content.
			if (!UiUtils.contentEquals(lastText, cs)) {
				lastText = cs;
				stateMessageBus.postNow(this, R.id.msg_list_widget_set_searchtext, 0, 0, cs);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		stateBus = StateBus.BusProvider.BusProviderLookup.getProvider(getContext()).getBus(R.id.bus_library);
		stateMessageBus = stateBus.getStateMsgBus();

		stateMessageBus.subscribe(this);
		searchMessageBus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_main);
		searchMessageBus.subscribe(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The buses are reset to their no-op values, so calls made while detached reach none of
		// the old buses.
		searchMessageBus.unsubscribe(this);
		searchMessageBus = MessageBus.NOOP;

		stateMessageBus.unsubscribe(this);
		stateMessageBus = MessageBus.NOOP;
		stateBus = StateBus.NULL;
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (pendingFocus) {
			post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the runnable because a hide message may clear the flag
					// before it runs.
					if (pendingFocus) {
						focusAndShowKeyboard();
					}
				}
			});
		}
	}

	/**
	 * Swallows exceptions thrown by the framework while handling a long click.
	 */
	@Override
	public boolean performLongClick() {
		boolean result;
		try {
			result = super.performLongClick();
		} catch (Throwable t) {
			Log.e("ListSearchEditText", "", t);
			result = false;
		}
		return result;
	}


	@Override
	public boolean performLongClick(float x, float y) {
		boolean result;
		try {
			result = super.performLongClick(x, y);
		} catch (Throwable t) {
			Log.e("ListSearchEditText", "", t);
			result = false;
		}
		return result;
	}

	protected final void focusAndShowKeyboard() {
		if (hasWindowFocus()) {
			selectAll();
			requestFocus();
			selectOnUpdate = true;
			pendingFocus = false;

			final View view = this;
			try {
				final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} catch (Throwable t) {
				// ignored
			}
		} else {
			// Without window focus the request is only recorded, and onWindowFocusChanged retries
			// it.
			pendingFocus = true;
		}
	}

	private void applyStateText() {
		String stateName = stateBus.getStateName(R.id.state_current_search_text);
		// A missing state name is treated as empty text.
		if (stateName == null) {
			stateName = "";
		}

		if (!UiUtils.contentEquals(lastText, stateName)) {
			lastText = stateName;
			// do not send unnecessary msg_setSearchString
			notifyTextChanges = false;
			setTextKeepState(stateName);
			notifyTextChanges = true;

			if (selectOnUpdate) {
				selectAll();
				selectOnUpdate = false;
			} else {
				// Otherwise the cursor goes to the end: state text "abc" gives a selection from 3
				// to 3.
				final int len = stateName.length();
				setSelection(len, len);
			}
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch (msg) {
			case R.id.msg_quitSearchMode:
			case R.id.msg_setUseSearchDB:
			case R.id.msg_hideKeyboard: {
				// Hide messages act only while search is active, and they clear searchActive, so
				// only the case with the literal numeric id can turn it on again.
				if (searchActive) {
					pendingFocus = false;
					selectOnUpdate = false;

					try {
						clearFocus();

						final View view = this;
						final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					} catch (Throwable t) {
						// ignored
					}

					searchActive = false;
				}
			}
			break;
			case R.id.msg_setSearchString:
			case R.id.msg_searchInputDialogOpened: {
				if (searchActive) {
					applyStateText();
				}
			}
			break;
			case R.id.msg_showKeyboard: {
				// Showing the keyboard does not depend on searchActive.
				focusAndShowKeyboard();
			}
			break;
			case 2131558484: { // search became active
				if (!searchActive) {
					searchActive = true;
					// Turning search on pulls the current state text once, so the field matches
					// the list from the start.
					applyStateText();
				}
			}
		}
	}
}
