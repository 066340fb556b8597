/*
 * Button that starts disabled, unclickable and unfocusable. When the main helper bus delivers the
 * activating message and the skin has a label string, it activates with that label and becomes
 * clickable and focusable. Three other messages, or a click, turn it back off, and searchActive
 * keeps repeated messages from acting twice. The skin and the helper bus are acquired on attach,
 * and on detach they are released and reset to their placeholder values.
 */
package com.lanvobex.widget;

import com.lanvobex.audioplayer.R;
import common.Skin;

import android.content.Context;
import android.util.AttributeSet;

public class ListSearchTargetButton extends BusActionButton implements MsgBus.Receiver {
	private boolean searchActive;
	private Skin skin = Skin.EMPTY;
	private MsgBus globalBus = MsgBus.NONE;
	private MsgBus helperBus = MsgBus.NONE;
	
	public ListSearchTargetButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setEnabled(false);
		setClickable(false);
		setFocusable(false);
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		skin = Skin.Loader.Holder.skin(getContext()).load().resolve(2131558920);

		(helperBus = MsgBus.Helper.get(getContext(), R.id.bus_main)).register(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		helperBus.unregister(this);
		helperBus = MsgBus.NONE;

		globalBus.unregister(this);
		globalBus = MsgBus.NONE;

		skin = Skin.EMPTY;

		super.onDetachedFromWindow();
	}

	/**
	 * @return true if this view handled the click
	 */
	@Override
	public boolean performClick() {
		deactivate();

		return super.performClick();
	}


	private void deactivate() {
		setSearchState(false, true);
		globalBus.unregister(this);

		setClickable(false);
		setFocusable(false);
	}

	//- MsgBus.Receiver impl
	@Override
	public final void onMessage(MsgBus bus, int msg, int flags, final int arg, Object obj) {
		switch(msg) {
			case 2131558482:
			case 2131558483:
			case 2131558485:
				if(searchActive) {
					deactivate();
					searchActive = false;
				}
				break;
			case 2131558484:
				if(!searchActive) {
					final String labelSearchKeyboard = skin.str(2131559357);
					// Activation needs this label from the loaded skin. When the string is
					// missing, the message is ignored and searchActive stays false.
					if(labelSearchKeyboard != null) {
						globalBus.register(this);

						activate(labelSearchKeyboard);
						setSearchState(true, true);
						setClickable(true);
						setFocusable(true);
						searchActive = true;
					}
				}
				break;
		}
	}
}
