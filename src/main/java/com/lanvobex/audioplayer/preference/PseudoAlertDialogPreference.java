package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import unnamed.AlertDialogWrapper;
import unnamed.MessageBus;
import unnamed.UiUtils;

/**
 * DialogPreference whose dialog is built with AlertDialogWrapper; the positive/negative result is
 * taken from the last clicked button when the dialog is dismissed.
 */
public abstract class PseudoAlertDialogPreference extends DialogPreference implements MessageBus.BusMessageListener{
	private int clickedButton;

	private AlertDialogWrapper.Builder dialogBuilder;
	private AlertDialogWrapper dialog;

	private SettingsActivity activity;

	public PseudoAlertDialogPreference(Context context){
		super(context);
	}

	public PseudoAlertDialogPreference(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public PseudoAlertDialogPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public PseudoAlertDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Prepares the dialog builder to be shown when the preference is clicked. Use this to set custom properties on the dialog.
	 * <p>
	 * Do not create or show the dialog here.
	 */
	protected void onPrepareDialogBuilder(AlertDialogWrapper.Builder builder){}

	@Override
	protected void showDialog(Bundle state){	// same as stock implementation, except using AlertDialogWrapper
		Context context = getContext();
		// The context must resolve to a SettingsActivity; it is kept to match incoming bus
		// messages.
		SettingsActivity activity = this.activity = (SettingsActivity)UiUtils.requireContextOfType(context, SettingsActivity.class);
		MessageBus.MessageBusHelper.subscribeBus(context, R.id.bus_main, this);	// listen for activity messages to dismiss the dialog

		// Starts as negative, so a dismissal without a button press reports a cancel.
		clickedButton = DialogInterface.BUTTON_NEGATIVE;

		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(activity)
				.setTitle(getDialogTitle())
				.setIcon(getDialogIcon())
				.setPositiveButton(getPositiveButtonText(), this);
		CharSequence text = getNegativeButtonText();
		// The negative button is passed as an intent extra and its listener set directly on the
		// builder.
		builder.intent.putExtra("EXTRA_NEGATIVE_BUTTON", text);
		builder.negativeListener = this;
		builder.onDismissListener = this;

		this.dialogBuilder = builder;

		// Allow subclasses to override the action buttons and create custom view (if any)
		View contentView = onCreateDialogView();
		if(contentView != null){
			onBindDialogView(contentView);
			dialogBuilder.setCustomView(contentView);
		}else{
			dialogBuilder.setMessage(getDialogMessage());
		}

		// Runs after title, buttons and message are set, so subclasses can replace them.
		onPrepareDialogBuilder(dialogBuilder);

		dialog = dialogBuilder.create();

		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which){
		// Only records the button; the result is reported from onDismiss.
		this.clickedButton = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		// Matches the subscribe in showDialog; the dialog reference is cleared before subclasses
		// see the result.
		MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_main).unsubscribe(this);
		this.dialog = null;
		onDialogClosed(clickedButton == DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj){
		switch(msg){
			case 2131558793:
				// Dismisses only for messages carrying this preference's own activity.
				if(obj == activity){
					if(dialog != null){
						dialog.dismiss();
					}
				}
				break;
		}
	}
}
